/*
 * Drives the template engine end to end against a database. A class-level setup seeds the user,
 * table, template, field, component, resource and HTML-unit rows for templates 300 to 305. Each
 * test then either renders a template with showTemplate through show, or posts to it with
 * processTemplate through submit. It checks the resulting HTML, redirect, forward, request
 * attributes, session or table rows. Both helpers use the one servlet context field. The object
 * cache is cleared after seeding so the engine reads the fresh rows.
 */
package net.gartania.engine.control;

import static org.junit.Assert.*;

import java.sql.Connection;

import net.belsanor.KeywordFilterAction;
import net.gartania.engine.TemplateEngine;
import net.gartania.engine.cache.ObjectCache;
import net.sylaria.Db;
import net.sylaria.common.Operator;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

/** Templates 300-309 shown and submitted through the engine's pages. */
public class TemplatePagesTest {
	/**
	 * Prefix for the Attr string of the ItemList components; its trailing space separates it from
	 * the next attribute. The error components leave it out (e1) or replace it (e2, e5) to provoke
	 * the factory messages that menus checks.
	 */
	private static final String FACTORY = "factoryClass=\"net.gartania.engine.common.ResourceItemNodeFactory\" ";
	/**
	 * Shared by every show and submit call of one instance. JUnit 4 builds a new instance per
	 * test, so the context is not carried from one test to the next.
	 */
	private final MockServletContext app = new MockServletContext();

	@BeforeClass
	public static void templates() throws Exception {
		Connection conn = Db.connect();
		// Each drop or delete comes before the matching create or insert, so the setup can run
		// again on a database seeded by an earlier run. Deletes clear the whole range 300 to 309,
		// though inserts fill only 300 to 305.
		Db.exec(conn, "drop table if exists app_user", "create table app_user (loginid varchar(20), pwd varchar(20), cnname varchar(20), dept varchar(20))",
				"insert into app_user values ('zhang','123','张三','办公室')",
				"delete from TemplateDefine_sys where Temp_Id between 300 and 309",
				"delete from templatecomponent_sys where Temp_Id between 300 and 309",
				"delete from templatefielddefine_sys where Temp_Id between 300 and 309",
				"delete from usertablefield_sys where TableId=300", "delete from usertabledefine_sys where Id=300",
				"drop table if exists sb_approveInstance", "create table sb_approveInstance (Guid varchar(32) primary key, Title varchar(50))",
				"insert into usertabledefine_sys (Id,DbTableName,OldTableName,Alias,BusinessName) values (300,'sb_approveInstance','sb_approveInstance','ap','审批')",
				"insert into usertablefield_sys (Id,FieldName,TableId,FieldType,IsSystemField,AddRule,DisplayOrder,State) values "
						+ "(3001,'Guid',300,'VARCHAR(32)','1','guid',1,1),(3002,'Title',300,'VARCHAR(50)','0','',2,1)",
				"insert into TemplateDefine_sys (Temp_Id,TempName,ActionClass,ShowActionClass) values (300,'登录',null,null),"
						+ "(301,'菜单',null,null),(302,'表单','net.belsanor.TestSubmitForm','net.belsanor.TestShowAction'),"
						+ "(303,'审批','net.belsanor.NewApproveAction',null),(304,'过滤','net.belsanor.KeywordFilterAction',null),(305,'错误',null,null)",
				"insert into templatefielddefine_sys (Temp_Id,FormCtrlName,FieldAlias,DisChinaName) values "
						+ "(302,'guid','ap.Guid','标识'),(302,'title','ap.Title','标题'),(303,'title','ap.Title','标题'),(304,'title','ap.Title','标题')",
				"insert into templatecomponent_sys (Temp_Id,ComponentId,ClassName,HtmlElement,Attr,DisplayOrder) values "
						+ "(300,'login','net.gartania.engine.control.LoginComponent','login','tableName=app_user loginId=loginid password=pwd userCnName=cnname deptName=dept success=\"/Default.view\"',1),"
						+ "(301,'m0','net.gartania.engine.control.ItemList','m0','" + FACTORY + "nodId=0 listStyle=0 level=1 openWin=_blank dropMenu=\"8,#123456,#abcdef\"',1),"
						+ "(301,'m1','net.gartania.engine.control.ItemList','m1','" + FACTORY + "nodId=9101 listStyle=1',2),"
						+ "(301,'m2','net.gartania.engine.control.ItemList','m2','" + FACTORY + "nodId=9101 listStyle=2 unitId=9101',3),"
						+ "(301,'m3','net.gartania.engine.control.ItemList','m3','" + FACTORY + "nodId=9103 listStyle=3 unitId=9101',4),"
						+ "(304,'editor','net.gartania.engine.control.WebEditComponent','body',null,1),"
						+ "(305,'e1','net.gartania.engine.control.ItemList','e1','listStyle=0',1),"
						+ "(305,'e2','net.gartania.engine.control.ItemList','e2','factoryClass=\"a b\"',2),"
						+ "(305,'e3','net.gartania.engine.control.ItemList','e3','" + FACTORY + "listStyle=2 unitId=9109',3),"
						+ "(305,'e4','net.gartania.engine.control.ItemList','e4','" + FACTORY + "listStyle=2 unitId=9102',4),"
						+ "(305,'e5','net.gartania.engine.control.ItemList','e5','factoryClass=no.such.Factory',5)",
				"delete from ResourceDefine where Id between 9101 and 9104", "insert into ResourceDefine (Id,ParentId,Name,Url,Hierarchy) values "
						+ "(9101,0,'办公','/a','X01'),(9102,9101,'收文','/b','X01001'),(9103,9101,'发文','/c','X01002'),(9104,0,'系统','/d','X02')",
				"delete from htmlunit_sys where UnitId in (9101,9102)",
				"insert into htmlunit_sys values (9101,'链接',1,'<a href=\"${url}\">${name}</a>|'),(9102,'草稿',0,'x')");
		conn.close();
		// Cleared after the rows change so the engine cannot serve template or table definitions
		// it may have loaded before the new rows existed.
		ObjectCache.clear();
	}

