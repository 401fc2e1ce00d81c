/*
 * Starts the SMTP server program in its own JVM, checks its replies to commands, and checks that a
 * mail sent with JavaMail lands as one new file in mail/queue. It then feeds MailReader raw mails
 * to check header decoding, nested multipart parsing and attachment saving, and last runs two main
 * programs and checks what they print. The mail/queue and mail/attachment paths are relative to
 * the working directory, so results depend on where the tests run.
 */
package net.pelraro.smtp;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;

import net.pelraro.content.MailBodyPart;
import net.pelraro.content.MailMessage;
import net.sylaria.MainRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SmtpAndReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Resolved against the working directory, which the child server also uses since it is started
	 * in ".".
	 */
	private static final File QUEUE = new File("mail/queue");

	/**
	 * Snapshot of queue file names, taken before and after sending to find the one new file.
	 */
	private static Set<String> queued() {
		return new HashSet<String>(Arrays.asList(QUEUE.list()));
	}

	private static String reply(BufferedReader in) throws Exception {
		return in.readLine().trim();
	}

	@Test
	public void smtpServerQueuesMailFromAClient() throws Exception {
		// Prefers the Surefire test class path when present, so the child sees the same classes;
		// otherwise the current class path.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "net.pelraro.TestMail");
		// Output and errors go to a log file, so the child never blocks on an unread pipe.
		Process server = pb.directory(new File(".")).redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "log")).start();
		try {
			Socket s = null;
			// Polls port 25 up to 200 times, 100 ms apart, about 20 seconds, until the child
			// accepts.
			for (int i = 0; i < 200 && s == null; i++) {
				try {
					s = new Socket("127.0.0.1", 25);
				} catch (Exception notYet) {
					Thread.sleep(100);
				}
			}
			// A missing reply fails after 10 seconds instead of hanging the test.
			s.setSoTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			assertEquals("220 localhost SMTP", reply(in));
			out.write("MAIL FROM:<a@localhost>\r\n".getBytes());
			assertEquals("503 say helo first", reply(in));
			// Several commands sent at once, each answered by one line in order: RCPT before MAIL
			// and DATA before RCPT are refused, HELP is not implemented, and AUTH prompts for a
			// user name and a password and then accepts.
			out.write("HELO me\r\nRCPT TO:<b@localhost>\r\nDATA\r\nHELP\r\nAUTH\r\nuser\r\npass\r\nQUIT\r\n".getBytes());
			assertEquals("250 localhost", reply(in));
			assertEquals("503 need mail from", reply(in));
			assertEquals("503 need rcpt to", reply(in));
			assertEquals("502 Command not implements", reply(in));
			assertEquals("334 Input UserName", reply(in));
			assertEquals("334 Input Password", reply(in));
			assertEquals("235 Go ahead", reply(in));
			assertEquals("221 bye", reply(in));
			s.close();

			Set<String> before = queued();
			Properties props = new Properties();
			props.put("mail.smtp.host", "127.0.0.1");
			props.put("mail.smtp.port", "25");
			javax.mail.internet.MimeMessage msg = new javax.mail.internet.MimeMessage(Session.getInstance(props));
			msg.setFrom(new InternetAddress("zhang@localhost"));
			msg.setRecipients(javax.mail.Message.RecipientType.TO, "li@localhost");
			msg.setSubject("queued");
			msg.setText("hello queue");
			Transport.send(msg);
			Set<String> added = queued();
			added.removeAll(before);
			assertEquals(1, added.size());
			String file = added.iterator().next();
			// The queued file's name starts with bd and ends with @localhost, and it holds the raw
			// mail text.
			assertTrue(file.startsWith("bd") && file.endsWith("@localhost"));
			String text = new String(Files.readAllBytes(new File(QUEUE, file).toPath()));
			assertTrue(text.contains("Subject: queued"));
			assertTrue(text.contains("hello queue"));
			// Removed so the shared queue folder does not grow with each run.
			new File(QUEUE, file).delete();
		} finally {
			// waitFor after destroy, so port 25 is free when the method returns.
			server.destroy();
			server.waitFor();
		}
	}

	private static String b64(String s, String charset) throws Exception {
		// Produces the text of a B encoded word from the bytes in the chosen charset.
		return Base64.getEncoder().encodeToString(s.getBytes(charset));
	}

	@Test
	public void readerParsesMimeMail() throws Exception {
		// A multipart/mixed mail of four parts: GB2312 base64 text, a nested
		// multipart/alternative, a 7bit attachment and a base64 attachment, with some header
		// values continued on tab-indented lines.
		String mail = "From: =?gb2312?b?" + b64("张三", "gb2312") + "?= <zhang@localhost>\r\n"
				+ "To: <li@localhost>\r\n"
				+ "Subject: =?gb2312?B?" + b64("会议通知", "gb2312") + "?=\r\n"
				+ "MIME-Version: 1.0\r\n"
				+ "Content-Type: multipart/mixed; boundary=\"----=_NextPart_000_0001\"\r\n\r\n"
				+ "This is a multi-part message in MIME format.\r\n\r\n"
				+ "------=_NextPart_000_0001\r\nContent-Type: text/plain;\r\n\tcharset=\"gb2312\"\r\n"
				+ "Content-Transfer-Encoding: base64\r\n\r\n" + b64("明天开会", "gb2312") + "\r\n"
				+ "------=_NextPart_000_0001\r\nContent-Type: multipart/alternative;\r\n\tboundary=alt\r\n\r\n"
				+ "--alt\r\nContent-Type: text/plain\r\n\r\none\r\n--alt\r\nContent-Type: text/html\r\n\r\n<b>two</b>\r\n--alt--\r\n"
				+ "------=_NextPart_000_0001\r\nContent-Type: text/plain;\r\n\tname=\"n.txt\"\r\n"
				+ "Content-Transfer-Encoding: 7bit\r\nContent-Disposition: attachment;\r\n\tfilename=\"n.txt\"\r\n\r\nnote\r\n"
				+ "------=_NextPart_000_0001\r\nContent-Type: application/octet-stream;\r\n\tname=\"a.txt\"\r\n"
				+ "Content-Transfer-Encoding: base64\r\nContent-Disposition: attachment;\r\n\tfilename=\"a.txt\"\r\n\r\n"
				+ b64("attached", "ASCII") + "\r\n------=_NextPart_000_0001--\r\n";
		// ISO-8859-1 maps each char to one byte, and the text is all ASCII; with an empty sender
		// and null recipients both come from the headers.
		MailMessage m = new MailReader(new ByteArrayInputStream(mail.getBytes("ISO-8859-1"))).mailFactory("", null);
		assertEquals("会议通知", m.getSubject());
		// Only the first two characters are compared, since the name may carry more after the
		// decoded text.
		assertEquals("张三", m.getSenderName().substring(0, 2));
		assertEquals("<zhang@localhost>", m.getMailFrom());
		assertEquals("<li@localhost>", m.getRecipients()[0]);
		assertEquals("multipart/mixed", m.getContentType());
		// The nested alternative counts as one part whose content is a list of its own two parts.
		assertEquals(4, m.getPartCount());
		assertEquals("明天开会", ((MailBodyPart) m.getPart(0)).getContentByString());
		java.util.List<?> alternatives = (java.util.List<?>) m.getPart(1).getContent();
		assertEquals(2, alternatives.size());
		assertEquals("one", ((MailBodyPart) alternatives.get(0)).getContentByString());
		assertEquals("<b>two</b>", ((MailBodyPart) alternatives.get(1)).getContentByString());
		// The 7bit attachment keeps its text in the part.
		assertEquals("note", ((MailBodyPart) m.getPart(2)).getContentByString());
		// The base64 attachment is saved to mail/attachment under a name ending in _a.txt, and the
		// part holds that name.
		String stored = m.getPart(3).getFileName();
		assertTrue(stored.endsWith("_a.txt"));
		File file = new File("mail/attachment", stored);
		assertEquals("attached", new String(Files.readAllBytes(file.toPath())));
		file.delete();

		// a single-part mail: its headers are kept; an encoded word may be Q-encoded
		String single = "From: zhang@localhost\r\nSubject: =?utf-8?q?caf=C3=A9?=\r\nContent-Type: text/plain\r\n\r\nbody";
		m = new MailReader(new ByteArrayInputStream(single.getBytes())).mailFactory("", null);
		assertEquals("café", m.getSubject());
		// With no display name in From, the sender name is the address itself.
		assertEquals("zhang@localhost", m.getSenderName());
		assertEquals("text/plain", m.getContentType());
		assertEquals("body", new String(m.getContent()));

		String plain = "just a line\r\nno headers at all";
		// With no headers the whole text is the content, and sender and recipients come from the
		// arguments.
		m = new MailReader(new ByteArrayInputStream(plain.getBytes())).mailFactory("x@localhost", new String[] { "y@localhost" });
		assertEquals(plain, new String(m.getContent()));
		assertEquals("x@localhost", m.getMailFrom());
		assertEquals("y@localhost", m.getRecipients()[0]);
	}

	@Test
	public void mainProgramsPrintTheirFiles() throws Exception {
		String name = "e:\\\u95ad\ue1bb\u6b22\u93cd\u714e\u7d21\\\u95ad\ue1bb\u6b22\u93cd\u714e\u7d21\u7f02\u682b\u721c1.txt";
		File dir = tmp.newFolder();
		Files.write(new File(dir, name).toPath(), ("From: zhang@localhost\r\nTo: li@localhost\r\nSubject: weekly\r\n"
				+ "Content-Type: text/plain;\r\n\tboundary=\"xx\"\r\n\r\nbody").getBytes());
		// MailReader's main, run for this folder, prints the subject, recipient and content type,
		// each after a colon.
		String out = MainRunner.run(dir, "net.pelraro.smtp.MailReader");
		assertTrue(out, out.contains(":weekly"));
		assertTrue(out.contains(":li@localhost"));
		assertTrue(out.contains(":text/plain"));
		// MailEnvironment prints the queue folder last.
		assertTrue(MainRunner.run(new File("."), "net.pelraro.MailEnvironment").trim().endsWith("mail/queue/"));
	}
}
