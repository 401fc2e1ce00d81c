/*
 * Runs MailRetrieve's POP3 download against an in-process GreenMail server holding zhang's
 * mailbox, then checks what lands in the UserMailStore and UserMailAttachment tables and in the
 * attachment folder. Each test starts a fresh server and first clears user u1's rows. The tests
 * cover skipping mails already taken, at most 20 mails per call, removal from the server when no
 * backup is kept, a mail the store refuses, and the messages for a bad password or host.
 */
package net.pelraro.retrieve;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.sylaria.Db;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** POP3 retrieval against GreenMail on 127.0.0.1:3110 (mail.pop3.port). */
public class MailRetrieveTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private GreenMail greenMail;
	private Connection conn;

	@Before
	public void start() throws Exception {
		// Set before any retrieval so the POP3 client reaches GreenMail on 3110 rather than the
		// standard port.
		System.setProperty("mail.pop3.port", "3110");
		greenMail = new GreenMail(new ServerSetup(3110, "127.0.0.1", ServerSetup.PROTOCOL_POP3));
		greenMail.start();
		greenMail.setUser("zhang@localhost", "zhang", "secret");
		conn = Db.connect();
		// Clears u1's stored mails, attachments and received records, so each test starts with
		// none.
		Db.exec(conn, "delete from UserMailStore where SenderId='u1'", "delete from UserMailAttachment where SenderId='u1'",
				"delete from UserMailRecieved where UserId='u1'");
	}

	@After
	public void stop() throws Exception {
		greenMail.stop();
		conn.close();
	}

	private void deliver(int n, boolean attachment) throws Exception {
		for (int i = 0; i < n; i++) {
			MimeMessage m = new MimeMessage(Session.getInstance(new java.util.Properties()));
			m.setFrom("li@localhost");
			m.setRecipients(javax.mail.Message.RecipientType.TO, "zhang@localhost");
			m.setSubject("邮件" + i, "GBK");
			m.setSentDate(new java.util.Date());
			if (attachment) {
				MimeMultipart mp = new MimeMultipart();
				MimeBodyPart text = new MimeBodyPart();
				text.setText("正文" + i, "GBK");
				MimeBodyPart file = new MimeBodyPart();
				file.setContent(new byte[] { 1, 2, 3 }, "application/octet-stream");
				file.setFileName("f" + i + ".bin");
				file.setDisposition("attachment");
				mp.addBodyPart(text);
				mp.addBodyPart(file);
				m.setContent(mp);
			} else {
				m.setText("正文" + i, "GBK");
			}
			// saveChanges fills in headers such as Message-ID before delivery.
			m.saveChanges();
			// Delivered straight into the mailbox, without going through SMTP.
			greenMail.getManagers().getUserManager().getUser("zhang").deliver(m);
		}
	}

	/** A retrieval closes its store at the end, so each call takes a new one. */
	private MailRetrieve retrieve(boolean keepBackup) {
		MailRetrieve r = new MailRetrieve("127.0.0.1", "zhang", "secret", "u1");
		r.setAttachmentSavePath(tmp.getRoot().getPath());
		r.setKeepBackup(keepBackup);
		return r;
	}

	@Test
	public void retrievesNewMailsIntoTheStore() throws Exception {
		deliver(2, true);
		// Both mails are stored, each with a 3-byte attachment saved as a file under u1/ named by
		// its guid.
		assertEquals(2, retrieve(true).doPop3());
		assertEquals("2", Db.value(conn, "select count(*) from UserMailStore where SenderId='u1' and isHaveAttachment=1"));
		assertEquals("正文0", Db.value(conn, "select Content from UserMailStore where SenderId='u1' and Subject='邮件0'"));
		String guid = Db.value(conn, "select Guid from UserMailAttachment where SenderId='u1' and FileName='f1.bin'");
		assertEquals(3, new File(tmp.getRoot(), "u1/" + guid).length());
		// A second run skips mails already stored and, with backup kept, leaves both on the
		// server.
		assertEquals(0, retrieve(true).doPop3());
		assertEquals(2, greenMail.getReceivedMessages().length);

		deliver(21, false);
		// 21 new mails are taken 20 at a time, 20 now and 1 on the next call, and without backup
		// each is removed from the server; 2 + 21 = 23 stored.
		assertEquals(20, retrieve(false).doPop3());
		assertEquals(1, retrieve(false).doPop3());
		assertEquals(0, greenMail.getReceivedMessages().length);
		assertEquals("23", Db.value(conn, "select count(*) from UserMailStore where SenderId='u1'"));
	}

	@Test
	public void oneObjectRetrievesAgainAndKeepsWhatItCouldNotStore() throws Exception {
		// a mail with neither Message-ID nor Date
		greenMail.getManagers().getUserManager().getUser("zhang").deliver(new MimeMessage(Session.getInstance(new java.util.Properties()),
				new java.io.ByteArrayInputStream("From: li@localhost\r\nTo: zhang@localhost\r\nSubject: x\r\n\r\nno id".getBytes())));
		MailRetrieve r = retrieve(true);
		// The same object is used three times, so a retrieval must work again after closing its
		// store.
		assertEquals(1, r.doPop3());
		deliver(1, false);
		assertEquals(1, r.doPop3());
		// The mail lacking Message-ID and Date is still recognised as taken and not stored twice.
		assertEquals(0, r.doPop3());

		// a subject longer than its column: the store refuses the mail
		greenMail.getManagers().getUserManager().getUser("zhang").deliver(new MimeMessage(Session.getInstance(new java.util.Properties()),
				new java.io.ByteArrayInputStream(("From: li@localhost\r\nSubject: " + new String(new char[600]).replace('\0', 's') + "\r\n\r\nlong").getBytes())));
		// The 600-character subject makes the store refuse the mail, and doPop3 must throw.
		try {
			retrieve(false).doPop3();
			fail("a mail that could not be stored is reported");
		} catch (Exception expected) {
		}
		// After the failure all three mails remain: the two kept as backup and the refused one.
		assertEquals(3, greenMail.getReceivedMessages().length);
	}

	@Test
	public void wrongPasswordOrHostIsReported() throws Exception {
		try {
			new MailRetrieve("127.0.0.1", "zhang", "wrong", "u1").doPop3();
			fail();
		} catch (Exception ex) {
			assertEquals("认证失败，用户名或密码错误", ex.getMessage());
		}
		try {
			// The .invalid top-level domain is reserved and never resolves.
			new MailRetrieve("no-such-host.invalid", "zhang", "secret", "u1").doPop3();
			fail();
		} catch (Exception ex) {
			assertEquals("指定的主机不存在", ex.getMessage());
		}
	}
}
