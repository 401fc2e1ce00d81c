/*
 * Exercises the address book's contacts, groups and department lookups by calling
 * AddressBookAction's static entry points with Spring mock requests, the way its JSP pages would.
 * Every request shares one mock session carrying an Operator for user abt_zhang, so the action
 * files all rows under that user, and setUp first deletes whatever that user left behind. One test
 * serves the real search page through an embedded Jetty with Jasper, and another drives
 * AddressBookManager directly against organization and SystemUser rows it inserts itself. The
 * expected counts follow from pages of 15 records.
 */
package net.pelraro.addressbook;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import net.pelraro.addressbook.action.AddressBookAction;
import net.pelraro.addressbook.eo.Linkman;
import net.pelraro.addressbook.eo.UserGroup;
import net.pelraro.addressbook.manager.AddressBookManager;
import net.sylaria.Db;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/** The address book through AddressBookAction, as its pages call it. */
public class AddressBookTest {
	/**
	 * Gives Jasper a scratch folder for the pages it compiles in the Jetty test; JUnit removes it
	 * after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Shared by every request built below and by the Jetty filter, so all calls act as the same
	 * signed-in user.
	 */
	private MockHttpSession session;

	@Before
	public void setUp() throws Exception {
		// Member rows go first because their subquery finds the user's groups, which the last
		// statement deletes; deleting groups first would leave those members unmatched.
		Connection conn = Db.connect();
		// the test's own rows: the address book of the user abt_zhang
		Db.exec(conn, "delete from AddressGroupMember where GroupGuid in (select Guid from AddressGroup where UserId='abt_zhang')",
				"delete from AddressLinkman where UserId='abt_zhang'", "delete from AddressGroup where UserId='abt_zhang'");
		conn.close();
		session = new MockHttpSession();
		Operator op = new Operator();
		op.setUserId("abt_zhang");
		// The action reads the current user from this attribute; the errors test shows a request
		// without it gets the timeout message.
		session.setAttribute("user_Info", op);
	}

	/**
	 * Takes name/value pairs in turn, so an odd count throws ArrayIndexOutOfBoundsException; a
	 * repeated name adds a second value, which is how several guids are sent in one call.
	 */
	private MockHttpServletRequest request(String... params) {
		MockHttpServletRequest r = new MockHttpServletRequest("POST", "/addressbook/action.jsp");
		r.setSession(session);
		for (int i = 0; i < params.length; i += 2) r.addParameter(params[i], params[i + 1]);
		return r;
	}

	/**
	 * Returns the request, not the response, because doAction reports its outcome as request
	 * attributes such as message and javascript.
	 */
	private MockHttpServletRequest act(String... params) {
		MockHttpServletRequest r = request(params);
		AddressBookAction.doAction(r, new MockHttpServletResponse());
		return r;
	}

	/**
	 * Fetches one page of contacts whose name matches; page 2 of the 16 张 contacts holds only the
	 * sixteenth.
	 */
	private Linkman[] search(String name, int page) {
		return (Linkman[]) AddressBookAction.searchLinkman(request("name", name, "pageNumber", String.valueOf(page)),
				new MockHttpServletResponse()).getListObject();
	}

	@Test
	public void contacts() throws Exception {
		for (int i = 0; i < 16; i++) assertEquals("成功添加联系人", act("actionType", "1", "name", "张" + (char) ('a' + i), "email", "").getAttribute("message"));
		act("actionType", "1", "name", "李四");
		// Without pageNumber the first page comes back: 16 records in total, 15 listed.
		PageObjectBean pob = AddressBookAction.searchLinkman(request("name", "张"), new MockHttpServletResponse());
		assertEquals(16, pob.getTotalRecordCount());
		assertEquals(15, ((Linkman[]) pob.getListObject()).length);
		assertEquals(1, search("张", 2).length);
		Linkman li = search("李", 1)[0];
		MockHttpServletResponse response = new MockHttpServletResponse();
		assertEquals("李四", AddressBookAction.showLinkman(request("guid", li.getGuid()), response).getName());
		// The rename means the old name 李四 no longer finds the contact, so the next search uses
		// 李五.
		assertEquals("成功修改联系人", act("actionType", "2", "guid", li.getGuid(), "name", "李五", "mobile", "139").getAttribute("message"));
		assertEquals("139", search("李五", 1)[0].getMobile());
		Linkman[] first = search("张", 1);
		// Two guid values delete both contacts in one call: 16 − 2 leaves 14, which now fits on
		// the first page.
		assertEquals("成功删除联系人", act("actionType", "3", "guid", first[0].getGuid(), "guid", first[1].getGuid()).getAttribute("message"));
		assertEquals(14, search("张", 1).length);
	}

