/*
 * Creates the tables and template definitions that the engine tests read. create is synchronized
 * and guarded by done, so the setup runs once per JVM however many tests call it. It deletes
 * leftovers by alias and id and builds biz_form through TableManager. biz_nosys is only registered
 * and is never built. It then inserts templates 100-102, their fields, two components and list
 * 9007, and clears ObjectCache so that any definitions cached earlier are reloaded.
 */
package net.gartania.engine;

import java.sql.Connection;

import net.gartania.engine.cache.ObjectCache;
import net.sylaria.Db;
import net.zalrovia.eo.dbtable.FieldDefine;
import net.zalrovia.eo.dbtable.TableDefine;
import net.zalrovia.manager.TableManager;

/**
 * Definitions the engine tests share: table biz_form (alias bf: guid, title, num, doc) built through
 * the table manager, template 100 bound to it with a list component over list 9007, template 101
 * (its first field of another alias), template 101 without fields and template 102 bound to a table
 * without system fields.
 */
public class EngineFixture {
	/**
	 * done is set only after every step succeeds, so a failed setup is tried again on the next
	 * call.
	 */
	private static boolean done;

	/**
	 * The sys value "1" marks a system field, and rule is passed on as the field's add rule.
	 */
	private static FieldDefine field(int tableId, String name, String type, int length, String sys, String rule, int order) {
		FieldDefine fd = new FieldDefine();
		fd.setTableId(tableId);
		fd.setEglFieldName(name);
		fd.setFieldType(type);
		fd.setFieldLength(length);
		fd.setIsSysField(sys);
		fd.setAddRule(rule);
		fd.setDisplayOrder(order);
		return fd;
	}

	/**
	 * Returns the new table's id, which the fields below use as their tableId.
	 */
	private static int table(TableManager tm, String name, String alias) throws Exception {
		TableDefine td = new TableDefine();
		td.setEglName(name);
		td.setAlias(alias);
		td.setBusinessName(name);
		return tm.addTableDefine(td);
	}

	public static synchronized void create() throws Exception {
		if (done) return;
		Connection conn = Db.connect();
		// Field rows are deleted before the table definitions because their subquery looks up the
		// tables by alias.
		Db.exec(conn, "delete from usertablefield_sys where TableId in (select Id from usertabledefine_sys where Alias in ('bf','ns'))",
				"delete from usertabledefine_sys where Alias in ('bf','ns')",
				"delete from TemplateDefine_sys where Temp_Id between 100 and 102", "delete from templatefielddefine_sys where Temp_Id between 100 and 102",
				"delete from templatecomponent_sys where Temp_Id between 100 and 102", "delete from ListItemDefine_sys where List_Id=9007",
				"drop table if exists biz_form", "drop table if exists biz_nosys");
		TableManager tm = TableManager.getInstance();
		tm.setConnection(conn);
		int id = table(tm, "biz_form", "bf");
		tm.addFieldDefine(field(id, "guid", "char", 32, "1", "guid", 1));
		tm.addFieldDefine(field(id, "title", "varchar", 50, "0", "", 2));
		tm.addFieldDefine(field(id, "num", "int", 11, "0", "addone", 3));
		tm.addFieldDefine(field(id, "doc", "blob", 0, "0", "", 4));
		((net.zalrovia.manager.mysql.TableManager) tm).buildTable(id);
		conn.setAutoCommit(true); // buildTable leaves its connection in a transaction
		int ns = table(tm, "biz_nosys", "ns");
		tm.addFieldDefine(field(ns, "memo", "varchar", 20, "0", "", 1));
		// The Variables of template 100 are newline-separated "name=value" pairs. EngineTest reads
		// encoding from them.
		Db.exec(conn, "insert into TemplateDefine_sys (Temp_Id,TempName,Variables) values "
				+ "(100,'表单','encoding=UTF-8\ncolor=red'),(101,'空',null),(102,'无系统字段',null)",
				"insert into templatefielddefine_sys (Temp_Id,FormCtrlName,FieldAlias,DisChinaName) values "
						+ "(100,'guid','bf.guid','标识'),(100,'title','bf.title','标题'),(100,'num','bf.num','编号'),"
						+ "(102,'memo','ns.memo','备注')",
				"insert into templatecomponent_sys (Temp_Id,ComponentId,ClassName,HtmlElement,TagData,Attr,DisplayOrder) values "
						+ "(100,'list1','net.gartania.engine.control.DataListComponent','list1','x bf.title','listId=\"9007,1\"',1),"
						+ "(100,'editor','net.gartania.engine.control.WebEditComponent','body','',null,2)",
				"insert into ListItemDefine_sys (List_Id,ListFieldId,FieldAlias,FieldType) values "
						+ "(9007,0,'ot.id',1),(9007,1,'bf.guid',2),(9007,2,'bf.title',2),(9007,3,'bf.doc',64)");
		conn.close();
		ObjectCache.clear();
		done = true;
	}
}
