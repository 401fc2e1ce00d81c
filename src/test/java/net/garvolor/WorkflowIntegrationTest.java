package net.garvolor;

import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.gartania.engine.cache.ObjectCache;
import net.garvolor.common.util.ContextUtil;
import net.garvolor.model.Person;
import net.garvolor.service.EformDataBase;
import net.garvolor.service.EformPermission;
import net.garvolor.service.RoleService;
import net.garvolor.tenant.pojo.ThreadLocalHolder;
import net.sylaria.Db;
import net.sylaria.common.Operator;
import net.sylaria.common.PermissionContext;

import org.jasig.cas.client.authentication.AttributePrincipalImpl;
import org.jasig.cas.client.util.AssertionHolder;
import org.jasig.cas.client.validation.AssertionImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.XmlWebApplicationContext;

import filters.CheckUserLoginFilterEform;

/** The Spring contexts of WEB-INF, the organisation stand-in and the CAS login filter. */
public class WorkflowIntegrationTest {
	private static XmlWebApplicationContext root;
	private static MockMvc mvc;

	@BeforeClass
	public static void contexts() throws Exception {
		Connection conn = Db.connect();
		Db.exec(conn, "delete from org_tenant", "delete from org_unit", "delete from org_person", "delete from org_role",
				"delete from org_role_person", "insert into org_tenant values ('t1','租户一'),('t2','租户二')",
				"insert into org_unit values ('u1','办公厅'),('u2','财务局')",
				"insert into org_person values ('p1','t1','zhang','张三','13800000001','u1'),('p2','t1','li','李四','13800000002','u2'),"
						+ "('p3','t2','zhang','张三二','13900000003','u2')",
				"insert into org_role values ('bpm',null,'bpm','流程角色','ou=bpm','folder'),('r1','bpm','fin','Finance','cn=fin','role'),"
						+ "('r2','bpm','dept','dept','ou=dept','folder'),('r3','r2','clerk','','cn=clerk','role')",
				"insert into org_role_person values ('r1','p1'),('r3','p2')",
				"drop table if exists wf_form",
				"create table wf_form (guid varchar(32), processInstanceId varchar(32), title varchar(50), amount int, sendDate date)",
				"delete from usertablefield_sys where TableId=400", "delete from usertabledefine_sys where Id=400",
				"insert into usertabledefine_sys (Id,DbTableName,OldTableName,Alias,BusinessName) values (400,'wf_form','wf_form','wf','流程表单')",
				"delete from TemplateDefine_sys where Temp_Id=400", "insert into TemplateDefine_sys (Temp_Id,TempName) values (400,'流程表单')",
				"delete from templatefielddefine_sys where Temp_Id=400",
				"insert into templatefielddefine_sys (Temp_Id,FormCtrlName,FieldAlias,DisChinaName,IsMustInput) values "
						+ "(400,'guid','wf.guid','标识','1'),(400,'processInstanceId','wf.processInstanceId','流程实例','1'),"
						+ "(400,'title','wf.title','标题','1'),(400,'amount','wf.amount','金额','0'),(400,'sendDate','wf.sendDate','日期','0')",
				"delete from templatecompile_sys where Temp_Id=400",
				"insert into templatecompile_sys values (400, 'title 1{R[r1]}2{R[r3]}\r\namount 2{R[r1]}')");
		conn.close();
		ObjectCache.clear();
		MockServletContext app = new MockServletContext("file:" + new File("..").getCanonicalPath());
		root = new XmlWebApplicationContext();
		root.setServletContext(app);
		root.setConfigLocation("/WEB-INF/applicationContext.xml");
		root.refresh();
		XmlWebApplicationContext dispatcher = new XmlWebApplicationContext();
		dispatcher.setParent(root);
		dispatcher.setServletContext(app);
		dispatcher.setConfigLocation("/WEB-INF/dispatcher-servlet.xml");
		dispatcher.refresh();
		mvc = MockMvcBuilders.webAppContextSetup(dispatcher).build();
	}

	@AfterClass
	public static void close() {
		root.close();
	}