	@Test
	public void groupsAndMembers() throws Exception {
		act("actionType", "11", "groupName", "朋友", "description", "");
		// The double quote checks escaping in the generated JavaScript array; after adding a group
		// the action asks the frame named left to reload.
		MockHttpServletRequest r = act("actionType", "11", "groupName", "同\"事");
		assertEquals("parent.frames(\"left\").location = \"addressbookleft.jsp\"", r.getAttribute("javascript"));
		String js = AddressBookAction.getGroupJsArray(request(), new MockHttpServletResponse());
		// The expected order lists the later group 同"事 first, with its quote escaped as \"; each
		// guid must be word characters only.
		assertTrue(js, js.matches("var groups = \\[\\[\"\\w+\",\"同\\\\\"事\"\\],\\[\"\\w+\",\"朋友\"\\]\\];"));
		// The first guid starts three characters after [[" and ends at the first ",".
		String gid = js.substring(js.indexOf("[[\"") + 3, js.indexOf("\",\""));
		UserGroup g = AddressBookAction.getUserGroup(request("guid", gid), new MockHttpServletResponse());
		assertEquals("同\"事", g.getGroupName());
		assertEquals("成功修改用户组", act("actionType", "12", "guid", gid, "groupName", "同事").getAttribute("message"));

		// Seventeen contacts fill two search pages, so both pages are read to collect every guid
		// into one comma-separated list, trailing comma included.
		for (int i = 0; i < 17; i++) act("actionType", "1", "name", "成员" + (char) ('a' + i));
		StringBuffer guids = new StringBuffer();
		for (Linkman l : search("成员", 1)) guids.append(l.getGuid()).append(",");
		for (Linkman l : search("成员", 2)) guids.append(l.getGuid()).append(",");
		r = act("actionType", "14", "id", gid, "guids", guids.toString());
		assertEquals("location = \"listgroupmembers.jsp?id=" + gid + "\"", r.getAttribute("javascript"));
		PageObjectBean members = AddressBookAction.getGroupLinkman(request("id", gid), new MockHttpServletResponse());
		assertEquals(17, members.getTotalRecordCount());
		assertEquals(15, ((Linkman[]) members.getListObject()).length);
		Linkman[] page = (Linkman[]) members.getListObject();
		r = act("actionType", "15", "id", gid);
		// With no guid the removal does nothing and sets no javascript redirect.
		assertNull(r.getAttribute("javascript"));
		act("actionType", "15", "id", gid, "guid", page[0].getGuid(), "guid", page[1].getGuid());
		// Removing two of the 17 members leaves 15.
		assertEquals(15, AddressBookAction.getGroupLinkman(request("id", gid), new MockHttpServletResponse()).getTotalRecordCount());
		assertEquals("成功删除用户组", act("actionType", "13", "guid", gid).getAttribute("message"));
		assertEquals(0, AddressBookAction.getGroupLinkman(request("id", gid), new MockHttpServletResponse()).getTotalRecordCount());
	}

	@Test
	public void errors() throws Exception {
		// A bare request has no session holding user_Info, so the action stops before it reads
		// actionType.
		MockHttpServletRequest r = new MockHttpServletRequest();
		r.addParameter("actionType", "1");
		AddressBookAction.doAction(r, new MockHttpServletResponse());
		assertEquals("系统可能超时，请重新登录访问", r.getAttribute("message"));
		// A missing or non-numeric actionType gives the same parameter error.
		assertEquals("Action参数传递失败", act("name", "x").getAttribute("message"));
		assertEquals("Action参数传递失败", act("actionType", "one").getAttribute("message"));
		MockHttpServletResponse response = new MockHttpServletResponse();
		assertNull(AddressBookAction.showLinkman(request("guid", "none"), response));
		r = request("guid", "none");
		AddressBookAction.getUserGroup(r, new MockHttpServletResponse());
		assertEquals("当前用户组不存在", r.getAttribute("message"));
		assertEquals("修改联系人失败<br>当前联系人不存在", act("actionType", "2", "guid", "none", "name", "x").getAttribute("message"));
		assertEquals("添加用户组成员失败<br>当前用户组不存在", act("actionType", "14", "id", "none", "guids", "a").getAttribute("message"));
	}

