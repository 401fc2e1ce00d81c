/*
 * Builds a mail with the project's MimeMessage, writes its head and body to bytes, and parses them
 * back with JavaMail to check that sender, recipients, subject, an extra header, HTML content and
 * attachments survive the round trip. A second test checks the messages thrown for a malformed
 * sender and for a missing recipient.
 */
package net.pelraro.common;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.junit.Test;

public class MimeMessageTest {
	/**
	 * Writes the head and then the body into one buffer, the order a mail parser reads them in;
	 * any error raised while writing reaches the caller.
	 */
	private static javax.mail.internet.MimeMessage write(MimeMessage m) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.getMessageHead().writeMessageHead(out, null);
		m.getMessageBody().writeMessageBody(out);
		return new javax.mail.internet.MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	public void composedMailParsesBack() throws Exception {
		// over 57 bytes in GB2312: an encoded word still stands on one line
		String subject = "关于二零二六年第四季度各部门工作总结与下一年度工作计划安排的周报";
		String fileName = "关于二零二六年第四季度各部门工作总结与下一年度工作计划的说明.txt";
		MimeMessage m = new MimeMessage();
		m.setSender("zhang@localhost", "张三");
		m.addRecipient("li@localhost");
		m.addRecipient("not an address");
		m.addRecipient("wang@localhost");
		m.addCc("zhao@localhost");
		m.setSubject(subject);
		m.setHeader("X-Priority", "1");
		m.setContent("<p>本周工作</p>", 2);
		m.addAttachment("附件内容".getBytes("GBK"), fileName, "text/plain");
		m.addAttachment(new ByteArrayInputStream(new byte[] { 0, 1, 2 }), "a.bin", null);
		// The invalid address is still kept in the stored recipient list, joined with commas.
		assertEquals("li@localhost,not an address,wang@localhost", m.getNormalMessage().getReciepents());

		javax.mail.internet.MimeMessage parsed = write(m);
		InternetAddress from = (InternetAddress) parsed.getFrom()[0];
		assertEquals("zhang@localhost", from.getAddress());
		assertEquals("张三", from.getPersonal());
		// Only the two well-formed recipients reach the To header.
		assertEquals(2, parsed.getRecipients(javax.mail.Message.RecipientType.TO).length);
		assertEquals("zhao@localhost", parsed.getRecipients(javax.mail.Message.RecipientType.CC)[0].toString());
		assertEquals(subject, parsed.getSubject());
		assertEquals("1", parsed.getHeader("X-Priority")[0]);
		MimeMultipart mp = (MimeMultipart) parsed.getContent();
		// The HTML body, set with content type 2, plus the two attachments.
		assertEquals(3, mp.getCount());
		assertTrue(mp.getBodyPart(0).isMimeType("text/html"));
		assertEquals("<p>本周工作</p>", mp.getBodyPart(0).getContent());
		// The long file name comes back encoded and must decode to the original.
		assertEquals(fileName, MimeUtility.decodeText(mp.getBodyPart(1).getFileName()));
		assertEquals("附件内容", new String(mp.getBodyPart(1).getInputStream().readAllBytes(), "GBK"));
		// An attachment added with a null content type is written as application/octet-stream.
		assertTrue(mp.getBodyPart(2).isMimeType("application/octet-stream"));
		assertArrayEquals(new byte[] { 0, 1, 2 }, mp.getBodyPart(2).getInputStream().readAllBytes());
	}

	@Test
	public void badSenderOrNoRecipientIsRefused() throws Exception {
		MimeMessage m = new MimeMessage();
		m.setSender("bad sender", null);
		m.addRecipient("li@localhost");
		try {
			write(m);
			fail();
		} catch (Exception ex) {
			assertEquals("发送人邮件地址格式错误", ex.getMessage());
		}
		m = new MimeMessage();
		m.setSender("zhang@localhost", null);
		// Content is set but no recipient is added, so writing must fail with the recipient
		// message.
		m.setContent("text", 1);
		try {
			write(m);
			fail();
		} catch (Exception ex) {
			assertEquals("未输入正确格式邮件接受人", ex.getMessage());
		}
	}
}
