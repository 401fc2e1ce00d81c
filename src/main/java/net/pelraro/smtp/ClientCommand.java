/*
 * Holds the SMTP command words a client sends, as bytes in the platform default charset. MAIL FROM
 * and RCPT TO already include the trailing colon, so the address follows directly.
 */
package net.pelraro.smtp;

/**
 * SMTP客户端命令(大写)
 */
public interface ClientCommand {
	public static final byte[] C_HELO = "HELO".getBytes();
	public static final byte[] C_AUTH = "AUTH".getBytes();
	public static final byte[] C_DATA = "DATA".getBytes();
	public static final byte[] C_QUIT = "QUIT".getBytes();
	public static final byte[] C_HELP = "HELP".getBytes();
	public static final byte[] C_MAIL_FROM = "MAIL FROM:".getBytes();
	public static final byte[] C_RCPT_TO = "RCPT TO:".getBytes();
}
