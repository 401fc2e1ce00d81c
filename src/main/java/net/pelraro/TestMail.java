/*
 * Listens on port 25 and hands each accepted socket to a new MailSmtpServer, started right away.
 */
package net.pelraro;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import net.pelraro.smtp.MailSmtpServer;

public class TestMail extends Thread
{
	private static InputStream in = null;

	public static void main(String[] args) throws Exception
	{
		ServerSocket ssk = null;
		Socket sk = null;
		MailSmtpServer mail = null;

		try
		{
			// If the port cannot be bound, the error is printed and main returns.
			ssk = new ServerSocket(25);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return;
		}

		try
		{
			// The loop ends only when accept or server creation throws.
			while (true)
			{
				sk = ssk.accept();
				mail = new MailSmtpServer(sk);
				mail.start();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
