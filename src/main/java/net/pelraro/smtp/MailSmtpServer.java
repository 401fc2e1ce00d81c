/*
 * Serves one SMTP client connection on its own thread. run sends a greeting, builds each
 * CRLF-terminated line in a buffer, classifies it with matchClientCommand, and answers through
 * doCommand. The fields mailStep, mailFrom and rcpt carry state between commands and enforce the
 * order HELO, MAIL FROM, RCPT TO, DATA. After DATA is accepted, the next loop pass hands the input
 * stream to cacheMail, which copies the body up to CRLF.CRLF into a queue file. When
 * setNeedAuth(true) is in effect, checkLogin refuses MAIL, RCPT and DATA until AUTH sets isCheck.
 */
package net.pelraro.smtp;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import net.pelraro.MailEnvironment;
import net.pelraro.StateCode;
import net.pelraro.util.GUID;

/**
 * Reply codes such as SEND_OK and FAIL, and command prefixes such as C_HELO, come from the two
 * implemented interfaces.
 */
public class MailSmtpServer extends Thread implements StateCode,ClientCommand {
	private boolean isNeedAuth = false;// need authentication if set true;
	/**
	 * Only doAuthentication sets this to true, after validLogin, and nothing resets it for the
	 * rest of the connection.
	 */
	private boolean isCheck = false;
	private Socket receiver = null;
	private OutputStream out = null;
	private InputStream in = null;
	private byte[] mailFrom = null;
	private byte[] rcpt = null;
	/**
	 * Set to 0 after HELO, 2 after RCPT TO, 3 after an accepted DATA and 101 during AUTH; -1 means
	 * no HELO has been seen yet.
	 */
	private int mailStep = -1;
	private static int COMMAND_LENGTH = 10;
	private static byte[] HOST_NAME = MailEnvironment.SERVER_DOMAIN_NAME
			.getBytes();
	private static final byte[] BLANK_AND_CRLF = new byte[] { ' ', '\r', '\n' };
	/**
	 * Marks the end of the message body and is passed to BaseIOInput as its delimiter.
	 */
	private static final byte[] END_SEND = new byte[] { '\r', '\n', '.', '\r',
			'\n' };
	private static final byte[] INPUT_ALERT = " Start input mail; end with <CRLF>.<CRLF>"
			.getBytes();
	private static final byte[] COMMAND_NOT_IMPLEMENT = "502 Command not implements"
			.getBytes();
	private static final byte[] DELIVERY_MESSAGE = " Message accepted for delivery\r\n"
			.getBytes();
	private static final byte[] NOT_AUTHENTICATION = "not authentication\r\n"
			.getBytes();
	/**
	 * A new value is made for each message in cacheMail and also forms part of the queue file
	 * name.
	 */
	private String messageId = null;

	public MailSmtpServer(Socket receiver) {
		this.receiver = receiver;
	}

	public void storeMail() {
	}

	public void setNeedAuth(boolean isNeedAuth) {
		this.isNeedAuth = isNeedAuth;
	}

	/**
	 * maps a client command line to its command type; -1 if unknown.
	 */
	private int matchClientCommand(byte[] command, int intCommandLen) {
		byte[] tempCommand = null;
		int state = -1;
		// A line shorter than 4 bytes cannot hold any of the 4-letter commands.
		if (intCommandLen < 4)
			return -1;
		tempCommand = new byte[intCommandLen];

		// Only indices 0 to 10 are upper-cased, because of x <= COMMAND_LENGTH. Any byte above 90
		// has 32 subtracted, so 'h' (104) becomes 'H' (72), while ':', '<' and space are kept.
		for (int x = 0; x < intCommandLen && x <= COMMAND_LENGTH; x++) {
			// to upper;
			if (command[x] > 90)
				tempCommand[x] = (byte) (command[x] - 32);
			else
				tempCommand[x] = command[x];
		}
		// HELO
		if (compareByte(tempCommand, ClientCommand.C_HELO)) {
			state = 0;
		}
		// AUTH
		else if (compareByte(tempCommand, ClientCommand.C_AUTH)) {
			state = 101;
		}
		// DATA
		else if (compareByte(tempCommand, ClientCommand.C_DATA)) {
			state = 3;
		}
		// QUIT
		else if (compareByte(tempCommand, ClientCommand.C_QUIT)) {
			state = 99;
		}
		// HELP
		else if (compareByte(tempCommand, ClientCommand.C_HELP)) {
			state = 100;
		}
		// MAIL FROM:
		else if (compareByte(tempCommand, C_MAIL_FROM)) {
			state = 1;
		}
		// rcpt to
		else if (compareByte(tempCommand, C_RCPT_TO)) {
			state = 2;
		}

		return state;
	}

