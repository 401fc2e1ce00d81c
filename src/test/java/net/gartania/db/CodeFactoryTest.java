/*
 * Tests CodeFactory, which finds code items through aliases registered in assisInputRegister_sys.
 * It covers item lists, names, maps, HTML option lists indented by level, the static cache, and a
 * factory bound to a second data source. codeTables builds the tables once for the class. Alias
 * cft points at t_code_item. Alias cftl points at t_code_late, which does not exist until
 * cachedCopyAndClearing creates it for a moment.
 */
package net.gartania.db;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import net.sylaria.common.ConnectionManager;

import net.sylaria.Db;

import org.junit.BeforeClass;
import org.junit.Test;

public class CodeFactoryTest {
	@BeforeClass
	public static void codeTables() throws Exception {
		Connection conn = Db.connect();
		// The ModiStatus values 0, 24 and 2222 go with code lengths that grow by 2 and 4, or by 2
		// at each level.
		Db.exec(conn, "drop table if exists t_code", "drop table if exists t_code_item",
				"create table t_code (Id int, Alias varchar(20), ModiStatus int)",
				"create table t_code_item (Id int, Code varchar(20), Itemname varchar(50))",
				"delete from assisInputRegister_sys where Alias='cft'",
				"delete from assisInputRegister_sys where Alias='cftl'", "drop table if exists t_code_late",
				"insert into assisInputRegister_sys values ('cft','t_code','t_code_item'),('cftl','t_code','t_code_late')",
				"insert into t_code values (1,'sex',0),(2,'area',24),(3,'deep',2222)",
				"insert into t_code_item values (1,'1','男'),(1,'2','女'),"
						+ "(2,'11','北京'),(2,'110101','东城'),(2,'12','天津'),(3,'11','甲'),(3,'1101','乙'),(3,'110101','丙'),(3,'11010101','丁')");
		conn.close();
	}

	@Test
	public void codeTableItemsNamesAndOptions() {
		CodeFactory cf = new CodeFactory();
		assertEquals(2, cf.getCodeByAlias("cft", "sex").size());
		assertEquals("女", cf.getNameValueByCode("cft", "sex", "2"));
		assertNull(cf.getNameValueByCode("cft", "sex", "9"));
		// The combined form "alias.name" gives a map whose keys are the codes.
		assertEquals("[1, 2]", cf.getCodeMapByAlias("cft.sex").keySet().toString());
		// A name with no alias part, or an unregistered alias, gives null.
		assertNull(cf.getCodeMapByAlias("sex"));
		assertNull(cf.getCodeMapByAlias("none.sex"));
		assertEquals("<option value=\"1\">男</option><option value=\"2\" selected>女</option>",
				cf.getCodeOptionsByAlias("cft", "sex", "2"));
		// With false, the option values are the item names, and the selection matches a name
		// instead of a code.
		assertEquals("<option value=\"男\" selected>男</option><option value=\"女\">女</option>",
				cf.getCodeOptionsByAlias("cft", "sex", "男", false));
		// ModiStatus 24: codes of 2 characters are the top level, codes of 2+4 are indented
		assertEquals("<option value=\"11\">北京</option>"
				+ "<option value=\"110101\">&nbsp;&nbsp;东城</option>"
				+ "<option value=\"12\">天津</option>", cf.getCodeOptionsByAlias("cft", "area", ""));
		// ModiStatus 2222: three levels below the top
		assertEquals("<option value=\"11\">甲</option><option value=\"1101\">&nbsp;&nbsp;乙</option>"
				+ "<option value=\"110101\">&nbsp;&nbsp;&nbsp;&nbsp;丙</option>"
				+ "<option value=\"11010101\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;丁</option>", cf.getCodeOptionsByAlias("cft", "deep", ""));
		// A code name that contains quotes finds nothing and gives an empty list, not an
		// exception.
		assertTrue(cf.getCodeByAlias("cft", "x' or '1").isEmpty());
	}

	@Test
	public void cachedCopyAndClearing() throws Exception {
		// The first call loads from the database and the second is served from the cache. Clearing
		// one alias forces a reload, and clearing all still leaves the items loadable.
		assertTrue(CodeFactory.getCodeByAliasFromCache("cft", "sex").isNewLoad());
		assertFalse(CodeFactory.getCodeByAliasFromCache("cft", "sex").isNewLoad());
		CodeFactory.clearCacheByAlias("cft", "sex");
		assertTrue(CodeFactory.getCodeByAliasFromCache("cft", "sex").isNewLoad());
		CodeFactory.clearAllCache();
		assertEquals(2, CodeFactory.getCodeByAliasFromCache("cft", "sex").getCodeObject().size());

		// a load that failed (no item table yet) is not kept
		assertEquals(0, CodeFactory.getCodeByAliasFromCache("cftl", "sex").getCodeObject().size());
		Connection conn = Db.connect();
		Db.exec(conn, "create table t_code_late (Id int, Code varchar(20), Itemname varchar(50))", "insert into t_code_late values (1,'1','男')");
		// Once the item table exists, the next call loads one item, so the earlier empty load was
		// not cached.
		assertEquals(1, CodeFactory.getCodeByAliasFromCache("cftl", "sex").getCodeObject().size());
		Db.exec(conn, "drop table t_code_late");
		conn.close();
	}

	@Test
	public void aNamedDataSourceServesItsOwnCodes() throws Exception {
		File config = new File("cft-target.xml"); // beside configuration.xml: the tests run in WEB-INF
		// The copy changes only the database name in the URL, eform to eform_target, so the new
		// file points at the second database.
		Files.write(config.toPath(), new String(Files.readAllBytes(new File("configuration.xml").toPath()), "UTF-8")
				.replace("/eform?", "/eform_target?").getBytes("UTF-8"));
		Connection target = ConnectionManager.getInstance().getConnection("cft-target.xml");
		try {
			// The target database may lack the register table, hence "if not exists".
			Db.exec(target, "create table if not exists assisInputRegister_sys (Alias varchar(50), TableName varchar(50), ItemTableName varchar(50))",
					"delete from assisInputRegister_sys where Alias='cftt'", "insert into assisInputRegister_sys values ('cftt','t_code','t_code_item')",
					"drop table if exists t_code", "drop table if exists t_code_item",
					"create table t_code (Id int, Alias varchar(20), ModiStatus int)", "create table t_code_item (Id int, Code varchar(20), Itemname varchar(50))",
					"insert into t_code values (1,'sex',0)", "insert into t_code_item values (1,'9','其他')");
			// A factory built with the file name reads from that data source, where the only item
			// is code "9".
			CodeFactory cf = new CodeFactory("cft-target.xml");
			assertEquals("其他", cf.getNameValueByCode("cftt", "sex", "9"));
			assertEquals("{9=其他}", cf.getCodeMapByAlias("cftt.sex").toString());
		} finally {
			Db.exec(target, "delete from assisInputRegister_sys where Alias='cftt'", "drop table t_code", "drop table t_code_item");
			target.close();
			config.delete();
		}
	}
}
