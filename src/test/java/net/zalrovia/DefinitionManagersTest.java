package net.zalrovia;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import net.sylaria.Db;
import net.sylaria.common.PageObjectBean;
import net.zalrovia.eo.dbtable.FieldDefine;
import net.zalrovia.eo.dbtable.ImportTable;
import net.zalrovia.eo.dbtable.TableDefine;
import net.zalrovia.manager.TableManager;
import net.zalrovia.manager.TemplateClassManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DefinitionManagersTest {
	private Connection conn;

	@Before
	public void setUp() throws Exception {
		conn = Db.connect();
		Db.exec(conn, "delete from usertabledefine_sys", "delete from usertablefield_sys",
				"delete from templateClassDefine_sys", "delete from Sequence_sys", "drop table if exists biz_old",
				"drop table if exists biz_doc");
	}

	@After
	public void tearDown() throws Exception {
		conn.close();
	}

	private FieldDefine field(int tableId, String name, String type, int length, String sys, String rule) {
		FieldDefine fd = new FieldDefine();
		fd.setTableId(tableId);
		fd.setEglFieldName(name);
		fd.setCnFieldName(name);
		fd.setFieldType(type);
		fd.setFieldLength(length);
		fd.setIsSysField(sys);
		fd.setAddRule(rule);
		fd.setIsMayNull("1".equals(sys) ? 0 : 1);
		return fd;
	}

	@Test
	public void tableDefinitions() throws Exception {
		net.zalrovia.manager.mysql.TableManager tm = (net.zalrovia.manager.mysql.TableManager) TableManager.getInstance();
		tm.setConnection(conn);
		Db.exec(conn, "create table biz_old (a int)");
		TableDefine td = new TableDefine();
		td.setEglName("biz_doc");
		td.setOldTableName("biz_old");
		td.setBusinessName("公文");
		td.setAlias("doc");
		int id = tm.addTableDefine(td);
		assertEquals(1, id);
		tm.addFieldDefine(field(id, "guid", "char", 32, "1", ""));
		tm.addFieldDefine(field(id, "title", "varchar", 300, "0", "无"));
		tm.addFieldDefine(field(id, "num", "int", 11, "0", "5"));
		tm.addFieldDefine(field(id, "body", "blob", 0, "0", ""));
		tm.addFieldDefine(field(id, "body_ext", "varchar", 200, "0", ""));
		td.setEglName("biz_other");
		td.setAlias("other");
		td.setBusinessName("其他");
		assertEquals(2, tm.addTableDefine(td));

		PageObjectBean page = tm.getTableDefine(1, 1, new String[] { "", "", "" });
		assertEquals(2, page.getTotalRecordCount());
		assertEquals("biz_other", ((TableDefine[]) page.getListObject())[0].getEglName());
		page = tm.getTableDefine(1, 10, new String[] { "DOC", "公", "biz" });
		assertEquals(1, page.getTotalRecordCount());
		assertNull(tm.getTableDefine(1, 10, new String[] { "", "x'y", "" }).getListObject());

		assertNull(tm.buildTable(id));
		assertNull(Db.value(conn, "show tables like 'biz_old'"));
		assertEquals("biz_doc", tm.getTableDefineById(id).getOldTableName());
		HashMap cols = tm.getExistTableFields(id);
		assertEquals(5, cols.size());
		assertTrue(cols.containsKey("body_ext"));
		assertEquals("text", Db.value(conn, "select data_type from information_schema.columns where table_name='biz_doc' and column_name='title'"));
		assertEquals("guid", Db.value(conn, "select column_name from information_schema.key_column_usage where table_name='biz_doc' and constraint_name='PRIMARY'"));
		Db.exec(conn, "insert into biz_doc (guid) values ('g')");
		assertEquals("5", Db.value(conn, "select num from biz_doc"));

		tm.addFieldDefine(field(id, "sendDate", "longdate", 0, "0", ""));
		assertNull(tm.addMissingFields(id));
		assertEquals(6, tm.getExistTableFields(id).size());
		assertEquals("datetime", Db.value(conn, "select data_type from information_schema.columns where table_name='biz_doc' and column_name='sendDate'"));

		ArrayList tables = tm.getBusinessTables("0", "^biz_d");
		assertEquals(1, tables.size());
		assertEquals("biz_doc", ((ImportTable) tables.get(0)).getTableName());
		assertTrue(tm.getBusinessTables("2", null).isEmpty());
		assertFalse(tm.getDataSourceTableNames().containsKey("usertabledefine_sys"));
		assertTrue(tm.getDataSourceTableNames().containsKey("biz_doc"));

		tm.delDefineTable(String.valueOf(id), "biz_doc");
		assertNull(Db.value(conn, "show tables like 'biz_doc'"));
		assertNull(tm.getTableDefineById(id));
		assertNull(tm.searchFieldsByTableId(id));
	}

	@Test
	public void importAndSequences() throws Exception {
		TableManager tm = TableManager.getInstance();
		tm.setConnection(conn);
		// a sequence gives max(n) over the definitions, so they must hold a row
		Db.exec(conn, "insert into usertabledefine_sys (Id) values (1)", "insert into usertablefield_sys (Id) values (1)",
				"insert into Sequence_sys values ('table',40),('field',100)",
				"create table biz_old (k int primary key, name varchar(20) not null)");
		int id = tm.importTableDefine("biz_old");
		assertEquals(41, id);
		FieldDefine[] fds = tm.searchFieldsByTableId(id);
		assertEquals(2, fds.length);
		assertEquals(101, fds[0].getId());
		assertEquals("1", fds[0].getIsSysField());
		assertEquals("VARCHAR(20)", fds[1].getFieldType());
		assertEquals(0, fds[1].getIsMayNull());
	}

	@Test
	public void templateClasses() throws Exception {
		TemplateClassManager tcm = TemplateClassManager.getInstance();
		tcm.setConnection(conn);
		assertEquals("001", tcm.addTemplateClass(0, "公文"));
		assertEquals("002", tcm.addTemplateClass(0, "人事"));
		assertEquals("001001", tcm.addTemplateClass(1, "收文"));
		assertEquals("001002", tcm.addTemplateClass(1, "发文"));
		assertEquals("001001001", tcm.addTemplateClass(3, "急件"));
		assertEquals("002001", tcm.moveTemplateClass(3, 2));
		assertEquals("002001001", Db.value(conn, "select hierarchy from templateClassDefine_sys where Id=5"));
		assertEquals("2", Db.value(conn, "select parentId from templateClassDefine_sys where Id=3"));
		assertEquals("001002", Db.value(conn, "select hierarchy from templateClassDefine_sys where Id=4"));
		try {
			tcm.addTemplateClass(99, "无");
			fail();
		} catch (Exception expected) {
		}
	}
}
