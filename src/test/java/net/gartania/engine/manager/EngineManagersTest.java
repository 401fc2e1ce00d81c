/*
 * Exercises the engine's data managers against a database rebuilt by EngineFixture before each
 * test. It covers attachment storage in files and rows, the per-user opinion dictionary, and the
 * id rules that produce GUIDs, next numbers and integer sequences. Each test gets a connection
 * opened in setUp and closed in tearDown. Files go to a JUnit temporary folder removed after the
 * test.
 */
package net.gartania.engine.manager;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;

import net.gartania.engine.EngineFixture;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.I_Field;
import net.gartania.engine.eo.Attachment;
import net.sylaria.Db;
import net.sylaria.common.Operator;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EngineManagersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Connection conn;

	@Before
	public void setUp() throws Exception {
		EngineFixture.create();
		conn = Db.connect();
	}

	@After
	public void tearDown() throws Exception {
		conn.close();
	}

	/**
	 * Writes the content under a smartcms_ prefix in the temporary folder, where addAttachment
	 * picks it up. It returns a description that always has id 9008 and table 3, so every upload
	 * joins one group. Size is the char count, which equals the byte count here only because the
	 * content is ASCII.
	 */
	private Attachment upload(String name, String content) throws Exception {
		Files.write(new File(tmp.getRoot(), "smartcms_" + name).toPath(), content.getBytes("UTF-8"));
		Attachment a = new Attachment();
		a.setId(9008);
		a.setTableId(3);
		a.setFileName(name);
		a.setUrl("/upload/" + name);
		a.setContentType("text/plain");
		a.setSize(content.length());
		return a;
	}

	@Test
	public void attachments() throws Exception {
		Db.exec(conn, "delete from Attachment_User where Id=9008");
		AppDataManager adm = AppDataManager.getInstance();
		adm.setConnection(conn);
		String dir = tmp.getRoot().getPath();
		// Without the extra argument the file is renamed to its plain name in dir, and the row
		// stores no content.
		adm.addAttachment(new Attachment[] { upload("a.txt", "AAA") }, dir);
		assertTrue(new File(dir, "a.txt").exists());
		assertFalse(new File(dir, "smartcms_a.txt").exists());
		assertNull(Db.value(conn, "select Content from Attachment_User where Id=9008"));

		// With the extra argument 2 the files end up as row content instead: neither the prefixed
		// nor the plain file remains. Auto-commit is still on afterwards.
		adm.addAttachment(new Attachment[] { upload("b.txt", "BBB"), upload("c.txt", "CCC") }, dir, 2);
		assertFalse(new File(dir, "smartcms_b.txt").exists());
		assertFalse(new File(dir, "b.txt").exists());
		assertTrue(conn.getAutoCommit());
		// Rows get sequence ids 1 to 3 in insertion order, so c.txt is third.
		assertEquals(3, adm.getAttachmentCount(9008, 3));
		Attachment[] all = adm.getAttachment(9008, 3);
		assertEquals("c.txt", all[2].getFileName());
		assertEquals(3, all[2].getSeqId());
		// A comma list of sequence ids selects rows. Text that is not such a list makes the call
		// throw, as the next check shows.
		assertEquals(2, adm.getAttachment(9008, 3, "1, 3").length);
		ResultSet rs = adm.getBlobContent("9008", "3", "2");
		assertTrue(rs.next());
		assertEquals("BBB", new String(rs.getBytes("Content"), "UTF-8"));
		try {
			adm.getAttachment(9008, 3, "1) or (1=1");
			fail();
		} catch (Exception expected) {
		}

		// Deleting sequence 1 also removes a.txt from dir. A null list then deletes the whole
		// group, after which getAttachment returns null rather than an empty array.
		adm.deleteAttachment(9008, 3, "1", dir);
		assertFalse(new File(dir, "a.txt").exists());
		assertEquals(2, adm.getAttachmentCount(9008, 3));
		adm.deleteAttachment(9008, 3, null, dir);
		assertNull(adm.getAttachment(9008, 3));
		try {
			// A directory that does not exist raises an exception whose message starts with the
			// directory text, even though the array is null.
			adm.addAttachment(null, new File(dir, "missing").getPath());
			fail();
		} catch (Exception ex) {
			assertTrue(ex.getMessage().startsWith("文件目录["));
		}
	}

	@Test
	public void opinionDictionary() throws Exception {
		// the test's own rows: public opinions s1 and s2 and those of the users emt_zhang and emt_li
		Db.exec(conn, "delete from OpinionDic_sys where Guid in ('s1','s2') or UserId in ('emt_zhang','emt_li')",
				"insert into OpinionDic_sys values ('s1','同意',null,0),('s2','流程意见',null,5)");
		Operator op = new Operator();
		op.setUserId("emt_zhang");
		Operator other = new Operator();
		other.setUserId("emt_li");
		AppDataManager.addOpinionDic(op, "已阅");
		AppDataManager.addOpinionDic(op, "请办理", "5", "1");
		AppDataManager.addOpinionDic(other, "他人");
		ArrayList list = AppDataManager.getOpinionDic(op);
		assertEquals(2, list.size());
		assertNull(((String[]) list.get(0))[0]);
		// The user's list has 2 rows, and passing 5 widens it to 4. A null operator gets an empty
		// list, not an exception.
		assertEquals(4, AppDataManager.getOpinionDic(op, "5").size());
		assertTrue(AppDataManager.getOpinionDic(null).isEmpty());
		String guid = ((String[]) list.get(1))[0];
		// Deletion only takes effect for the owner: the other user's call leaves the count at 2,
		// the owner's drops it to 1.
		AppDataManager.deleteOpinionDic(other, guid);
		assertEquals(2, AppDataManager.getOpinionDic(op).size());
		AppDataManager.deleteOpinionDic(op, guid);
		assertEquals(1, AppDataManager.getOpinionDic(op).size());
	}

	/**
	 * Wraps a column name, type and value as a condition for IntegerSequence.
	 */
	private static I_Field field(final String name, final int type, final String value) {
		TableField f = new TableField(name, type);
		f.setFieldValue(value);
		return f;
	}

	@Test
	public void idRules() throws Exception {
		// Seeds num values 4 (title x) and 7 (title y) for the number and sequence checks.
		Db.exec(conn, "delete from biz_form", "insert into biz_form (guid,title,num) values ('a','x',4),('b','y',7)");
		AddRuleManager arm = AddRuleManager.getInstance();
		assertNotEquals(arm.getNextGUID(), arm.getNextGUID());
		TableObject table = ObjectCache.getInstance(null, null).getTableObjectByAlias("bf");
		// A copy is changed so the cached table definition keeps its own max id value.
		TableField num = table.getFieldByName("num").copy();
		num.getReferField().setMaxIdValue(0);
		// With max id 0 the rule starts from the column maximum: 7 + 1 = 8. After 50 is inserted
		// it returns 9, not 51, so later values count on from the first maximum.
		assertEquals("8", arm.getNextNumber(conn, num, null));
		Db.exec(conn, "insert into biz_form (guid,num) values ('c',50)");
		assertEquals("9", arm.getNextNumber(conn, num, null));

		UserDataManager udm = new UserDataManager();
		udm.setConnection(conn);
		IntegerSequence seq = new IntegerSequence("biz_form", "num");
		I_Field[] cond = { field("title", TableField.TYPE_STRING, "x") };
		// Limited to title x the first id is 4 + 1 = 5, and the same instance then gives 6. A new
		// instance without a condition reads the whole column: 50 + 1 = 51.
		assertEquals(5, seq.getNextId(udm, cond));
		assertEquals(6, seq.getNextId(udm, cond));
		assertEquals(51, new IntegerSequence("biz_form", "num").getNextId(udm));
		try {
			// A condition of text type is rejected; per the message, only string and integer types
			// are accepted.
			new IntegerSequence("biz_form", "num").getNextId(udm, new I_Field[] { field("title", TableField.TYPE_TEXT, "x") });
			fail();
		} catch (Exception ex) {
			assertEquals("[title]只能是字符和整数类型", ex.getMessage());
		}
	}
}
