/*
 * Holds a parsed incoming mail. Content type and subject are fixed when the object is built.
 * Sender fields can be set later, while recipients and parts are only appended, in the order
 * added. A single-part mail keeps its bytes in content; a multipart mail keeps a list of MailPart
 * objects.
 */
package net.pelraro.content;

import java.util.ArrayList;

/**
 * 读入的邮件:发件人、收件人、主题、内容类型,以及单段邮件的内容或多段邮件的各部分
 */
public class MailMessage {
	private String contentType;
	private String subject;
	private String senderName;
	private String mailFrom;
	private ArrayList recipients = new ArrayList();
	private ArrayList parts = new ArrayList();
	private byte[] content;

	public MailMessage(String contentType, String subject) {
		this.contentType = contentType;
		this.subject = subject;
	}

	public String getContentType() { return contentType; }
	public String getSubject() { return subject; }
	public String getSenderName() { return senderName; }
	public void setSenderName(String senderName) { this.senderName = senderName; }
	public String getMailFrom() { return mailFrom; }
	public void setMailFrom(String mailFrom) { this.mailFrom = mailFrom; }
	public void addRecipient(String recipient) { recipients.add(recipient); }
	/**
	 * Returns a new array on each call, with duplicates kept and in insertion order.
	 */
	public String[] getRecipients() { return (String[]) recipients.toArray(new String[recipients.size()]); }
	public void addPart(MailPart part) { parts.add(part); }
	public int getPartCount() { return parts.size(); }
	/**
	 * Valid indexes run from 0 to getPartCount() - 1; outside that range ArrayList throws
	 * IndexOutOfBoundsException.
	 */
	public MailPart getPart(int i) { return (MailPart) parts.get(i); }
	public byte[] getContent() { return content; }
	public void setContent(byte[] content) { this.content = content; }
}
