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
	private Connection conn;

	@Before
	public void setUp() throws Exception {
		conn = Db.connect();
		Db.exec(conn, "delete from ResourceDefine", "delete from RightMappingDefine_sys",
				"insert into ResourceDefine (Id,ParentId,Name,Url,Hierarchy) values (1,0,'办公','/a','001'),"
						+ "(2,1,'收文','/b','001001'),(3,1,'发文','/c','001002'),(4,0,'系统','/d','002')");
	}

	@After
	public void tearDown() throws Exception {
		conn.close();
	}

	@Test
	public void menuResources() {
		ResourceManager rm = ResourceManager.getInstance();
		rm.setConnection(conn);
		assertEquals("收文", rm.getResourceById(2).getName());
		assertNull(rm.getResourceById(99));
		ResourceBean[] tree = rm.getHierarchyResourceById(1);
		assertEquals(3, tree.length);
		assertEquals(4, rm.getHierarchyResourceById(0).length);
		assertNull(rm.getHierarchyResourceById(99));
	}

	@Test
	public void pagedQuery() throws Exception {
		CommonDataProcessManager cdpm = CommonDataProcessManager.getInstance();
		cdpm.setConnection(conn);
		PageObjectBean pob = cdpm.getQueryDataLines("select Id,Name from ResourceDefine order by Id", 3, 2);
		assertEquals(4, pob.getTotalRecordCount());
		ArrayList rows = (ArrayList) pob.getListObject();
		assertEquals(1, rows.size());
		assertEquals("系统", ((DataLineObject) rows.get(0)).getValue("NAME"));
		assertEquals(0, ((DataLineObject) rows.get(0)).getIndex());
		pob = cdpm.getQueryDataLines("select Id from ResourceDefine", 0, 1);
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
		pwm.addResourceRightMapping(mapping("g1", "menu1", 1, "roleA", "u1"));
		pwm.addResourceRightMapping(mapping("g2", "menu1", 2, "roleB", "u1"));
		assertEquals(2, pwm.getRightMappingByItemId("menu1").size());
		assertEquals("g2", ((RightMappingBean) pwm.getRightMappingByItemId("menu1", 2).get(0)).getGuid());
		assertNull(pwm.getRightMappingByItemId("menu2"));
		assertEquals(2, pwm.getRightMappingBykey(null, "u1", -1).size());
		assertEquals(1, pwm.getRightMappingBykey("roleA", "u1", 1).size());
		assertNull(pwm.getRightMappingBykey("roleA", null, 2));
		RightMappingBean changed = mapping("g1", "menu2", 3, "roleC", null);
		pwm.updateResourceRightMapping(changed);
		assertEquals("roleC", ((RightMappingBean) pwm.getRightMappingByItemId("menu2").get(0)).getMappingKey());
		pwm.deleteResourceRightMapping("g1");
		assertNull(pwm.getRightMappingByItemId("menu2"));
		try {
			pwm.getRightMappingByItemId("x' or '1'='1");
			fail();
		} catch (Exception expected) {
		}

		Db.exec(conn, "delete from ListItemDefine_sys where List_Id=5", "delete from TemplateDefine_sys where Temp_Id=7",
				"insert into ListItemDefine_sys (List_Id,ListFieldId) values (5,6)",
				"insert into TemplateDefine_sys (Temp_Id) values (7)");
		pwm.saveListFieldPermission(5, 6, 1, "link");
		pwm.saveListFieldPermission(5, 6, 0, "field");
		pwm.saveTemplatePermission(7, "tpl");
		assertEquals("link", Db.value(conn, "select LinkRoleId from ListItemDefine_sys"));
		assertEquals("field", Db.value(conn, "select RoleId from ListItemDefine_sys"));
		assertEquals("tpl", Db.value(conn, "select RoleId from TemplateDefine_sys"));
	}
}
