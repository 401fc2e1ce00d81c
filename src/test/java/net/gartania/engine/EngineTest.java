/*
 * Tests the form engine on the EngineFixture definitions. It covers loading templates and their
 * cached table and list objects, the copy SQL that DataCopyFactory builds, saving form posts
 * through Tools.saveFormData, and TemplateEngine's three content-streaming calls. Tests that
 * insert their own definitions clear ObjectCache before and after, so later lookups do not get
 * stale objects.
 */
package net.gartania.engine;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;

import net.gartania.db.DataCopyFactory;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;
import net.sylaria.Db;
import net.sylaria.util.Configuration;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

public class EngineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void definitions() throws Exception {
		EngineFixture.create();
	}

	@Test
	public void templatesAndCache() throws Exception {
		Template t = DataEngine.getInstance().getTemplate(100);
		// Fields are found by the upper-case form control name.
		assertEquals("bf.title", t.getFieldByName("TITLE").getFieldAlias());
		assertEquals("UTF-8", t.getVariable("encoding"));
		// list1 has display order 1, so it comes first.
		assertEquals("list1", t.getComponentIds().nextElement());
		assertEquals("x bf.title", t.getComponent("list1").getTagData());
		assertNull(DataEngine.getInstance().getTemplate(999));
		Connection conn = DataEngine.getConnection(t);
		assertTrue(conn.isValid(2));
		conn.close();

		ObjectCache cache = ObjectCache.getInstance();
		TableObject[] tables = cache.getTableObject(100, ObjectCache.TABLE_EDITABLE);
		assertEquals(1, tables.length);
		assertEquals("biz_form", tables[0].getTableName());
		// The table object holds all four columns, including doc, although template 100 binds only
		// three fields.
		assertEquals(4, tables[0].length());
		assertEquals("guid", tables[0].getSysField(0).getFieldName());
		assertEquals(TableField.TYPE_BLOB, tables[0].getFieldByName("doc").getFieldType());
		// Template 101 has no fields, so it has no editable table and gives null.
		assertNull(cache.getTableObject(101, ObjectCache.TABLE_EDITABLE));
		assertEquals("biz_form", cache.getTableNameByAlias("bf"));
		assertEquals(4, cache.getListObject(9007).length());
		assertNull(cache.getListObject(99));
	}

	@Test
	public void copyStatements() throws Exception {
		ArrayList sql = DataCopyFactory.getDataCopyObject(100, null).getExecuteSql();
		// {T} and {O} stand for the new and original keys, quoted here because guid is char. The
		// blob column doc is copied together with its doc_ext column.
		assertEquals("insert into biz_form(guid,title,num,doc,doc_ext) Select '{T}',title,num,doc,doc_ext"
				+ " from biz_form where guid='{O}'", sql.get(0));
		// The second statement leaves out num, the field whose add rule is addone.
		assertEquals("Insert into biz_form(guid,title,doc,doc_ext) Select '{T}',title,doc,doc_ext"
				+ " from biz_form where guid='{O}'", sql.get(1));
		// With the alias array "BF", only the statement without num is produced.
		sql = DataCopyFactory.getDataCopyObject(100, new String[] { "BF" }).getExecuteSql();
		assertEquals(1, sql.size());
		assertTrue(((String) sql.get(0)).startsWith("Insert into biz_form(guid,title"));
		// several system fields, the first of them deleted: the first active one is the key
		Connection conn = Db.connect();
		// Table 9103 has system fields gone (State 0), id and made, plus the plain field memo.
		Db.exec(conn, "delete from usertablefield_sys where TableId=9103", "delete from usertabledefine_sys where Id=9103",
				"delete from TemplateDefine_sys where Temp_Id=103", "delete from templatefielddefine_sys where Temp_Id=103",
				"insert into usertabledefine_sys (Id,DbTableName,OldTableName,Alias) values (9103,'biz_two','biz_two','bt')",
				"insert into usertablefield_sys (Id,FieldName,TableId,FieldType,IsSystemField,DisplayOrder,State) values "
						+ "(91031,'gone',9103,'INT(11)','1',1,0),(91032,'id',9103,'INT(11)','1',2,1),"
						+ "(91033,'made',9103,'DATETIME','1',3,1),(91034,'memo',9103,'VARCHAR(20)','0',4,1)",
				"insert into TemplateDefine_sys (Temp_Id,TempName) values (103,'两个系统字段')",
				"insert into templatefielddefine_sys (Temp_Id,FormCtrlName,FieldAlias,DisChinaName) values (103,'memo','bt.memo','备注')");
		ObjectCache.clear();
		// The key is the first active system field, id. Because it is INT, {T} and {O} stay
		// unquoted.
		assertEquals("insert into biz_two(id,made,memo) Select {T},made,memo from biz_two where id={O}",
				DataCopyFactory.getDataCopyObject(103, null).getExecuteSql().get(0));
		Db.exec(conn, "delete from usertablefield_sys where TableId=9103", "delete from usertabledefine_sys where Id=9103",
				"delete from TemplateDefine_sys where Temp_Id=103", "delete from templatefielddefine_sys where Temp_Id=103");
		conn.close();
		ObjectCache.clear();
		try {
			DataCopyFactory.getDataCopyObject(101, null);
			fail();
		} catch (Exception ex) {
			assertEquals("指定的模板没有定义可编辑字段", ex.getMessage());
		}
		try {
			DataCopyFactory.getDataCopyObject(102, null);
			fail();
		} catch (Exception ex) {
			assertEquals("表[biz_nosys]的没有定义系统字段", ex.getMessage());
		}
	}

	@Test
	public void formSaveInsertsThenUpdates() throws Exception {
		Connection conn = Db.connect();
		// The table is emptied first so the counts below are exact.
		Db.exec(conn, "delete from biz_form");
		Template t = DataEngine.getInstance().getTemplate(100);
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/engine/procedure.jsp");
		request.addParameter("title", "第一");
		request.addParameter("num", "");
		Tools.saveFormData(new TemplateContext(t, request));
		request.setParameter("title", "第二");
		Tools.saveFormData(new TemplateContext(t, request));
		// Both posts send an empty num, yet the second row stores 2.
		assertEquals("2", Db.value(conn, "select num from biz_form where title='第二'"));
		String guid = Db.value(conn, "select guid from biz_form where title='第一'");
		// The generated guid is 32 characters long.
		assertEquals(32, guid.length());

		request = new MockHttpServletRequest("POST", "/engine/procedure.jsp");
		request.addParameter(TemplateContext.ACTION_TYPE, "1");
		request.addParameter("guid", guid);
		request.addParameter("title", "改");
		request.addParameter("num", "9");
		TemplateContext context = new TemplateContext(t, request);
		// ACTION_TYPE "1" marks the table as an edit, so the save below updates the row with this
		// guid instead of inserting one.
		assertEquals(1, context.getTables()[0].getActionType());
		Tools.saveFormData(context);
		assertEquals("9", Db.value(conn, "select num from biz_form where title='改'"));
		// Still two rows, so the save updated a row.
		assertEquals("2", Db.value(conn, "select count(*) from biz_form"));
		// an edit keeps the columns the request does not carry
		request.removeParameter("num");
		request.setParameter("title", "再改");
		Tools.saveFormData(new TemplateContext(t, request));
		assertEquals("9", Db.value(conn, "select num from biz_form where title='再改'"));
		conn.close();
	}

	@Test
	public void contentStreams() throws Exception {
		Connection conn = Db.connect();
		Db.exec(conn, "delete from biz_form", "delete from Attachment_User where Id=9005",
				"insert into Attachment_User (Id,TableId,SeqId,FileName,ContentType,Content) values (9005,1,1,'说明.txt','text/plain','abc')");
		// doc_ext holds "content type,file name". The reads below expect image/png and a.png.
		PreparedStatement ps = conn.prepareStatement("insert into biz_form (guid,doc,doc_ext) values ('g1',?,'image/png,a.png')");
		ps.setBinaryStream(1, new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		ps.execute();
		conn.close();
		TemplateEngine engine = TemplateEngine.getInstance();
		// The servlet context is rooted at the temporary folder, where showFileContent looks for
		// note.txt.
		MockServletContext app = new MockServletContext("file:" + tmp.getRoot().getPath());

		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("id", "9005");
		request.setParameter("tableId", "1");
		request.setParameter("seqId", "1");
		MockHttpServletResponse response = new MockHttpServletResponse();
		engine.showBlobContent(app, request, response);
		assertEquals("abc", response.getContentAsString());
		assertEquals("text/plain", response.getContentType());
		// A seqId carrying extra SQL text must give an empty response.
		request.setParameter("seqId", "1 union select");
		response = new MockHttpServletResponse();
		engine.showBlobContent(app, request, response);
		assertEquals(0, response.getContentLength() + response.getContentAsByteArray().length);

		request = new MockHttpServletRequest();
		request.setParameter("alias", "bf");
		request.setParameter("field", "doc");
		request.setParameter("id", "g1");
		response = new MockHttpServletResponse();
		engine.showBinaryContent(app, request, response);
		assertArrayEquals(new byte[] { 1, 2, 3 }, response.getContentAsByteArray());
		assertEquals("image/png", response.getContentType());
		assertTrue(response.getHeader("Content-Disposition").contains("a.png"));
		// An id that contains a quote must return no bytes.
		request.setParameter("id", "g1' or '1");
		response = new MockHttpServletResponse();
		engine.showBinaryContent(app, request, response);
		assertEquals(0, response.getContentAsByteArray().length);

		Files.write(new File(tmp.getRoot(), "note.txt").toPath(), "0123456789".getBytes("UTF-8"));
		request = new MockHttpServletRequest();
		request.setParameter("fileName", "note.txt");
		response = new MockHttpServletResponse();
		engine.showFileContent(app, request, response);
		assertEquals("0123456789", response.getContentAsString());
		// ContentLength 4 cuts the file to its first four bytes. The finally block restores the
		// configuration for the other tests.
		Configuration.getInstance().load(new ByteArrayInputStream("<c><ContentLength>4</ContentLength></c>".getBytes()));
		try {
			response = new MockHttpServletResponse();
			engine.showFileContent(app, request, response);
			assertEquals("0123", response.getContentAsString());
		} finally {
			Configuration.refresh();
		}
		// A file name that steps out of the root must give an empty body.
		request.setParameter("fileName", "../x.txt");
		response = new MockHttpServletResponse();
		engine.showFileContent(app, request, response);
		assertEquals("", response.getContentAsString());
	}
}
