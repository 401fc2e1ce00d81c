/*
 * Drives MainServlet end to end against a temporary web root and the live database. start writes
 * the screen and action maps, an import file and a text file, resets the rows for table 901 and
 * template 556, and inits the servlet with SynTableField on. So each test begins with a freshly
 * initialised servlet, which stop destroys. The tests cover start-up side effects, screen
 * forwarding, action dispatch with logon checks and map reloads, file streaming, UrlManageServlet
 * rules under changing configuration, and TestServlet's decoding of posted lines.
 */
package net.sylaria.core;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;

import javax.servlet.ServletException;

import net.sylaria.Db;
import net.sylaria.common.Operator;
import net.sylaria.util.Configuration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

public class WebApplicationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The mock context is rooted at the temporary folder, so the servlet reads the WEB-INF files
	 * written in start; urlRewriting reuses the same context.
	 */
	private MockServletContext app;
	private MainServlet servlet;

	/**
	 * Writes UTF-8 text under the temporary root, creating missing parent folders first so that
	 * nested paths such as WEB-INF/fileupload/t.xml work.
	 */
	private void write(String path, String text) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	@Before
	public void start() throws Exception {
		// ReLogin.view is the screen that actions needing logon fall back to, as actions() shows.
		write("WEB-INF/screenmap.xml", "<screens><screen name=\"Default.view\" path=\"/Default.jsp\"/>"
				+ "<screen name=\"ReLogin.view\" path=\"/ReLogin.jsp\"/></screens>");
		// Echo.pfm is plain, Secret.pfm requires logon and Late.pfm is marked notLoadOnStart; all
		// three run EchoAction, whose next screen is the request parameter next.
		write("WEB-INF/actionmap.xml", "<actions><action name=\"Echo.pfm\" class=\"net.sylaria.core.EchoAction\"/>"
				+ "<action name=\"Secret.pfm\" class=\"net.sylaria.core.EchoAction\" requireLogon=\"true\"/>"
				+ "<action name=\"Late.pfm\" class=\"net.sylaria.core.EchoAction\" notLoadOnStart=\"true\"/></actions>");
		// An import file for TemplateDefine_sys: startUp expects its row in the database and the
		// file removed.
		write("WEB-INF/fileupload/t.xml", "<rows><row table=\"TemplateDefine_sys\"><Temp_Id>556</Temp_Id>"
				+ "<TempName>导入</TempName></row></rows>");
		write("note.txt", "text");
		Connection conn = Db.connect();
		// The deletes clear rows left by an earlier run. biz_sync is recreated with only id while
		// its definition lists id and added, so synchronisation at init has a column to add.
		Db.exec(conn, "delete from TemplateDefine_sys where Temp_Id=556",
				"delete from usertablefield_sys where TableId=901", "delete from usertabledefine_sys where Id=901",
				"drop table if exists biz_sync", "create table biz_sync (id int primary key)",
				"insert into usertabledefine_sys (Id,DbTableName,OldTableName,Alias) values (901,'biz_sync','biz_sync','sync')",
				"insert into usertablefield_sys (Id,FieldName,TableId,FieldType,IsSystemField,DisplayOrder) values "
						+ "(9001,'id',901,'INT(11)','1',1),(9002,'added',901,'VARCHAR(20)','0',2)");
		conn.close();
		app = new MockServletContext("file:" + tmp.getRoot().getPath());
		MockServletConfig config = new MockServletConfig(app);
		// Turns on table and field synchronisation at init, which startUp checks through the new
		// column and the SynTableField.log file.
		config.addInitParameter("SynTableField", "true");
		servlet = new MainServlet();
		servlet.init(config);
	}

	@After
	public void stop() {
		servlet.destroy();
	}

	/**
	 * Calls doGet directly, so only the request URI picks the screen or action; the caller's
	 * request keeps its parameters and session across calls.
	 */
	private MockHttpServletResponse get(String uri, MockHttpServletRequest request) throws Exception {
		request.setRequestURI(uri);
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.doGet(request, response);
		return response;
	}

	private MockHttpServletResponse get(String uri) throws Exception {
		return get(uri, new MockHttpServletRequest("GET", uri));
	}

	@Test
	public void startUp() throws Exception {
		Connection conn = Db.connect();
		// The column was missing before init, so finding it proves synchronisation ran.
		assertEquals("added", Db.value(conn, "select column_name from information_schema.columns where table_name='biz_sync' and column_name='added'"));
		assertEquals("导入", Db.value(conn, "select TempName from TemplateDefine_sys where Temp_Id=556"));
		conn.close();
		// After init the import file is gone while its row is present, so the file is consumed
		// once.
		assertFalse(new File(tmp.getRoot(), "WEB-INF/fileupload/t.xml").exists());
		assertTrue(new File(tmp.getRoot(), "WEB-INF/SynTableField.log").exists());
	}

	@Test
	public void screens() throws Exception {
		assertEquals("/Default.jsp", get("/Default.view").getForwardedUrl());
		// Lookup ignores case and the leading folders: /a/default.view maps the same as
		// Default.view.
		assertEquals("/Default.jsp", get("/a/default.view").getForwardedUrl());
		// A response that is already committed makes the forward fail, and the failure must
		// surface as ServletException.
		MockHttpServletResponse committed = new MockHttpServletResponse();
		committed.setCommitted(true);
		try {
			servlet.doGet(new MockHttpServletRequest("GET", "/Default.view"), committed);
			fail("a failed forward is reported");
		} catch (ServletException expected) {
		}
		// An unmapped view is not forwarded. Instead the servlet writes a diagnostic page with the
		// request id HTML-escaped, so < and > come out as &lt; and &gt;.
		MockHttpServletResponse r = get("/x<b>.view");
		assertNull(r.getForwardedUrl());
		assertEquals("RequestID = x&lt;b&gt;.view<br>NextScreen=x&lt;b&gt;.view<br>Target = null<br>Param=",
				r.getContentAsString().trim());
	}

	@Test
	public void actions() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("next", "Default.view?message=hi");
		// Action names ignore case (ECHO.pfm), and a next value naming a view keeps its query
		// string: Default.view?message=hi forwards to /Default.jsp?message=hi.
		assertEquals("/Default.jsp?message=hi", get("/ECHO.pfm", request).getForwardedUrl());
		request.setParameter("next", "/page.jsp");
		// A next value that is a plain path is forwarded as it stands.
		assertEquals("/page.jsp", get("/echo.pfm", request).getForwardedUrl());
		request.setParameter("next", "Other.pfm?a=1");
		// A next value naming another action is redirected rather than forwarded.
		assertEquals("Other.pfm?a=1", get("/echo.pfm", request).getRedirectedUrl());
		request.setParameter("next", "Default.view");
		// Late.pfm, which is not loaded at start, still runs on its first request.
		assertEquals("/Default.jsp", get("/late.pfm", request).getForwardedUrl());
		// Without user_Info in the session, the logon-only action goes to ReLogin.jsp; once an
		// Operator is stored there, the same request proceeds.
		assertEquals("/ReLogin.jsp", get("/secret.pfm", request).getForwardedUrl());
		request.getSession().setAttribute("user_Info", new Operator());
		assertEquals("/Default.jsp", get("/secret.pfm", request).getForwardedUrl());
		request.removeParameter("next");
		MockHttpServletResponse r = get("/echo.pfm", request);
		// With no next screen, the servlet writes a GBK-encoded message and marks the response
		// no-store.
		assertTrue(new String(r.getContentAsByteArray(), "GBK").contains("action: echo.pfm, the next view page is NULL."));
		assertEquals("no-store", r.getHeader("Cache-Control"));
		// a reload from a malformed actionmap.xml keeps the actions loaded before
		write("WEB-INF/actionmap.xml", "<actions><action");
		// Asking for an unknown action triggers the reload attempt from the broken file; echo.pfm
		// must still resolve afterwards.
		request.setParameter("next", "Default.view");
		get("/unknown.pfm", request);
		assertEquals("/Default.jsp", get("/echo.pfm", request).getForwardedUrl());
	}

	@Test
	public void contentStreams() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("fileName", "note.txt");
		// fileName is read relative to the web root, and the action name ignores case.
		assertEquals("text", get("/showFileContent.show", request).getContentAsString());
		request.setParameter("fileName", "WEB-INF/screenmap.xml");
		// A file under WEB-INF yields an empty body, and so does any other .show name.
		assertEquals("", get("/showfilecontent.show", request).getContentAsString());
		assertEquals("", get("/other.show", request).getContentAsString());
	}

	/**
	 * Sets port 8080 and query q=1, so the tests can see whether redirects keep the port and
	 * forwards keep the query string.
	 */
	private MockHttpServletResponse rewrite(UrlManageServlet ums, String uri) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
		request.setServerPort(8080);
		request.setQueryString("q=1");
		MockHttpServletResponse response = new MockHttpServletResponse();
		ums.doGet(request, response);
		return response;
	}

	@Test
	public void urlRewriting() throws Exception {
		UrlManageServlet ums = new UrlManageServlet();
		ums.init(new MockServletConfig(app));
		// Image paths under templatedefine/temp and under /Icon are redirected to absolute URLs
		// below sysadmin/templatedefine/images/icon, keeping host and port.
		assertEquals("http://localhost:8080/sysadmin/templatedefine/images/icon/a.gif",
				rewrite(ums, "/templatedefine/temp/images/icon/a.gif").getRedirectedUrl());
		assertEquals("http://localhost:8080/sysadmin/templatedefine/images/icon/b.gif",
				rewrite(ums, "/Icon/b.gif").getRedirectedUrl());
		// Other paths under templatedefine/temp are forwarded inside sysadmin with the query
		// string appended.
		assertEquals("/sysadmin/templatedefine/temp/form.jsp?q=1",
				rewrite(ums, "/templatedefine/temp/form.jsp").getForwardedUrl());
		MockHttpServletRequest icon = new MockHttpServletRequest("GET", "/ctx/Icon/c.gif");
		icon.setContextPath("/ctx");
		MockHttpServletResponse iconResponse = new MockHttpServletResponse();
		ums.doGet(icon, iconResponse);
		// With a context path, the redirect puts /ctx before sysadmin. The mock's default port is
		// 80, so no port appears.
		assertEquals("http://localhost/ctx/sysadmin/templatedefine/images/icon/c.gif", iconResponse.getRedirectedUrl());
		// Loading a configuration with AppSubDir web changes the target folder, and ums must be
		// initialised again to pick it up.
		Configuration.getInstance().load(new java.io.ByteArrayInputStream("<c><AppSubDir>web</AppSubDir></c>".getBytes()));
		try {
			ums.init(new MockServletConfig(app));
			MockHttpServletRequest request = new MockHttpServletRequest("GET", "/templatedefine/temp/x/b.png");
			request.setServerPort(8080);
			MockHttpServletResponse response = new MockHttpServletResponse();
			ums.doGet(request, response);
			// Under AppSubDir web, the temp prefix maps straight onto /web rather than onto the
			// icon folder.
			assertEquals("http://localhost:8080/web/x/b.png", response.getRedirectedUrl());
			// AppSubDir sysadmin is refused at init with ServletException.
			Configuration.getInstance().load(new java.io.ByteArrayInputStream("<c><AppSubDir>sysadmin</AppSubDir></c>".getBytes()));
			try {
				ums.init(new MockServletConfig(app));
				fail();
			} catch (ServletException expected) {
			}
		} finally {
			// Restores the file configuration and reinitialises ums, even after a failure, so
			// later tests see the default rules.
			Configuration.refresh();
			ums.init(new MockServletConfig(app));
		}
	}

	@Test
	public void testServletPrintsDecodedLines() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/test");
		// The body holds two CRLF-separated lines of URL-encoded UTF-8, one of them an encoded
		// ampersand.
		request.setContent("name=%E6%B5%8B%E8%AF%95\r\nb=%26".getBytes("UTF-8"));
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.out is swapped for a UTF-8 capture and restored in finally, even if service
		// throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			new TestServlet().service(request, new MockHttpServletResponse());
		} finally {
			System.setOut(old);
		}
		// Each line is printed decoded. Carriage returns are stripped so the check does not depend
		// on the platform line separator.
		assertEquals("name=测试\nb=&\n", out.toString("UTF-8").replace("\r", ""));
	}
}
