/*
 * One part of an incoming mail, with its content, content type and file name.
 */
package net.pelraro.content;

/**
 * 邮件的一个部分
 */
public interface MailPart {
	/**
	 * 多部分时为其下的部分,附件为文件的输入流,其他为内容字节
	 */
	public Object getContent();

	public String getContentType();

	public String getFileName();
}
