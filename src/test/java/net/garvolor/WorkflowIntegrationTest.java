/*
 * Starts the web application's root and dispatcher Spring contexts from the WEB-INF files one
 * directory up. The database is seeded with the test's own tenants, units, persons and roles, a
 * form table and template 400. The tests drive the contexts through MockMvc and through the CAS
 * login filter. signIn runs the filter once with a CAS assertion placed in AssertionHolder and
 * returns the session the filter filled. The other tests pass that session to controllers and to
 * EformPermission. The contexts and MockMvc are static, built once for the class; after the class,
 * the root context is closed and the organisation rows are deleted again.
 */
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
	/**
	 * Kept for closing after the class and for fetching beans directly, such as roleService.
	 */
	private static XmlWebApplicationContext root;
	/**
	 * Built on the dispatcher context, so requests reach the controllers declared there.
	 */
	private static MockMvc mvc;
	/** The test's own organisation: tenants wt*, bureaus wu*, persons wp*, roles wr* under the configured folder bpm. */
	private static final String[] OWN_ORG = { "delete from org_tenant where id in ('wt1','wt2')", "delete from org_unit where id in ('wu1','wu2')",
			"delete from org_person where id in ('wp1','wp2','wp3')", "delete from org_role where id in ('wr1','wr2','wr3')",
			"delete from org_role_person where role_id in ('wr1','wr2','wr3')" };

	@BeforeClass
	public static void contexts() throws Exception {
		Connection conn = Db.connect();
		// Deleting the rows first lets the inserts succeed even if an earlier run stopped before
		// its cleanup.
		Db.exec(conn, OWN_ORG);
		// wzhang exists in both tenants, as wp1 and wp3, so sign-in has to choose by tenant. wr2
		// is a folder holding wr3; wp1 holds wr1 and wp2 holds wr3. The compiled permissions name
		// wr1 under 1 on title and under 2 on amount. For wp1 these come back from
		// getTemplateFieldDefine as read-only on title and writable on amount.
		Db.exec(conn, "insert into org_tenant values ('wt1','w租户一'),('wt2','w租户二')",
				"insert into org_unit values ('wu1','办公厅'),('wu2','财务局')",
				"insert into org_person values ('wp1','wt1','wzhang','张三','13800000091','wu1'),('wp2','wt1','wli','李四','13800000092','wu2'),"
						+ "('wp3','wt2','wzhang','张三二','13900000093','wu2')",
				"insert into org_role values ('wr1','bpm','fin','Finance','cn=fin','role'),"
						+ "('wr2','bpm','dept','dept','ou=dept','folder'),('wr3','wr2','clerk','','cn=clerk','role')",
				"insert into org_role_person values ('wr1','wp1'),('wr3','wp2')",
				"drop table if exists wf_form", "drop table if exists wfxform",
				"create table wf_form (guid varchar(32), processInstanceId varchar(32), title varchar(50), amount int, sendDate date,"
						+ " stamp datetime, price double)",
				// differs from wf_form only where that name has "_"
				"create table wfxform (guid varchar(32), title varchar(50))",
				"delete from usertablefield_sys where TableId=400", "delete from usertabledefine_sys where Id=400",
				"insert into usertabledefine_sys (Id,DbTableName,OldTableName,Alias,BusinessName) values (400,'wf_form','wf_form','wf','流程表单')",
				"delete from TemplateDefine_sys where Temp_Id=400", "insert into TemplateDefine_sys (Temp_Id,TempName) values (400,'流程表单')",
				"delete from templatefielddefine_sys where Temp_Id=400",
				"insert into templatefielddefine_sys (Temp_Id,FormCtrlName,FieldAlias,DisChinaName,IsMustInput) values "
						+ "(400,'guid','wf.guid','标识','1'),(400,'processInstanceId','wf.processInstanceId','流程实例','1'),"
						+ "(400,'title','wf.title','标题','1'),(400,'amount','wf.amount','金额','0'),(400,'sendDate','wf.sendDate','日期','0'),"
						+ "(400,'stamp','wf.stamp','时间','0'),(400,'price','wf.price','价格','0')",
				"delete from templatecompile_sys where Temp_Id=400",
				"insert into templatecompile_sys values (400, 'title 1{R[wr1]}2{R[wr3]}\r\namount 2{R[wr1]}')");
		conn.close();
		// Cleared after the rows change so table and template 400 are read fresh by the contexts
		// built next.
		ObjectCache.clear();
		// The context's base is the parent directory, so /WEB-INF/ paths resolve to the web
		// application's files relative to where the tests run.
		MockServletContext app = new MockServletContext("file:" + new File("..").getCanonicalPath());
		root = new XmlWebApplicationContext();
		root.setServletContext(app);
		root.setConfigLocation("/WEB-INF/applicationContext.xml");
		// The root context must be refreshed before the dispatcher that names it as parent is
		// built, so dispatcher beans can reach root beans.
		root.refresh();
		XmlWebApplicationContext dispatcher = new XmlWebApplicationContext();
		dispatcher.setParent(root);
		dispatcher.setServletContext(app);
		dispatcher.setConfigLocation("/WEB-INF/dispatcher-servlet.xml");
		dispatcher.refresh();
		mvc = MockMvcBuilders.webAppContextSetup(dispatcher).build();
	}

	@AfterClass
	public static void close() throws Exception {
		// Closing the root context releases its beans before the organisation rows are deleted.
		root.close();
		Connection conn = Db.connect();
		Db.exec(conn, OWN_ORG);
		conn.close();
	}

	/**
	 * Runs the CAS login filter for one user name and the given assertion attributes, and returns
	 * the session it filled.
	 */
	private static MockHttpSession signIn(String name, Map<String, Object> attributes, boolean multitenant) throws Exception {
		Properties props = (Properties) ContextUtil.getBean("commonProps");
		// The flag is set only around init and set back to false right after. The shared
		// commonProps bean therefore holds false for everything else in the class.
		props.setProperty("isMultitenant", String.valueOf(multitenant));
		CheckUserLoginFilterEform filter = new CheckUserLoginFilterEform();
		filter.init(new MockFilterConfig());
		props.setProperty("isMultitenant", "false");
		MockHttpServletRequest request = new MockHttpServletRequest();
		// The filter reads the user from the CAS assertion held for this thread. Clearing it in
		// finally keeps a failing filter from leaving the assertion behind for the next call.
		AssertionHolder.setAssertion(new AssertionImpl(new AttributePrincipalImpl(name, attributes)));
		try {
			filter.doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
		} finally {
			AssertionHolder.clear();
		}
		// A mock request creates a MockHttpSession when asked, so the cast holds.
		return (MockHttpSession) request.getSession();
	}

	@Test
	public void signInFilter() throws Exception {
		// Without multitenancy the name resolves to wp1. The Operator carries the person's unit as
		// organisation name and user type -1. The tenant id is stored for the current thread.
		MockHttpSession session = signIn("wzhang", new HashMap<String, Object>(), false);
		assertEquals("wzhang", session.getAttribute("loginName"));
		assertEquals("wp1", ((Person) session.getAttribute("loginPerson")).getID());
		Operator op = (Operator) session.getAttribute("user_Info");
		assertEquals("wp1", op.getUserId());
		assertEquals("办公厅", op.getOrgName());
		assertEquals(-1, op.getUserType());
		assertEquals("wt1", ThreadLocalHolder.getTenantId());

		// With multitenancy the tenantName attribute picks wt2's wzhang, wp3, over wp1.
		Map<String, Object> attrs = new HashMap<String, Object>();
		attrs.put("tenantName", "w租户二");
		assertEquals("wp3", ((Person) signIn("wzhang", attrs, true).getAttribute("loginPerson")).getID());
		attrs.put("tenantName", "w租户一");
		// With mobileLogin the name is matched against mobile numbers, here finding wp2 in wt1.
		attrs.put("mobileLogin", "true");
		session = signIn("13800000092", attrs, true);
		assertEquals("wp2", ((Person) session.getAttribute("loginPerson")).getID());
		assertEquals("财务局", ((Operator) session.getAttribute("user_Info")).getOrgName());
		// An unknown name leaves no loginName, and the tenant id set by the earlier sign-ins is
		// gone from the thread.
		assertNull(signIn("nobody", new HashMap<String, Object>(), false).getAttribute("loginName"));
		assertNull(ThreadLocalHolder.getTenantId());
		// the sample organisation that db/setup.sh loads (stubs/org-schema.sql)
		assertEquals("zhang", ((Person) signIn("zhang", new HashMap<String, Object>(), false).getAttribute("loginPerson")).getID());
	}

	@Test
	public void rolesAndPermissions() throws Exception {
		MockHttpSession session = signIn("wzhang", new HashMap<String, Object>(), false);
		// rolelist shows a role as name(code) when both are set, and marks the folder wr2, which
		// holds wr3, as a parent.
		String roles = mvc.perform(get("/authority/rolelist").session(session)).andReturn().getResponse().getContentAsString();
		assertTrue(roles, roles.contains(
				"{\"id\":\"wr1\",\"name\":\"Finance(fin)\",\"dn\":\"cn=fin\",\"type\":\"role\",\"parentID\":\"bpm\",\"isParent\":false},"
						+ "{\"id\":\"wr2\",\"name\":\"dept\",\"dn\":\"ou=dept\",\"type\":\"folder\",\"parentID\":\"bpm\",\"isParent\":true}"));
		// roleTree lists the direct children of one node. Since wr3's name is empty, only its code
		// is shown.
		mvc.perform(get("/authority/roleTree").param("roleNodeID", "wr2")).andExpect(content().string(
				"[{\"id\":\"wr3\",\"name\":\"clerk\",\"dn\":\"cn=clerk\",\"type\":\"role\",\"parentID\":\"wr2\",\"isParent\":false}]"));
		// True when the signed-in person holds any role in the comma list, so the unknown wr9 does
		// not matter.
		mvc.perform(get("/authority/judgeAuthority").param("rolelist", "wr1,wr9").session(session)).andExpect(content().string("true"));
		// wr3 belongs to wp2, not to the signed-in wp1.
		mvc.perform(get("/authority/judgeAuthority").param("rolelist", "wr3").session(session)).andExpect(content().string("false"));
		// Ids are compared whole, so wr10 and xwr1 do not match wr1.
		mvc.perform(get("/authority/judgeAuthority").param("rolelist", "wr10,xwr1").session(session)).andExpect(content().string("false"));
		mvc.perform(get("/authority/roleshow")).andExpect(forwardedUrl("/WEB-INF/views/role/index.jsp"));

		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setSession(session);
		EformPermission permission = EformPermission.getInstance();
		// Reads the same session, so the R checks agree with judgeAuthority. An empty id list
		// gives false.
		assertTrue(permission.isBelongToObjects(new PermissionContext(request), 'R', "wr1"));
		assertFalse(permission.isBelongToObjects(new PermissionContext(request), 'R', "wr3"));
		assertFalse(permission.isBelongToObjects(new PermissionContext(request), 'R', ""));
		request.setContextPath("/app");
		// The result is a JavaScript string expression that includes the context path. For 2 it
		// appends a method parameter taken from a script variable named type; for 0 it is the bare
		// URL.
		assertEquals("\"/app/authority/roleshow?method=\" + type", EformPermission.getPermitUrl(request, 2));
		assertEquals("\"/app/authority/roleshow\"", EformPermission.getPermitUrl(request, 0));
		// The bean called directly gives the same JSON as the controller route.
		assertTrue(((RoleService) root.getBean("roleService")).rolelist().contains("\"id\":\"wr2\""));
	}

	@Test
	public void logout() throws Exception {
		MockHttpSession session = signIn("wzhang", new HashMap<String, Object>(), false);
		// Logout redirects to the CAS logout URL with a system name and invalidates the session
		// passed in.
		mvc.perform(get("/index/logout").session(session))
				.andExpect(redirectedUrl("http://localhost:8080/cas/logout?systemName=eform"));
		assertTrue(session.isInvalid());
	}

	/**
	 * Reads the database server's count of connected threads. It counts every client's
	 * connections, not just this test's, so the final check assumes nothing else connects
	 * meanwhile.
	 */
	private static int openConnections(Connection conn) throws Exception {
		return Integer.parseInt(Db.value(conn, "select variable_value from information_schema.global_status where variable_name='THREADS_CONNECTED'"));
	}

	@Test
	public void templateEndpoints() throws Exception {
		Connection conn = Db.connect();
		Db.exec(conn, "delete from wf_form");
		// Taken before any request, so the end of the test can check that each endpoint gave its
		// connections back.
		int connections = openConnections(conn);
		// Lists the wf_form columns mapped by template 400 with their SQL types, in table order,
		// all nullable. Tenant and user come from the auth headers.
		mvc.perform(get("/template/getTemplateByTempId").param("temp_Id", "400").header("auth-tenantId", "wt1").header("auth-userId", "wp1"))
				.andExpect(content().string("[{\"columnType\":\"VARCHAR\",\"nullAble\":\"true\",\"columnName\":\"guid\"},"
						+ "{\"columnType\":\"VARCHAR\",\"nullAble\":\"true\",\"columnName\":\"processInstanceId\"},"
						+ "{\"columnType\":\"VARCHAR\",\"nullAble\":\"true\",\"columnName\":\"title\"},"
						+ "{\"columnType\":\"INT\",\"nullAble\":\"true\",\"columnName\":\"amount\"},"
						+ "{\"columnType\":\"DATE\",\"nullAble\":\"true\",\"columnName\":\"sendDate\"},"
						+ "{\"columnType\":\"DATETIME\",\"nullAble\":\"true\",\"columnName\":\"stamp\"},"
						+ "{\"columnType\":\"DOUBLE\",\"nullAble\":\"true\",\"columnName\":\"price\"}]"));
		String fields = mvc.perform(get("/template/getTemplateFieldDefine").param("temp_Id", "400")
				.header("auth-tenantId", "wt1").header("auth-userId", "wp1")).andReturn().getResponse().getContentAsString();
		assertTrue(fields, fields.contains("{\"formCtrlName\":\"title\",\"readOnlyPermission\":\"true\",\"disChinaName\":\"标题\","
				+ "\"isMustInput\":\"1\",\"writePermission\":\"\",\"columnName\":\"title\"}"));
		assertTrue(fields.contains("\"formCtrlName\":\"amount\",\"readOnlyPermission\":\"\",\"disChinaName\":\"金额\",\"isMustInput\":\"0\",\"writePermission\":\"true\""));

		// With no row for pi1, getData returns only action_Type 0. After the first save it returns
		// 1, so the value tells a new form from an existing one.
		mvc.perform(get("/template/getData").param("temp_Id", "400").param("processInstanceId", "pi1")
				.header("auth-tenantId", "wt1").header("auth-userId", "wp1")).andExpect(content().string("{\"action_Type\":\"0\"}"));
		String json = "{\"guid\":\"pi1\",\"processInstanceId\":\"pi1\",\"title\":\"标题\",\"amount\":5,\"sendDate\":\"2026-12-17\"}";
		mvc.perform(post("/template/saveFormData").param("temp_Id", "400").param("processInstanceId", "pi1").param("formJsonData", json)
				.header("auth-tenantId", "wt1").header("auth-userId", "wp1")).andExpect(content().string("{\"success\":true}"));
		mvc.perform(get("/template/getData").param("temp_Id", "400").param("processInstanceId", "pi1")
				.header("auth-tenantId", "wt1").header("auth-userId", "wp1")).andExpect(content().string("{\"action_Type\":\"1\"}"));
		// The second save updates the row found by processInstanceId, and guid keeps its value
		// because it is not sent. A date-time string for the DATE column is cut to its date part,
		// while stamp and price are stored as given.
		mvc.perform(post("/template/saveFormData").param("temp_Id", "400").param("processInstanceId", "pi1")
				.param("formJsonData", "{\"title\":\"改\",\"amount\":7,\"sendDate\":\"2026-12-18 08:30:00\",\"stamp\":\"2026-12-01 09:15:30\",\"price\":12.5}")
				.header("auth-tenantId", "wt1").header("auth-userId", "wp1")).andExpect(content().string("{\"success\":true}"));
		assertEquals("改,7,2026-12-18,pi1,2026-12-01 09:15:30,12.5", Db.value(conn, "select concat_ws(',',title,amount,sendDate,guid,stamp,price) from wf_form"));
		// A non-numeric value for the INT column makes the save answer success false with a
		// message, not an error status.
		mvc.perform(post("/template/saveFormData").param("temp_Id", "400").param("processInstanceId", "pi1")
				.param("formJsonData", "{\"amount\":\"x\"}").header("auth-tenantId", "wt1").header("auth-userId", "wp1"))
				.andExpect(content().string("{\"success\":false,\"msg\":\"保存失败！\"}"));
		// getData without processInstanceId or auth headers is rejected with 400.
		mvc.perform(get("/template/getData").param("temp_Id", "400")).andExpect(status().isBadRequest());
		// Only the pi1 row exists, so neither failing call inserted a row.
		assertEquals("1", Db.value(conn, "select count(*) from wf_form"));
		// a first save whose data has no processInstanceId still records it, so the next one updates
		for (int i = 0; i < 2; i++)
			mvc.perform(post("/template/saveFormData").param("temp_Id", "400").param("processInstanceId", "pi2").param("formJsonData", "{\"title\":\"新\"}")
					.header("auth-tenantId", "wt1").header("auth-userId", "wp1")).andExpect(content().string("{\"success\":true}"));
		// Both saves succeeded, yet only one pi2 row exists.
		assertEquals("1", Db.value(conn, "select count(*) from wf_form where processInstanceId='pi2'"));
		// two rows of one process instance: the save fails
		Db.exec(conn, "insert into wf_form (guid,processInstanceId) values ('pi2b','pi2')");
		mvc.perform(post("/template/saveFormData").param("temp_Id", "400").param("processInstanceId", "pi2").param("formJsonData", "{\"title\":\"又\"}")
				.header("auth-tenantId", "wt1").header("auth-userId", "wp1")).andExpect(content().string("{\"success\":false,\"msg\":\"保存失败！\"}"));
		// Removes both pi2 rows so the table is left with just pi1.
		Db.exec(conn, "delete from wf_form where processInstanceId='pi2'");
		// each call closes the connections it takes
		for (int i = 0; i < 50 && openConnections(conn) > connections; i++) Thread.sleep(100);
		assertEquals(connections, openConnections(conn));
		conn.close();

		// EformDataBase opens a connection of its own outside the MVC calls. isValid waits at most
		// two seconds for the answer.
		Connection c = new EformDataBase().getConnection();
		assertTrue(c.isValid(2));
		c.close();
	}
}
