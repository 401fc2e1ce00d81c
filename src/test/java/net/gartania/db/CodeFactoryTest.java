package net.gartania.db;

import static org.junit.Assert.*;

import java.sql.Connection;

import net.sylaria.Db;

import org.junit.BeforeClass;
import org.junit.Test;

public class CodeFactoryTest {
	@BeforeClass
	public static void codeTables() throws Exception {
		Connection conn = Db.connect();
		Db.exec(conn, "drop table if exists t_code", "drop table if exists t_code_item",
				"create table t_code (Id int, Alias varchar(20), ModiStatus int)",
				"create table t_code_item (Id int, Code varchar(20), Itemname varchar(50))",
				"delete from assisInputRegister_sys where Alias='cft'",
				"insert into assisInputRegister_sys values ('cft','t_code','t_code_item')",
				"insert into t_code values (1,'sex',0),(2,'area',24)",
				"insert into t_code_item values (1,'1','男'),(1,'2','女'),"
						+ "(2,'11','北京'),(2,'110101','东城'),(2,'12','天津')");
		conn.close();
	}

	@Test
	public void codeTableItemsNamesAndOptions() {
		CodeFactory cf = new CodeFactory();
		assertEquals(2, cf.getCodeByAlias("cft", "sex").size());
		assertEquals("女", cf.getNameValueByCode("cft", "sex", "2"));
		assertNull(cf.getNameValueByCode("cft", "sex", "9"));
		assertEquals("[1, 2]", cf.getCodeMapBylias("cft.sex").keySet().toString());
		assertNull(cf.getCodeMapBylias("sex"));
		assertNull(cf.getCodeMapBylias("none.sex"));
		assertEquals("<option value=\"1\">男</option><option value=\"2\" selected>女</option>",
				cf.getCodeOptionsByAlias("cft", "sex", "2"));
		assertEquals("<option value=\"男\" selected>男</option><option value=\"女\">女</option>",
				cf.getCodeOptionsByAlias("cft", "sex", "男", false));
		// ModiStatus 24: codes of 2 characters are the top level, codes of 2+4 are indented
		assertEquals("<option value=\"11\">北京</option>"
				+ "<option value=\"110101\">&nbsp;&nbsp;东城</option>"
				+ "<option value=\"12\">天津</option>", cf.getCodeOptionsByAlias("cft", "area", ""));
		assertTrue(cf.getCodeByAlias("cft", "x' or '1").isEmpty());
	}

	@Test
	public void cachedCopyAndClearing() throws Exception {
		assertTrue(CodeFactory.getCodeByAliasFromCache("cft", "sex").isNewLoad());
		assertFalse(CodeFactory.getCodeByAliasFromCache("cft", "sex").isNewLoad());
		CodeFactory.clearCacheByAlias("cft", "sex");
		assertTrue(CodeFactory.getCodeByAliasFromCache("cft", "sex").isNewLoad());
		CodeFactory.clearAllCache();
		assertEquals(2, CodeFactory.getCodeByAliasFromCache("cft", "sex").getCodeObject().size());
	}
}
