/*
 * Tests MailStoreDataBase, the singleton that saves, pages and reads a user's mails and their
 * attachments, and MailAction, which keeps users' and global mail account settings. setUp hands
 * the store the test's own connection and deletes the rows of sender u2, of the two test users and
 * of the global test account; tearDown closes that connection. Where an attachment goes depends on
 * the store's save path at the moment of each call: with a folder set it becomes a file under a
 * subfolder named after the sender, otherwise its bytes are read back from the database.
 */
package net.pelraro.content;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import net.pelraro.common.MailAttachment;
import net.pelraro.common.NormalMessage;
import net.pelraro.content.opt.MailStoreDataBase;
import net.pelraro.smtp.client.SendMailContent;
import net.sylaria.Db;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

public class MailStoreAndActionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Connection conn;
	private MailStoreDataBase store;

	@Before
	public void setUp() throws Exception {
		conn = Db.connect();
		Db.exec(conn, "delete from UserMailStore where SenderId='u2'", "delete from UserMailAttachment where SenderId='u2'",
				"delete from UserMailParameter_user where UserId in ('mst_zhang','mst_li') or (UserId='@global' and MailAddress='mst-system@localhost')");
		store = MailStoreDataBase.getInstance();
		store.setConnection(conn);
	}

	@After
	public void tearDown() throws Exception {
		conn.close();
	}

	/**
	 * Builds a mail from li@localhost to u2 whose body is 内容 plus the subject, so the content read
	 * back identifies the mail; an attachment is added only when bytes are given.
	 */
	private NormalMessage mail(String subject, String sendTime, byte[] attachment) {
		NormalMessage m = new NormalMessage();
		m.setSenderId("u2");
		m.setType(1);
		m.setSubject(subject);
		m.setSendTime(sendTime);
		m.setSenderAddress("li@localhost");
		m.setContent("内容" + subject, 1);
		m.setReciepent("u2@localhost");
		if (attachment != null) {
			MailAttachment a = new MailAttachment();
			a.setFileName("说明.txt");
			a.setContentType("text/plain");
			a.setContent(attachment);
			a.setSize(attachment.length);
			m.addAttachment(a);
		}
		return m;
	}

	@Test
	public void storeReadsPagesAndStreams() throws Exception {
		// Saved before this test sets a save path, so this attachment is later read back from the
		// database.
		store.saveMail(mail("一", "2026-12-01 10:00:00", "数据库".getBytes("UTF-8")));
		store.setAttachmentSavePath(tmp.getRoot().getPath());
		// With a folder set, this attachment is written as a file under u2/ named by its guid.
		store.saveMail(mail("二", "2026-12-02 10:00:00", "file".getBytes()));
		// An unreadable send time does not stop the save: the page-2 search below still finds a
		// third mail.
		store.saveMail(mail("三", "bad date", null));
		// an attachment that cannot be written leaves no mail behind
		store.setAttachmentSavePath(tmp.newFile("not-a-folder").getPath());
		try {
			store.saveMail(mail("四", "2026-12-03 10:00:00", "lost".getBytes()));
			fail();
		} catch (java.io.IOException expected) {
		}
		assertEquals("0", Db.value(conn, "select count(*) from UserMailStore where SenderId='u2' and Subject='四'"));
		store.setAttachmentSavePath(null);

		// Page 1 of size 2 with an extra SQL condition: only 一 and 二 have attachments, and the
		// later send time puts 二 first.
		PageObjectBean page = store.searchMail("u2", 1, 2, " and a.isHaveAttachment=1");
		assertEquals(2, page.getTotalRecordCount());
		NormalMessage[] mails = (NormalMessage[]) page.getListObject();
		assertEquals("二", mails[0].getSubject());
		assertTrue(mails[1].isHaveAttachment());
		// Without the filter all three mails count, leaving one on page 2.
		assertEquals(1, ((NormalMessage[]) store.searchMail("u2", 2, 2, "").getListObject()).length);

		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("uid", "u2");
		request.setParameter("mid", mails[1].getGuid());
		// Reading through the request uses uid and mid, and marks the mail read, checked below.
		NormalMessage read = store.getMail(request);
		assertEquals("内容一", read.getContent());
		assertEquals("2026-12-01 10:00:00", read.getSendTime());
		assertEquals("1", Db.value(conn, "select IsRead from UserMailStore where Guid='" + mails[1].getGuid() + "'"));
		// An unknown guid gives null rather than an exception.
		assertNull(store.getMail("u2", "none"));

		MockHttpServletResponse response = new MockHttpServletResponse();
		// mid now names the attachment; its bytes come back with their stored content type.
		request.setParameter("mid", read.getAttachment(0).getGuid());
		store.showAttachment(request, response);
		assertEquals("数据库", new String(response.getContentAsByteArray(), "UTF-8"));
		assertEquals("text/plain", response.getContentType());

		NormalMessage second = store.getMail("u2", mails[0].getGuid());
		String fileGuid = second.getAttachment(0).getGuid();
		assertTrue(new File(tmp.getRoot(), "u2/" + fileGuid).exists());
		// The path, cleared above, must be set again before the file can be served.
		store.setAttachmentSavePath(tmp.getRoot().getPath());
		response = new MockHttpServletResponse();
		store.showAttachment(response, "u2", fileGuid);
		assertEquals("file", response.getContentAsString());
		response = new MockHttpServletResponse();
		// A guid containing quotes matches nothing and leaves the body empty.
		store.showAttachment(response, "u2", "x' or '1");
		assertEquals(0, response.getContentAsByteArray().length);
	}

	/**
	 * With a null userId no Operator is stored, giving a session with no signed-in user.
	 */
	private MockHttpServletRequest user(String userId) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		if (userId != null) {
			Operator op = new Operator();
			op.setUserId(userId);
			request.getSession().setAttribute("user_Info", op);
		}
		return request;
	}

	@Test
	public void mailSettings() throws Exception {
		MailAction action = new MailAction();
		MockHttpServletRequest zhang = user("mst_zhang");
		zhang.setParameter("mailAddress", "zhang@localhost");
		zhang.setParameter("recieveHost", "127.0.0.1");
		zhang.setParameter("isKeepBackup", "true");
		zhang.setParameter("status", "1");
		// With no id parameter each save adds a row, so two saves give two settings; 0 means
		// success.
		assertEquals(0, action.saveMailParameter(zhang));
		zhang.setParameter("mailAddress", "z2@localhost");
		assertEquals(0, action.saveMailParameter(zhang));
		MailParameter[] mine = action.getMailParameters(zhang);
		assertEquals(2, mine.length);
		assertTrue(mine[0].isKeepBackup());
		// With an id the save updates that row instead of adding one.
		zhang.setParameter("id", String.valueOf(mine[0].getId()));
		zhang.setParameter("mailAddress", "changed@localhost");
		assertEquals(0, action.saveMailParameter(zhang));
		assertEquals("changed@localhost", action.getMailParameter(zhang).getMailAddress());
		MockHttpServletRequest li = user("mst_li");
		li.setParameter("id", String.valueOf(mine[1].getId()));
		// Another user can neither delete nor read zhang's row: li gets null and zhang keeps two.
		action.deleteMailParameter(li);
		assertNull(action.getMailParameter(li));
		assertEquals(2, action.getMailParameters(zhang).length);
		zhang.setParameter("id", String.valueOf(mine[1].getId()));
		assertEquals(0, action.deleteMailParameter(zhang));
		assertEquals(1, action.getMailParameters(zhang).length);
		zhang.setParameter("id", "x");
		// A non-numeric id returns -2.
		assertEquals(-2, action.deleteMailParameter(zhang));

		MockServletContext app = new MockServletContext();
		// A cached value under CONFIGURATION shows below that a successful global save clears it.
		app.setAttribute(SendMailContent.CONFIGURATION, "cached");
		// Only admin may save the global settings: others get -8 and nothing is stored.
		assertEquals(-8, action.saveGlobalMailParameter(zhang, app));
		assertNull(action.getGlobalMailParameter(zhang));
		MockHttpServletRequest admin = user("admin");
		admin.setParameter("mailAddress", "mst-system@localhost");
		admin.setParameter("smtpHost", "127.0.0.1");
		assertEquals(0, action.saveGlobalMailParameter(admin, app));
		assertNull(app.getAttribute(SendMailContent.CONFIGURATION));
		assertNotNull(action.getGlobalMailParameter(admin));
		// Global settings are stored under the user id @global.
		assertEquals("127.0.0.1", Db.value(conn, "select SmtpHost from UserMailParameter_user where UserId='@global' and MailAddress='mst-system@localhost'"));

		MockHttpServletRequest nobody = user(null);
		// Without a user in the session each call returns -9 or null.
		assertEquals(-9, action.saveMailParameter(nobody));
		assertEquals(-9, action.saveGlobalMailParameter(nobody, app));
		assertEquals(-9, action.deleteMailParameter(nobody));
		assertNull(action.getMailParameters(nobody));
		assertNull(action.getMailParameter(nobody));
	}
}