	/**
	 * Returns true when target is a prefix of desc, and false for null arrays or a desc shorter
	 * than target.
	 */
	private boolean compareByte(byte[] desc, byte[] target) {
		boolean isMatch = true;
		if (desc == null || target == null || desc.length < target.length) {
			return false;
		}
		int i = 0;
		for (i = 0; i < target.length; i++) {
			if (desc[i] != target[i]) {
				isMatch = false;
				break;
			}
		}
		return isMatch;
	}

	/**
	 * No branch ends its reply line; the shared write at the end always appends a blank and CRLF,
	 * and for AUTH that happens only after both credential lines have been read.
	 */
	private void doCommand(final byte[] bfCommand, final int commandLength,
			final int commandType) throws Exception {
		switch (commandType) {
		case 0:// helo
			out.write(SEND_OK);
			out.write(' ');
			out.write(HOST_NAME);
			mailStep = 0;
			break;

		case 1:// mail from
			if (mailStep == -1) {
				out.write("503 say helo first".getBytes());
				break;
			}
			// The argument length is the line length minus the prefix length, so a bare "MAIL
			// FROM:" gives 0 and gets the 503 reply.
			if ((commandLength - ClientCommand.C_MAIL_FROM.length) <= 0) {
				out.write("503 need parameters".getBytes());
				break;
			} else if (!checkLogin()) {
				break;
			}
			out.write(SEND_OK);
			out.write(' ');
			if (commandLength - ClientCommand.C_MAIL_FROM.length > 0) {
				mailFrom = new byte[commandLength
						- ClientCommand.C_MAIL_FROM.length];
				System.arraycopy(bfCommand, ClientCommand.C_MAIL_FROM.length,
						mailFrom, 0, mailFrom.length);
			}
			// The sender argument is echoed exactly as the client sent it, between the reply code
			// and "....Sender OK".
			out.write(mailFrom);
			out.write("....Sender OK".getBytes());

			if (mailStep == -1) {
				mailStep = 1;
			}
			break;
		// Only one recipient is kept, so each RCPT TO replaces the previous one.
		case 2:// rcpt to:
			if (mailFrom == null) {
				out.write("503 need mail from".getBytes());
				break;
			}
			if ((commandLength - ClientCommand.C_RCPT_TO.length) <= 0) {
				out.write("503 need parameters".getBytes());
				break;
			} else {
				out.write(SEND_OK);
				out.write(' ');
			}
			if (!checkLogin()) {
				break;
			}
			if (commandLength - ClientCommand.C_RCPT_TO.length > 0) {
				rcpt = new byte[commandLength - ClientCommand.C_RCPT_TO.length];
				System.arraycopy(bfCommand, ClientCommand.C_RCPT_TO.length,
						rcpt, 0, rcpt.length);
			}
			out.write(rcpt);
			mailStep = 2;
			break;

		// Setting mailStep to 3 here is what makes run switch into body mode after this reply.
		case 3:// data
			if (rcpt == null) {
				out.write("503 need rcpt to".getBytes());
			} else if (checkLogin()) {
				out.write(SEND_DATA);
				out.write(INPUT_ALERT);
				mailStep = 3;
			}
			break;

		case 99:// quit
			out.write(QUIT);
			out.write(" bye".getBytes());
			break;
		// auth
		case 101:
			out.write(INPUT_DATA);
			out.write(' ');
			out.write("Input UserName\r\n".getBytes());
			mailStep = 101;
			// Reads the user name line and then the password line from the same input stream that
			// run uses.
			doAuthentication();
			break;

		default:
			out.write(COMMAND_NOT_IMPLEMENT);
			break;
		}
		out.write(BLANK_AND_CRLF);
	}

	private void doAuthentication() throws Exception {
		byte[] userName = null;
		byte[] password = null;

		// Returns null for an empty line or for the end of the stream.
		userName = readByteByCrlf();
		out.write(INPUT_DATA);
		out.write(' ');
		out.write("Input Password\r\n".getBytes());

		password = readByteByCrlf();

		if (validLogin(userName, password)) {
			out.write("235 Go ahead".getBytes());
			isCheck = true;
		} else {
			out.write("500 authentication fail".getBytes());
		}
	}

