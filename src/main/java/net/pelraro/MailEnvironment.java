/*
 * Process-wide mail settings loaded once by a static initializer from the mail folder under the
 * working directory: smartmail.conf supplies domain name, queue and storage paths, and
 * localdomain.conf lists local domains one per line. Other code reads the public static fields
 * directly, and isInit reports whether loading finished.
 */
package net.pelraro;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.Properties;
import java.util.Vector;

public class MailEnvironment
{
	/**
	 * True only after both files load; on a failure, fields assigned before the error keep their
	 * values and the rest stay null.
	 */
	public static boolean isInit = false;

	public static String MAIL_QUEUE = null;

	public static String USER_MAIL_PATH = null;

	public static String USER_ATTACHMENT_PATH = null;

	public static String SERVER_DOMAIN_NAME = null;

	/**
	 * Each line of localdomain.conf is stored lowercased, blank lines included.
	 */
	public static Vector LOCAL_DOMAINS = new Vector();

	private MailEnvironment()
	{
	}

	public static void main(String[] args)
	{
		System.out.print(MailEnvironment.MAIL_QUEUE);
	}

	static
	{
		Properties props = new Properties();
		String appPath = System.getProperty("user.dir");
		String tempString = null;
		BufferedReader br = null;

		System.out.println(appPath);

		try
		{
			// Adds a trailing separator so the relative mail folder path joins correctly.
			if (!appPath.endsWith(File.separator))
				appPath += File.separator;

			try (FileInputStream conf = new FileInputStream(new StringBuilder(appPath).append("mail")
					.append(File.separator).append("smartmail.conf").toString())) {
				props.load(conf);
			}

			MailEnvironment.SERVER_DOMAIN_NAME = props
					.getProperty("domainname");

			MailEnvironment.MAIL_QUEUE = props.getProperty("queue");

			MailEnvironment.USER_MAIL_PATH = props
					.getProperty("mailpath");

			MailEnvironment.USER_ATTACHMENT_PATH = props
					.getProperty("attachmentpath");

			br = new BufferedReader(new FileReader(new StringBuilder(appPath)
					.append("mail").append(File.separator)
					.append("localdomain.conf").toString()));

			while ((tempString = br.readLine()) != null)
				MailEnvironment.LOCAL_DOMAINS.add(tempString.toLowerCase());

			MailEnvironment.isInit = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			tempString = null;
			props = null;
			try { if (br != null) br.close(); } catch (Exception e) { }
			br = null;
			appPath = null;
		}
	}
}
