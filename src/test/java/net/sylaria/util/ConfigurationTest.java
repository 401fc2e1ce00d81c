/*
 * Checks Configuration and related utilities. It covers values read from the deployed WEB-INF
 * configuration, parsing of a given file with its fallbacks, and GlobalParameter lookups. The main
 * programs of Configuration and FileMatch are run in their own JVM with a temporary folder as
 * working directory.
 */
package net.sylaria.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import net.sylaria.MainRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsTheWebInfConfiguration() {
		// The singleton reads the deployed configuration, so these values must match the database
		// the suite runs against: MySQL type, user and schema eform.
		Configuration conf = Configuration.getInstance();
		assertEquals("eform", conf.getConfigName());
		assertEquals("mysql", conf.getDb_Type());
		assertEquals(10.11f, conf.getDbVersion(), 0.001);
		assertEquals("eform", conf.getDb_User());
		assertTrue(conf.getDB_Url().startsWith("jdbc:mysql://127.0.0.1:3306/eform"));
		assertEquals("zh_cn", conf.getLanguage());
		assertEquals("yyyy-MM-dd", conf.getDateFormat());
		assertEquals("engine", conf.getAppUrl());
		assertEquals(0, conf.getContentLimitLength());
		assertEquals("", conf.getPermissionClass());
		assertEquals("UTF-8", conf.getSaveEncoding());
		assertFalse(conf.isMobile());
		assertFalse(conf.isDebug());
		assertEquals(Configuration.CONNECTION_TYPE_COMMON, conf.getConnectionType());
	}

	@Test
	public void fileValuesAndFallbacks() throws Exception {
		File f = tmp.newFile("c.xml");
		// mobile and contentEncoding are attributes of the root element. A leading # in
		// contentEncoding turns on dynamic encoding, and the rest, GBK, becomes the encoding.
		Files.write(f.toPath(), ("<configuration mobile=\"true\" contentEncoding=\"#GBK\"><Debug>TRUE</Debug>"
				+ "<ContentLength>12</ContentLength><DateFormat>qq</DateFormat><AppSubDir>web\\app</AppSubDir>"
				+ "<RoleClass>a.B</RoleClass><DataBase><DataBase-Type>ORACLE</DataBase-Type>"
				+ "<DataBase-Password/></DataBase></configuration>").getBytes("UTF-8"));
		Configuration conf = Configuration.getConfigFromFile("file:" + f.getPath());
		assertTrue(conf.isMobile());
		assertTrue(conf.isDynamicEncoding());
		assertEquals("GBK", conf.getContentEncoding());
		assertTrue(conf.isDebug());
		assertEquals(12, conf.getContentLimitLength());
		assertEquals(Configuration.DATE_TIME_FORMAT, conf.getDateFormat()); // bad pattern kept out
		// Backslashes in AppSubDir are turned into forward slashes: web\app gives web/app.
		assertEquals("web/app", conf.getAppUrl());
		assertEquals("a.B", conf.getPermissionClass());
		// The database type is lower-cased, and an empty password element gives an empty string,
		// not null.
		assertEquals("oracle", conf.getDb_Type());
		assertEquals("", conf.getDb_Password());
		Files.write(f.toPath(), "<c><AppSubDir>http://host/app</AppSubDir><DateFormat>dd.MM.yyyy</DateFormat></c>".getBytes("UTF-8"));
		conf = Configuration.getConfigFromFile("file:" + f.getPath());
		// An AppSubDir written as a full URL yields no app URL at all.
		assertNull(conf.getAppUrl());
		// A valid date pattern is kept as written.
		assertEquals("dd.MM.yyyy", conf.getDateFormat());
	}

	@Test
	public void mainPrintsTheFolderConfiguration() throws Exception {
		Files.write(new File(tmp.getRoot(), "configuration.xml").toPath(),
				("<configuration><OrganizeName>Org-A</OrganizeName><DataBase>"
						+ "<DataBase-Url>jdbc:mysql://127.0.0.1:3306/other</DataBase-Url></DataBase></configuration>")
						.getBytes("UTF-8"));
		// Configuration's main, run with the temporary folder as working directory, reads
		// configuration.xml from there and prints its values.
		String out = MainRunner.run(tmp.getRoot(), "net.sylaria.util.Configuration");
		assertTrue(out, out.contains("Org-A"));
		assertTrue(out, out.contains("jdbc:mysql://127.0.0.1:3306/other"));
	}

	@Test
	public void globalParametersIgnoreCase() {
		GlobalParameter gp = GlobalParameter.getInstance();
		// Names are matched ignoring case; a blank, null or unknown name gives null.
		assertEquals("15", gp.getParameter("PAGESIZE"));
		assertEquals("eform", gp.getParameter("systemname"));
		assertNull(gp.getParameter(" "));
		assertNull(gp.getParameter(null));
		assertNull(gp.getParameter("missing"));
	}

	@Test
	public void fileMatchComparesTheTwoNamedFiles() throws Exception {
		// Both files are 253952 bytes with 7 at offset 253950, and they differ only at offset 100.
		// The output must start with both lengths and name offset 100.
		byte[] a = new byte[253952];
		a[253950] = 7;
		Files.write(new File(tmp.getRoot(), "c:\\139_示例单位项目需求评审v2.0.doc").toPath(), a);
		byte[] b = a.clone();
		b[100] = 1;
		Files.write(new File(tmp.getRoot(), "c:\\示例单位项目需求评审v2.0.doc").toPath(), b);
		String out = MainRunner.run(tmp.getRoot(), "net.sylaria.util.FileMatch");
		assertTrue(out, out.startsWith("253952,253952"));
		assertTrue(out, out.contains("error:100"));
		assertTrue(out, out.trim().endsWith("7"));
	}
}
