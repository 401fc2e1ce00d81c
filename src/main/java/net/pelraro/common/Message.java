/*
 * Exposes the head and body objects of an outgoing message.
 */
package net.pelraro.common;

/**
 * 待发送的邮件:邮件头和邮件体,依次写出即为完整的邮件
 */
public interface Message {
	public MessageHead getMessageHead();

	public MessageBody getMessageBody();
}
