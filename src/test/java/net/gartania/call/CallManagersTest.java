/*
 * Tests three managers against the database. ResourceManager reads menu rows and hierarchy
 * subtrees, CommonDataProcessManager pages any query, and PermissionWriterManager adds, queries,
 * updates and deletes right mappings and writes role ids into list and template rows. setUp
 * deletes the test's rows and then inserts a fixed menu tree, and tearDown deletes them again, so
 * each test sees the same four menus.
 */
package net.gartania.call;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.util.ArrayList;

import net.gartania.call.eo.DataLineObject;
import net.gartania.call.eo.RightMappingBean;
import net.gartania.call.eo.ResourceBean;
import net.gartania.call.manager.CommonDataProcessManager;
import net.gartania.call.manager.PermissionWriterManager;
import net.gartania.call.manager.ResourceManager;
import net.sylaria.Db;
import net.sylaria.common.PageObjectBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CallManagersTest {
	/** The test's own rows: menus 9101-9104 (hierarchy X..), mappings cmt_*, list 9105, template 9107. */
	private static final String[] OWN_ROWS = { "delete from ResourceDefine where Id between 9101 and 9104",
			"delete from RightMappingDefine_sys where Guid like 'cmt_%'", "delete from ListItemDefine_sys where List_Id=9105",
			"delete from TemplateDefine_sys where Temp_Id=9107" };
	private Connection conn;

	@Before
	public void setUp() throws Exception {
		conn = Db.connect();
		Db.exec(conn, OWN_ROWS);
		// The tree is 9101 "X01" with children X01001 and X01002, plus a second top-level menu,
		// 9104 "X02".
		Db.exec(conn, "insert into ResourceDefine (Id,ParentId,Name,Url,Hierarchy) values (9101,0,'办公','/a','X01'),"
				+ "(9102,9101,'收文','/b','X01001'),(9103,9101,'发文','/c','X01002'),(9104,0,'系统','/d','X02')");
	}

	@After
	public void tearDown() throws Exception {
		Db.exec(conn, OWN_ROWS);
		conn.close();
	}

	@Test
	public void menuResources() throws Exception {
		ResourceManager rm = ResourceManager.getInstance();
		rm.setConnection(conn);
		assertEquals("收文", rm.getResourceById(9102).getName());
		assertNull(rm.getResourceById(9199));
		ResourceBean[] tree = rm.getHierarchyResourceById(9101);
		// The subtree of 9101 holds the menu itself and its two children, so three rows.
		assertEquals(3, tree.length);
		// An id of 0 returns every row of the table, so the result is compared with a count.
		assertEquals(Db.value(conn, "select count(*) from ResourceDefine"), String.valueOf(rm.getHierarchyResourceById(0).length));
		assertNull(rm.getHierarchyResourceById(9199));
	}

	@Test
	public void pagedQuery() throws Exception {
		CommonDataProcessManager cdpm = CommonDataProcessManager.getInstance();
		cdpm.setConnection(conn);
		// Arguments 3 and 2 leave only the fourth of four rows: pages of three, second page. That
		// row is 9104 "系统", and its index restarts at 0 inside the page.
		PageObjectBean pob = cdpm.getQueryDataLines("select Id,Name from ResourceDefine where Id between 9101 and 9104 order by Id", 3, 2);
		assertEquals(4, pob.getTotalRecordCount());
		ArrayList rows = (ArrayList) pob.getListObject();
		assertEquals(1, rows.size());
		// Column values are looked up by the upper-case name "NAME".
		assertEquals("系统", ((DataLineObject) rows.get(0)).getValue("NAME"));
		assertEquals(0, ((DataLineObject) rows.get(0)).getIndex());
		// A page size of 0 returns all four rows and leaves the total count at 0.
		pob = cdpm.getQueryDataLines("select Id from ResourceDefine where Id between 9101 and 9104", 0, 1);
		assertEquals(4, ((ArrayList) pob.getListObject()).size());
		assertEquals(0, pob.getTotalRecordCount());
	}

	private RightMappingBean mapping(String guid, String item, int type, String key, String key1) {
		RightMappingBean b = new RightMappingBean();
		b.setGuid(guid);
		b.setItemId(item);
		b.setRightBit(1);
		b.setMappingType(type);
		b.setMappingKey(key);
		b.setMappingKey1(key1);
		return b;
	}

	@Test
	public void permissionMappings() throws Exception {
		PermissionWriterManager pwm = PermissionWriterManager.getInstance();
		pwm.setConnection(conn);
		pwm.addResourceRightMapping(mapping("cmt_g1", "cmt_menu1", 1, "cmt_roleA", "cmt_u1"));
		pwm.addResourceRightMapping(mapping("cmt_g2", "cmt_menu1", 2, "cmt_roleB", "cmt_u1"));
		assertEquals(2, pwm.getRightMappingByItemId("cmt_menu1").size());
		assertEquals("cmt_g2", ((RightMappingBean) pwm.getRightMappingByItemId("cmt_menu1", 2).get(0)).getGuid());
		assertNull(pwm.getRightMappingByItemId("cmt_menu2"));
		// A null first key with type -1 matches both mappings of cmt_u1. Narrowing to cmt_roleA
		// and type 1 leaves one mapping, and type 2 with no second key finds none, so null.
		assertEquals(2, pwm.getRightMappingByKey(null, "cmt_u1", -1).size());
		assertEquals(1, pwm.getRightMappingByKey("cmt_roleA", "cmt_u1", 1).size());
		assertNull(pwm.getRightMappingByKey("cmt_roleA", null, 2));
		RightMappingBean changed = mapping("cmt_g1", "cmt_menu2", 3, "cmt_roleC", null);
		// The update is keyed by guid, so cmt_g1 moves from cmt_menu1 to cmt_menu2 with the new
		// key.
		pwm.updateResourceRightMapping(changed);
		assertEquals("cmt_roleC", ((RightMappingBean) pwm.getRightMappingByItemId("cmt_menu2").get(0)).getMappingKey());
		pwm.deleteResourceRightMapping("cmt_g1");
		assertNull(pwm.getRightMappingByItemId("cmt_menu2"));
		try {
			// An item id that contains quotes must make the call throw.
			pwm.getRightMappingByItemId("x' or '1'='1");
			fail();
		} catch (Exception expected) {
		}

		Db.exec(conn, "insert into ListItemDefine_sys (List_Id,ListFieldId) values (9105,6)",
				"insert into TemplateDefine_sys (Temp_Id) values (9107)");
		// A third argument of 1 writes LinkRoleId and 0 writes RoleId, as the two reads below
		// show.
		pwm.saveListFieldPermission(9105, 6, 1, "link");
		pwm.saveListFieldPermission(9105, 6, 0, "field");
		pwm.saveTemplatePermission(9107, "tpl");
		assertEquals("link", Db.value(conn, "select LinkRoleId from ListItemDefine_sys where List_Id=9105"));
		assertEquals("field", Db.value(conn, "select RoleId from ListItemDefine_sys where List_Id=9105"));
		assertEquals("tpl", Db.value(conn, "select RoleId from TemplateDefine_sys where Temp_Id=9107"));
	}
}