	/**
	 * Renders one template as a GET to the template page, chosen only by the temp_Id parameter,
	 * and returns the body the engine wrote. Any exception from the engine fails the calling test.
	 */
	private String show(int tempId) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/engine/template.jsp");
		request.setParameter("temp_Id", String.valueOf(tempId));
		MockHttpServletResponse response = new MockHttpServletResponse();
		TemplateEngine.getInstance().showTemplate(app, request, response);
		return response.getContentAsString();
	}

	/** A response that, as a container's, is committed by a forward. */
	private static MockHttpServletResponse response() {
		// Recording the URL and then marking the response committed makes a forward look finished,
		// as it would in a container. loginForm uses this for the submits it expects to end in a
		// redirect or forward.
		return new MockHttpServletResponse() {
			@Override
			public void setForwardedUrl(String url) {
				super.setForwardedUrl(url);
				setCommitted(true);
			}
		};
	}

	/**
	 * Posts to the procedure page with temp_Id plus the name/value pairs in params, read two at a
	 * time. It returns the request so tests can read the attributes and session the engine set. An
	 * odd number of params throws ArrayIndexOutOfBoundsException on the last pair.
	 */
	private MockHttpServletRequest submit(int tempId, MockHttpServletResponse response, String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/engine/procedure.jsp");
		request.setParameter("temp_Id", String.valueOf(tempId));
		for (int i = 0; i < params.length; i += 2) request.setParameter(params[i], params[i + 1]);
		TemplateEngine.getInstance().processTemplate(app, request, response);
		return request;
	}

	@Test
	public void loginForm() throws Exception {
		assertTrue(show(300).contains("<form method=\"post\" action=\"/engine/procedure.jsp\" onsubmit=\"return validLogin(this)\">"));
		String url = "/engine/template.jsp?temp_Id=300";
		MockHttpServletResponse response = response();
		// Matches the seeded app_user row. The component redirects to its success attribute and
		// stores an Operator under user_Info, filled from the loginid, cnname and dept columns
		// named in its Attr string.
		MockHttpServletRequest request = submit(300, response, "userName", "zhang", "password", "123", "url", url);
		assertEquals("/Default.view", response.getRedirectedUrl());
		Operator op = (Operator) request.getSession().getAttribute("user_Info");
		assertEquals("zhang", op.getUserId());
		assertEquals("张三", op.getUserName());
		assertEquals("办公室", op.getOrgName());

		// A fresh response for each submit keeps the previous redirect or forward from being read
		// again.
		response = response();
		// A wrong password forwards back to the posted url with a message and leaves no user in
		// the session.
		request = submit(300, response, "userName", "zhang", "password", "bad", "url", url);
		assertEquals(url, response.getForwardedUrl());
		assertEquals("密码错误", request.getAttribute("message"));
		assertNull(request.getSession().getAttribute("user_Info"));
		response = response();
		// An unknown login name, with no password posted, gets its own message.
		assertEquals("当前用户不存在", submit(300, response, "userName", "li", "url", url).getAttribute("message"));
		// A plain mock response here: a url that climbs into WEB-INF with .. is refused with
		// status 400 instead of being forwarded to.
		response = new MockHttpServletResponse();
		submit(300, response, "userName", "li", "url", "/a/../WEB-INF/web.xml");
		assertEquals(400, response.getStatus());
	}

	@Test
	public void menus() throws Exception {
		// Template 301 lays four ItemList components over the seeded tree. In that tree 9101 has
		// children 9102 and 9103, and 9104 is a second root.
		String page = show(301);
		// m0 (listStyle 0, level 1) builds a drop menu from its dropMenu attribute. The second and
		// third values show up as the submenu background colour and as the colour passed to
		// ShowMenu.
		assertTrue(page.contains("var subMenuBgColor=\"#123456\";"));
		assertTrue(page.contains("<a href=\"/a\" onMouseOver=\"ShowMenu(m_m0_1,100,'#abcdef')\" target='_blank'>办公</a>"));
		assertTrue(page.contains("var m_m0_1=\"<span style='font-size:9pt;line-height:14pt;'>&nbsp;<a href='/b' target='_blank'>收文</a>"));
		assertTrue(page.contains("<a href=\"/d\" target='_blank'>系统</a>"));
		// m1 (listStyle 1 on 9101) yields a JavaScript array of index, parent index, name, url and
		// an empty value. 9101 is index 0 with parent -1, and its children point back to 0.
		assertTrue(page.contains("var arr = [[0,-1,\"办公\",\"/a\",\"\"],[1,0,\"收文\",\"/b\",\"\"],[2,0,\"发文\",\"/c\",\"\"]];"));
		// m2 and m3 both fill HTML unit 9101's url and name template once per node. m2 gives the
		// children of 9101, and m3 on 9103 gives 9101 then 9103, so their output appears back to
		// back.
		assertTrue(page.contains("<a href=\"/b\">收文</a>|<a href=\"/c\">发文</a>|<a href=\"/a\">办公</a>|<a href=\"/c\">发文</a>|"));

		// Template 305 holds one misconfigured list per case, and each writes its own error text
		// into the page. The cases are no factory, a factory name with a space, missing unit 9109,
		// unit 9102 whose state column is 0, and a class that cannot be loaded.
		page = show(305);
		assertTrue(page.contains("没有设置节点工厂类"));
		assertTrue(page.contains("节点工厂类[a b]格式非法"));
		assertTrue(page.contains("指定栏目列表HTML单元不存在"));
		assertTrue(page.contains("栏目列表HTML单元[草稿]未编译"));
		assertTrue(page.contains("节点工厂类[no.such.Factory]初始化失败"));
	}

	@Test
	public void templateActions() throws Exception {
		Connection conn = Db.connect();
		// Empties the approval table so the row counts below start from zero.
		Db.exec(conn, "delete from sb_approveInstance");
		// Template 302's show action writes its own markup into the page. The title input is empty
		// because no row is loaded.
		String page = show(302);
		assertTrue(page.contains("<div id=\"xxx\">ffffffffffffffffff</div>"));
		assertTrue(page.contains("<input name=\"title\" value=\"\">"));

		MockHttpServletResponse response = new MockHttpServletResponse();
		// With action_Type 0 the form's submit action forwards to the message page and sets a
		// javascript attribute. It also inserts a row, as the count of 2 after the next submit
		// shows.
		MockHttpServletRequest request = submit(302, response, "title", "一", "action_Type", "0");
		assertEquals("/message.jsp", response.getForwardedUrl());
		assertEquals("前端的javascrit代码", request.getAttribute("javascript"));
		// The approval action inserts a row whose Guid comes from the guid add rule of field 3001.
		// It hands that Guid back inside a script call.
		request = submit(303, new MockHttpServletResponse(), "title", "二");
		String guid = Db.value(conn, "select Guid from sb_approveInstance where Title='二'");
		assertEquals("parent.setUpdateMode('" + guid + "')", request.getAttribute("javascript"));
		assertEquals("2", Db.value(conn, "select count(*) from sb_approveInstance"));

		// Keywords are static state of KeywordFilterAction. They are cleared in finally so they
		// cannot leak into the later submit or other tests.
		KeywordFilterAction.addKeyword("机密");
		KeywordFilterAction.addKeyword("绝密");
		try {
			// Both the title and the editor body, posted as txt_body, are scanned. The message
			// names each keyword found, each preceded by a space, and no row is written.
			request = submit(304, new MockHttpServletResponse(), "title", "机密文件", "txt_body", "绝密内容");
			String message = (String) request.getAttribute("message");
			assertTrue(message, message.startsWith("输入内容中包含关键字["));
			assertTrue(message.contains(" 机密") && message.contains(" 绝密"));
			assertEquals("2", Db.value(conn, "select count(*) from sb_approveInstance"));
		} finally {
			KeywordFilterAction.clear();
		}
		// With the keywords cleared the same title passes the filter, and the count rises from 2
		// to 3.
		submit(304, new MockHttpServletResponse(), "title", "机密文件");
		assertEquals("3", Db.value(conn, "select count(*) from sb_approveInstance"));
		conn.close();
	}
}