	private static MockHttpSession signIn(String name, Map<String, Object> attributes, boolean multitenant) throws Exception {
		Properties props = (Properties) ContextUtil.getBean("commonProps");
		props.setProperty("isMultitenant", String.valueOf(multitenant));
		CheckUserLoginFilterEform filter = new CheckUserLoginFilterEform();
		filter.init(new MockFilterConfig());
		props.setProperty("isMultitenant", "false");
		MockHttpServletRequest request = new MockHttpServletRequest();
		AssertionHolder.setAssertion(new AssertionImpl(new AttributePrincipalImpl(name, attributes)));
		try {
			filter.doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
		} finally {
			AssertionHolder.clear();
		}
		return (MockHttpSession) request.getSession();
	}

	@Test
	public void signInFilter() throws Exception {
		MockHttpSession session = signIn("zhang", new HashMap<String, Object>(), false);
		assertEquals("zhang", session.getAttribute("loginName"));
		assertEquals("p1", ((Person) session.getAttribute("loginPerson")).getID());
		Operator op = (Operator) session.getAttribute("user_Info");
		assertEquals("p1", op.getUserId());
		assertEquals("办公厅", op.getOrgName());
		assertEquals(-1, op.getUserType());
		assertEquals("t1", ThreadLocalHolder.getTenantId());

		Map<String, Object> attrs = new HashMap<String, Object>();
		attrs.put("tenantName", "租户二");
		assertEquals("p3", ((Person) signIn("zhang", attrs, true).getAttribute("loginPerson")).getID());
		attrs.put("tenantName", "租户一");
		attrs.put("mobileLogin", "true");
		session = signIn("13800000002", attrs, true);
		assertEquals("p2", ((Person) session.getAttribute("loginPerson")).getID());
		assertEquals("财务局", ((Operator) session.getAttribute("user_Info")).getOrgName());
		assertNull(signIn("nobody", new HashMap<String, Object>(), false).getAttribute("loginName"));
	}

	@Test
	public void rolesAndPermissions() throws Exception {
		MockHttpSession session = signIn("zhang", new HashMap<String, Object>(), false);
		mvc.perform(get("/authority/rolelist").session(session)).andExpect(content().string(
				"[{\"id\":\"r1\",\"name\":\"Finance(fin)\",\"dn\":\"cn=fin\",\"type\":\"role\",\"parentID\":\"bpm\",\"isParent\":false},"
						+ "{\"id\":\"r2\",\"name\":\"dept\",\"dn\":\"ou=dept\",\"type\":\"folder\",\"parentID\":\"bpm\",\"isParent\":true}]"));
		mvc.perform(get("/authority/roleTree").param("roleNodeID", "r2")).andExpect(content().string(
				"[{\"id\":\"r3\",\"name\":\"clerk\",\"dn\":\"cn=clerk\",\"type\":\"role\",\"parentID\":\"r2\",\"isParent\":false}]"));
		mvc.perform(get("/authority/judgeAuthority").param("rolelist", "r1,r9").session(session)).andExpect(content().string("true"));
		mvc.perform(get("/authority/judgeAuthority").param("rolelist", "r3").session(session)).andExpect(content().string("false"));
		mvc.perform(get("/authority/roleshow")).andExpect(forwardedUrl("/WEB-INF/views/role/index.jsp"));

		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setSession(session);
		EformPermission permission = EformPermission.getInstance();
		assertTrue(permission.isBelongToObjects(new PermissionContext(request), 'R', "r1"));
		assertFalse(permission.isBelongToObjects(new PermissionContext(request), 'R', "r3"));
		assertFalse(permission.isBelongToObjects(new PermissionContext(request), 'R', ""));
		request.setContextPath("/app");
		assertEquals("\"/app/authority/roleshow?method=\" + type", EformPermission.getPermitUrl(request, 2));
		assertEquals("\"/app/authority/roleshow\"", EformPermission.getPermitUrl(request, 0));
		assertEquals(2, ((RoleService) root.getBean("roleService")).rolelist().split("\"id\"").length - 1);
	}

