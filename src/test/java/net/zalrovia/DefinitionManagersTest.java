/*
 * Exercises TableManager and TemplateClassManager against the live database. The tests define
 * business tables and fields, build and alter the real tables, search and page definitions, import
 * an existing table through sequences, and create and move template classes in a hierarchy. setUp
 * and tearDown both run OWN_ROWS, so each test starts and ends without its own rows and tables.
 * Each manager is given the test's connection through setConnection before use.
 */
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
	/**
	 * One connection per test, opened in setUp and closed in tearDown after the cleanup
	 * statements.
	 */
	private Connection conn;

	/** The test's own definitions: tables biz_*, business names and class names dmt*. */
	private static final String[] OWN_ROWS = {
			"delete from usertablefield_sys where TableId in (select Id from usertabledefine_sys where DbTableName in ('biz_doc','biz_other','biz_old','biz_missing') or BusinessName like 'dmt%')",
			"delete from usertabledefine_sys where DbTableName in ('biz_doc','biz_other','biz_old','biz_missing') or BusinessName like 'dmt%'",
			"delete from templateClassDefine_sys where Name like 'dmt%'", "drop table if exists biz_old", "drop table if exists biz_doc",
			"drop table if exists biz_other" };

	@Before
	public void setUp() throws Exception {
		conn = Db.connect();
		Db.exec(conn, OWN_ROWS);
	}

	@After
	public void tearDown() throws Exception {
		Db.exec(conn, OWN_ROWS);
		conn.close();
	}

	/**
	 * Builds a field definition with name as both the English and the Chinese name. A system field
	 * (sys "1") is made non-nullable and any other nullable.
	 */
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
		// The cast holds only while getInstance returns the MySQL manager for the configured
		// database type.
		net.zalrovia.manager.mysql.TableManager tm = (net.zalrovia.manager.mysql.TableManager) TableManager.getInstance();
		tm.setConnection(conn);
		// biz_old exists so the test can see buildTable remove it and move the definition's old
		// name to biz_doc.
		Db.exec(conn, "create table biz_old (a int)");
		TableDefine td = new TableDefine();
		td.setEglName("biz_doc");
		td.setOldTableName("biz_old");
		td.setBusinessName("dmt公文");
		td.setAlias("doc");
		// addTableDefine returns the new definition id; adding the same object again with other
		// names returns the next id.
		int id = tm.addTableDefine(td);
		tm.addFieldDefine(field(id, "guid", "char", 32, "1", ""));
		// Fields receive different rules: title gets 无, num gets 5, and guid and the others get an
		// empty rule. Below, num's rule shows up as a column default.
		tm.addFieldDefine(field(id, "title", "varchar", 300, "0", "无"));
		tm.addFieldDefine(field(id, "num", "int", 11, "0", "5"));
		tm.addFieldDefine(field(id, "body", "blob", 0, "0", ""));
		tm.addFieldDefine(field(id, "body_ext", "varchar", 200, "0", ""));
		td.setEglName("biz_other");
		td.setAlias("other");
		td.setBusinessName("dmt其他");
		assertEquals(id + 1, tm.addTableDefine(td));

		// Page 1 of size 1 over the two dmt definitions reports a total of 2, and its single row
		// is biz_other, the later one.
		PageObjectBean page = tm.getTableDefine(1, 1, new String[] { "", "dmt", "" });
		assertEquals(2, page.getTotalRecordCount());
		assertEquals("biz_other", ((TableDefine[]) page.getListObject())[0].getEglName());
		// The filter DOC matches the alias doc despite its case, and together with dmt公 and biz it
		// leaves a single definition.
		page = tm.getTableDefine(1, 10, new String[] { "DOC", "dmt公", "biz" });
		assertEquals(1, page.getTotalRecordCount());
		// A filter containing a quote yields a null list.
		assertNull(tm.getTableDefine(1, 10, new String[] { "", "x'y", "" }).getListObject());

		// buildTable returns null on success. Afterwards biz_old is gone and the definition's old
		// name is biz_doc.
		assertNull(tm.buildTable(id));
		assertNull(Db.value(conn, "show tables like 'biz_old'"));
		assertEquals("biz_doc", tm.getTableDefineById(id).getOldTableName());
		HashMap cols = tm.getExistTableFields(id);
		assertEquals(5, cols.size());
		assertTrue(cols.containsKey("body_ext"));
		// A varchar of 300 is created as text, and the system field guid becomes the primary key.
		assertEquals("text", Db.value(conn, "select data_type from information_schema.columns where table_name='biz_doc' and column_name='title'"));
		assertEquals("guid", Db.value(conn, "select column_name from information_schema.key_column_usage where table_name='biz_doc' and constraint_name='PRIMARY'"));
		Db.exec(conn, "insert into biz_doc (guid) values ('g')");
		// num took its rule, 5, as the column default.
		assertEquals("5", Db.value(conn, "select num from biz_doc"));

		tm.addFieldDefine(field(id, "sendDate", "longdate", 0, "0", ""));
		// addMissingFields adds only what the table lacks: sendDate, as datetime for type
		// longdate, which brings the count to 6.
		assertNull(tm.addMissingFields(id));
		assertEquals(6, tm.getExistTableFields(id).size());
		assertEquals("datetime", Db.value(conn, "select data_type from information_schema.columns where table_name='biz_doc' and column_name='sendDate'"));

		// The second argument filters table names by regular expression. A first argument of 2
		// gives an empty list here.
		ArrayList tables = tm.getBusinessTables("0", "^biz_d");
		assertEquals(1, tables.size());
		assertEquals("biz_doc", ((ImportTable) tables.get(0)).getTableName());
		assertTrue(tm.getBusinessTables("2", null).isEmpty());
		// The data-source table names leave out usertabledefine_sys but include the newly built
		// biz_doc.
		assertFalse(tm.getDataSourceTableNames().containsKey("usertabledefine_sys"));
		assertTrue(tm.getDataSourceTableNames().containsKey("biz_doc"));

		// a table built without a key: a key field is added, and a float keeps its numeric default
		tm.addFieldDefine(field(id + 1, "rate", "float", 6, "0", "1.5"));
		// biz_other's only field is not a system field, so building it adds a key. The float's
		// default 1.5 is stored as a number.
		assertNull(tm.buildTable(id + 1));
		assertEquals(1.5, Double.parseDouble(Db.value(conn, "select column_default from information_schema.columns where table_name='biz_other' and column_name='rate'")), 0);
		// Adding the system field code afterwards makes it the primary key of the existing table.
		tm.addFieldDefine(field(id + 1, "code", "char", 10, "1", ""));
		assertNull(tm.addMissingFields(id + 1));
		assertEquals("code", Db.value(conn, "select column_name from information_schema.key_column_usage where table_name='biz_other' and constraint_name='PRIMARY'"));
		// After addMissingFields, every field definition of biz_other has State 1.
		assertEquals("0", Db.value(conn, "select count(*) from usertablefield_sys where TableId=" + (id + 1) + " and State<>1"));

		// Deleting the definition drops the table and removes both the definition row and its
		// field rows.
		tm.delDefineTable(String.valueOf(id), "biz_doc");
		assertNull(Db.value(conn, "show tables like 'biz_doc'"));
		assertNull(tm.getTableDefineById(id));
		assertNull(tm.searchFieldsByTableId(id));
	}

	@Test
	public void importAndSequences() throws Exception {
		TableManager tm = TableManager.getInstance();
		tm.setConnection(conn);
		try {
			// Importing a table that does not exist throws and leaves no definition row behind.
			tm.importTableDefine("biz_missing");
			fail();
		} catch (Exception expected) {
			assertNull(Db.value(conn, "select Id from usertabledefine_sys where DbTableName='biz_missing'"));
		}
		// a sequence gives max(n) over the definitions, so they must hold a row
		Db.exec(conn, "insert into usertabledefine_sys (Id,BusinessName) values (93999,'dmt')",
				"insert into usertablefield_sys (Id,TableId) values (93999,93999)",
				"insert into Sequence_sys values ('table',94000),('field',94100)",
				"create table biz_old (k int primary key, name varchar(20) not null)");
		try {
			// The sequences hold 94000 for tables and 94100 for fields, so the import takes 94001
			// and 94101.
			int id = tm.importTableDefine("biz_old");
			assertEquals(94001, id);
			FieldDefine[] fds = tm.searchFieldsByTableId(id);
			assertEquals(2, fds.length);
			assertEquals(94101, fds[0].getId());
			// The primary key column k becomes a system field. name keeps VARCHAR(20) and its
			// not-null constraint, so IsMayNull is 0.
			assertEquals("1", fds[0].getIsSysField());
			assertEquals("VARCHAR(20)", fds[1].getFieldType());
			assertEquals(0, fds[1].getIsMayNull());
		} finally {
			// The sequence rows are removed even when an assertion fails.
			Db.exec(conn, "delete from Sequence_sys where Name in ('table','field')");
		}
	}

	/**
	 * Reads a class id by name; the SQL is built by concatenation, so it works only with names
	 * free of quotes, such as the literals used here.
	 */
	private String classId(String name) throws Exception {
		return Db.value(conn, "select Id from templateClassDefine_sys where Name='" + name + "'");
	}

	@Test
	public void templateClasses() throws Exception {
		TemplateClassManager tcm = TemplateClassManager.getInstance();
		tcm.setConnection(conn);
		// A top-level class gets a three-character code. Each child appends a three-digit number
		// to its parent's code: 001, 002, then 001001 one level down.
		String doc = tcm.addTemplateClass(0, "dmt公文");
		String staff = tcm.addTemplateClass(0, "dmt人事");
		assertEquals(3, doc.length());
		int docId = Integer.parseInt(classId("dmt公文")), staffId = Integer.parseInt(classId("dmt人事"));
		assertEquals(doc + "001", tcm.addTemplateClass(docId, "dmt收文"));
		assertEquals(doc + "002", tcm.addTemplateClass(docId, "dmt发文"));
		int inId = Integer.parseInt(classId("dmt收文"));
		assertEquals(doc + "001001", tcm.addTemplateClass(inId, "dmt急件"));
		// Moving 收文 under 人事 recodes it and its child (staff+001 and staff+001001) and sets its
		// parentId; the sibling 发文 keeps its old code.
		assertEquals(staff + "001", tcm.moveTemplateClass(inId, staffId));
		assertEquals(staff + "001001", Db.value(conn, "select hierarchy from templateClassDefine_sys where Name='dmt急件'"));
		assertEquals(String.valueOf(staffId), Db.value(conn, "select parentId from templateClassDefine_sys where Id=" + inId));
		assertEquals(doc + "002", Db.value(conn, "select hierarchy from templateClassDefine_sys where Name='dmt发文'"));
		try {
			// An unknown parent id makes addTemplateClass throw.
			tcm.addTemplateClass(999999, "dmt无");
			fail();
		} catch (Exception expected) {
		}
	}
}