	/**
	 * check if User Name and Password is validly or not;
	 * 
	 * @param userName
	 *            byte[]
	 * @param password
	 *            byte[]
	 * @return boolean
	 */
	private boolean validLogin(byte[] userName, byte[] password) {
		System.out.println("UserName:" + new String(userName));
		return true;
	}

	/**
	 * reads one CRLF-terminated line; null if the line is empty or the
	 * stream has ended.
	 */
	private byte[] readByteByCrlf() throws Exception {
		int readByte = -1;
		int pointer = 0;
		byte[] buf = new byte[1000];
		byte[] target = null;
		while (true) {
			readByte = in.read();
			if (readByte == -1) {
				return null;
			}
			if (readByte == '\r' || readByte == '\n') {
				if (readByte == '\r') {
					readByte = in.read();
					if (readByte == '\n') {
						if (pointer > 0) {
							target = new byte[pointer];
							System.arraycopy(buf, 0, target, 0, pointer);
							return target;
						}
						break;
					}
				}
			} else {
				buf[pointer++] = (byte) readByte;
			}
		}
		return null;
	}

	/**
	 * if need login need valid user name and password.
	 * 
	 * @return boolean;
	 * @throws Exception
	 */
	private boolean checkLogin() throws Exception {
		// Refuses only when authentication is required and has not yet succeeded; the caller adds
		// the line ending to the FAIL reply.
		if (isNeedAuth && !isCheck) {
			out.write(FAIL);
			out.write(' ');
			out.write(NOT_AUTHENTICATION);
			return false;
		}
		return true;
	}

	private void cacheMail() throws Exception {
		messageId = new GUID().toString() + "@"
				+ MailEnvironment.SERVER_DOMAIN_NAME;
		// The queue file path is MAIL_QUEUE, then "bd", then the GUID-based message ID.
		FileOutputStream msFile = new FileOutputStream(
				MailEnvironment.MAIL_QUEUE + "bd" + messageId);
		BaseIOInput bio = new BaseIOInput(in);
		// Copies the input to the file up to END_SEND; a returned length of zero or less prints a
		// console message.
		int len = bio.outPutByDelimiter(END_SEND, msFile);
		if (len <= 0) {
			System.out.println("\u701b\u6a3a\u504d\u6d93\u8679\u2516!!");
		}
		msFile.close();
		msFile = null;
		bio = null;
		// The client gets the delivery reply only after the file has been closed.
		out.write(SEND_OK);
		out.write(DELIVERY_MESSAGE);
	}

	public void run() {
		// Bytes beyond the 200-byte capacity are dropped by the pointer check below, so a longer
		// line is cut short.
		byte[] bfCommand = new byte[200];
		int pointer = 0;
		int readByte = -1;
		// A value of 1 means the next loop pass reads a message body instead of a command.
		int mailState = 0;
		int commandType = -1;
		// ---send welcom
		try {
			out = receiver.getOutputStream();
			in = receiver.getInputStream();
			out.write(CONN_OK);
			out.write(' ');
			out.write(HOST_NAME);
			out.write(" SMTP \r\n".getBytes());
		} catch (Exception ex) {
			ex.printStackTrace();

			return;
		}

		// read client commands one byte at a time
		try {
			while (true) {
				if (mailState == 1)// mail step;
				{
					cacheMail();
					mailState = 0;
				} else {
					readByte = in.read();
					if (readByte == -1) {
						// connection lost
						break;
					}

					if (readByte == '\r' || readByte == '\n') {
						if (readByte == '\r') {
							readByte = in.read();
							if (readByte == '\n') {
								// pointer is the length of the finished line, without its CRLF.
								commandType = matchClientCommand(bfCommand,
										pointer);
								doCommand(bfCommand, pointer, commandType);
								// QUIT ends the loop after its reply, and the finally block then
								// closes the streams and the socket.
								if (commandType == 99)// quit;
									break;
								// A rejected DATA leaves mailStep unchanged, so the connection
								// stays in command mode.
								if (commandType == 3 && mailStep == 3)// mail text;
								{
									mailState = 1;
								}
								// The buffer is reset only after a full CRLF, so a lone '\r' or
								// '\n' lets the line keep growing.
								pointer = 0;
							}
						}
					} else if (pointer < bfCommand.length) {
						bfCommand[pointer++] = (byte) readByte;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Errors while closing are ignored so that the socket close is still attempted after a
			// stream fails.
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}

				if (receiver != null) {
					receiver.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