	@Test
	public void logout() throws Exception {
		MockHttpSession session = signIn("zhang", new HashMap<String, Object>(), false);
		mvc.perform(get("/index/logout").session(session))
				.andExpect(redirectedUrl("http://localhost:8080/cas/logout?systemName=eform"));
		assertTrue(session.isInvalid());
	}

	@Test
	public void templateEndpoints() throws Exception {
		Connection conn = Db.connect();
		Db.exec(conn, "delete from wf_form");
		mvc.perform(get("/template/getTemplateByTempId").param("temp_Id", "400").header("auth-tenantId", "t1").header("auth-userId", "p1"))
				.andExpect(content().string("[{\"columnType\":\"VARCHAR\",\"nullAble\":\"true\",\"columnName\":\"guid\"},"
						+ "{\"columnType\":\"VARCHAR\",\"nullAble\":\"true\",\"columnName\":\"processInstanceId\"},"
						+ "{\"columnType\":\"VARCHAR\",\"nullAble\":\"true\",\"columnName\":\"title\"},"
						+ "{\"columnType\":\"INT\",\"nullAble\":\"true\",\"columnName\":\"amount\"},"
						+ "{\"columnType\":\"DATE\",\"nullAble\":\"true\",\"columnName\":\"sendDate\"}]"));
		String fields = mvc.perform(get("/template/getTemplateFieldDefine").param("temp_Id", "400")
				.header("auth-tenantId", "t1").header("auth-userId", "p1")).andReturn().getResponse().getContentAsString();
		assertTrue(fields, fields.contains("{\"formCtrlName\":\"title\",\"readOnlyPermission\":\"true\",\"disChinaName\":\"标题\","
				+ "\"isMustInput\":\"1\",\"writePermission\":\"\",\"columnName\":\"title\"}"));
		assertTrue(fields.contains("\"formCtrlName\":\"amount\",\"readOnlyPermission\":\"\",\"disChinaName\":\"金额\",\"isMustInput\":\"0\",\"writePermission\":\"true\""));

		mvc.perform(get("/template/getData").param("temp_Id", "400").param("processInstanceId", "pi1")
				.header("auth-tenantId", "t1").header("auth-userId", "p1")).andExpect(content().string("{\"action_Type\":\"0\"}"));
		String json = "{\"guid\":\"pi1\",\"processInstanceId\":\"pi1\",\"title\":\"标题\",\"amount\":5,\"sendDate\":\"2026-12-17\"}";
		mvc.perform(post("/template/saveFormData").param("temp_Id", "400").param("processInstanceId", "pi1").param("formJsonData", json)
				.header("auth-tenantId", "t1").header("auth-userId", "p1")).andExpect(content().string("{\"success\":true}"));
		mvc.perform(get("/template/getData").param("temp_Id", "400").param("processInstanceId", "pi1")
				.header("auth-tenantId", "t1").header("auth-userId", "p1")).andExpect(content().string("{\"action_Type\":\"1\"}"));
		mvc.perform(post("/template/saveFormData").param("temp_Id", "400").param("processInstanceId", "pi1")
				.param("formJsonData", "{\"title\":\"改\",\"amount\":7,\"sendDate\":\"2026-12-18 08:30:00\"}")
				.header("auth-tenantId", "t1").header("auth-userId", "p1")).andExpect(content().string("{\"success\":true}"));
		assertEquals("改,7,2026-12-18,pi1", Db.value(conn, "select concat_ws(',',title,amount,sendDate,guid) from wf_form"));
		mvc.perform(post("/template/saveFormData").param("temp_Id", "400").param("processInstanceId", "pi1")
				.param("formJsonData", "{\"amount\":\"x\"}").header("auth-tenantId", "t1").header("auth-userId", "p1"))
				.andExpect(content().string("{\"success\":false,\"msg\":\"保存失败！\"}"));
		mvc.perform(get("/template/getData").param("temp_Id", "400")).andExpect(status().isBadRequest());
		assertEquals("1", Db.value(conn, "select count(*) from wf_form"));
		conn.close();

		Connection c = new EformDataBase().getConnection();
		assertTrue(c.isValid(2));
		c.close();
	}
}
