/*
 * Contract for a mail store: save a message, choose where attachments go, then release resources
 * with close.
 */
package net.pelraro.common;

/**
 * 邮件的存储
 */
public interface I_MailStore {
	public void saveMail(Object mailObject) throws Exception;

	/**
	 * 附件保存的目录,null时附件保存在存储之中
	 */
	public void setAttachmentSavePath(String attachmentSavePath);

	/**
	 * 释放存储使用的资源
	 */
	public void close();
}