	/** serachlinkman.jsp as Jetty serves it, to a session signed in as the test's user. */
	@Test
	public void searchPageLinksTheNextPageOfTheSameSearch() throws Exception {
		for (int i = 0; i < 16; i++) act("actionType", "1", "name", "张" + (char) ('a' + i));
		act("actionType", "1", "name", "李四");
		// Port 0 lets the system pick a free port; the real one is read back from the connector
		// below.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler web = new ServletContextHandler(ServletContextHandler.SESSIONS);
		// Pages are looked up from the parent of the working directory, so the URL path
		// addressbook/ maps to a folder there.
		web.setResourceBase(new File("..").getCanonicalPath());
		web.setAttribute("javax.servlet.context.tempdir", tmp.newFolder());
		web.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		web.setAttribute("org.eclipse.jetty.tlds", Collections.emptyList()); // the pages use no tag libraries
		// A context class loader whose parent is the test's loader, so the compiled pages can
		// reach the application classes.
		web.setClassLoader(new URLClassLoader(new URL[0], getClass().getClassLoader()));
		web.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
		web.addServlet(JettyJspServlet.class, "*.jsp");
		// Copies the mock session's user into the real session of each incoming request, so the
		// page finds a signed-in user on every call.
		web.addFilter(new FilterHolder(new Filter() {
			public void init(FilterConfig config) {
			}

			public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
				((HttpServletRequest) request).getSession().setAttribute("user_Info", session.getAttribute("user_Info"));
				chain.doFilter(request, response);
			}

			public void destroy() {
			}
		}), "/*", EnumSet.of(DispatcherType.REQUEST));
		server.setHandler(web);
		server.start();
		try {
			String base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/addressbook/";
			HttpURLConnection post = (HttpURLConnection) new URL(base + "serachlinkman.jsp").openConnection();
			post.setDoOutput(true);
			// The form value is URL-encoded in GBK and the reply is decoded as GBK, so the page
			// must use that charset.
			post.getOutputStream().write(("name=" + URLEncoder.encode("张", "GBK")).getBytes("ASCII"));
			Matcher next = Pattern.compile("href=\"(serachlinkman.jsp\\?[^\"]*)\"").matcher(new String(post.getInputStream().readAllBytes(), "GBK"));
			assertTrue(next.find());
			// The href is HTML-escaped, so &amp; is turned back into & before the link is
			// followed.
			String page2 = new String(new URL(base + next.group(1).replace("&amp;", "&")).openStream().readAllBytes(), "GBK");
			// The second page must still count 16 results, which shows the link carries the search
			// name along.
			assertTrue(page2, page2.contains("<p id=\"total\">16</p>"));
		} finally {
			// Stopped in finally so a failed assertion does not leave the server holding its port.
			server.stop();
		}
	}

	@Test
	public void departmentUsers() throws Exception {
		Connection conn = Db.connect();
		// Organization 9202's code X01001 begins with 9201's code X01, while 9203 (X02) stands
		// apart; users 甲, 乙 and 丙 belong to one each.
		Db.exec(conn, "delete from organization where organizeId between 9201 and 9203", "delete from SystemUser where UserId like 'abt_%'",
				"insert into organization values (9201,'厅','X01'),(9202,'处','X01001'),(9203,'局','X02')",
				"insert into SystemUser values ('abt_a','甲','a@localhost',null,9201),('abt_b','乙','b@localhost',null,9202),('abt_c','丙','c@localhost',null,9203)");
		AddressBookManager abm = AddressBookManager.getInstance();
		abm.setConnection(conn);
		// 9201 yields 2 users, 甲 and 乙, so a department includes organizations whose code starts
		// with its own.
		assertEquals(2, abm.getDepartmentUserValues("Email", "9201").size());
		// A comma-separated list joins departments: 9201 gives 2, 9203 adds 丙, 3 in all.
		assertEquals(3, abm.getDepartmentUserValues("Email", "9201,9203").size());
		try {
			// Text that is not a list of ids must make the call throw rather than widen the query.
			abm.getDepartmentUserValues("Email", "9201) or (1=1");
			fail();
		} catch (Exception expected) {
		}
		conn.close();
	}
}
