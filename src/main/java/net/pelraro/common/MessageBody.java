/*
 * Contract for an outgoing mail body: set text or HTML content, add attachments from bytes or a
 * stream, and write the finished body to a stream.
 */
package net.pelraro.common;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 邮件体:正文和附件
 */
public interface MessageBody {
	public String getMessage();

	public void writeMessageBody(OutputStream stream) throws Exception;

	/**
	 * @param type 1为纯文本,2为HTML
	 */
	public void setContent(String content, int type);

	public void addAttachment(byte[] attaContent, String fileName, String content_Type);

	public void addAttachment(InputStream file, String fileName, String content_Type);
}
