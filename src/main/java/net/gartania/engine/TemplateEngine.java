/*
 * Serves form templates over servlet requests as a singleton. showTemplate runs the template's
 * show action, renders each component, then a plain form of the template's fields posting to
 * procedure.jsp; processTemplate handles that post through component doPost calls, add rules, the
 * submit action and saving. The three content methods stream stored data through writeContent.
 * Templates are found by the temp_Id parameter, and each component gets its own connection from
 * the template's configuration, closed right after it runs.
 */
package net.gartania.engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;
import net.gartania.engine.manager.AppDataManager;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 显示模板(template.jsp)、处理模板的提交(procedure.jsp),以及输出模板数据中的内容流:附件、文本文件和记录的二进制字段
 */
public class TemplateEngine {
	private static TemplateEngine engine = new TemplateEngine();

	private TemplateEngine() {
	}

	public static TemplateEngine getInstance() {
		return engine;
	}

	/**
	 * 输出附件(Attachment_User)保存在数据库中的内容。参数:id记录标识,tableId表标识,seqId附件序号
	 */
	public void showBlobContent(ServletContext application, HttpServletRequest request, HttpServletResponse response) {
		Connection conn = null;
		try {
			// Uses the default connection, not a template's data source, and closes it in finally
			// after the content is written.
			conn = ConnectionManager.getInstance().getConnection();
			AppDataManager adm = AppDataManager.getInstance();
			adm.setConnection(conn);
			ResultSet rs = adm.getBlobContent(request.getParameter("id"), request.getParameter("tableId"),
					request.getParameter("seqId"));
			// A null result set or no matching row means nothing is written and the response stays
			// empty.
			if (rs != null && rs.next()) {
				writeContent(response, rs.getString("ContentType"), rs.getString("FileName"), rs.getBinaryStream("Content"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(conn);
		}
	}

	/**
	 * 输出应用目录下(WEB-INF和META-INF除外)的文本文件,配置了ContentLength时至多输出该长度的字符。
	 * 参数:fileName相对应用根目录的路径
	 */
	public void showFileContent(ServletContext application, HttpServletRequest request, HttpServletResponse response) {
		try {
			String fileName = request.getParameter("fileName");
			Tools.checkKeyword(fileName);
			// Returns silently for a missing name, any "..", or a path naming WEB-INF or META-INF
			// in any letter case; "docs/a.txt" passes, "web-inf/web.xml" does not.
			if (fileName == null || fileName.indexOf("..") != -1 || fileName.toUpperCase().matches(".*(WEB|META)-INF.*")) return;
			File file = new File(application.getRealPath("/"), fileName);
			// A directory or missing file ends the request with no output.
			if (!file.isFile()) return;
			Configuration conf = Configuration.getInstance();
			String text = net.sylaria.util.Tools.readTextFile(file.getPath());
			int limit = conf.getContentLimitLength();
			// With a limit of 100, a 250-character file is cut to its first 100 characters; a
			// limit of 0 or less means no cut.
			if (limit > 0 && text.length() > limit) text = text.substring(0, limit);
			// Set before getWriter, so the writer encodes with the configured charset that the
			// header declares.
			response.setContentType("text/plain; charset=" + conf.getContentEncoding());
			response.getWriter().write(text);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 输出记录的二进制字段,其"字段名_ext"字段保存"内容类型,文件名"。
	 * 参数:alias表别名,field字段名,id记录在第一个系统字段上的值
	 */
	public void showBinaryContent(ServletContext application, HttpServletRequest request, HttpServletResponse response) {
		Connection conn = null;
		try {
			String alias = request.getParameter("alias");
			String field = request.getParameter("field");
			String id = request.getParameter("id");
			Tools.checkKeyword(alias);
			Tools.checkKeyword(field);
			Tools.checkKeyword(id);
			TableObject table = ObjectCache.getInstance(null, null).getTableObjectByAlias(alias);
			// Requires a known alias, at least one system field and an existing named field;
			// otherwise nothing is written.
			if (table == null || table.sysLength() == 0 || table.getFieldByName(field) == null) return;
			conn = ConnectionManager.getInstance().getConnection();
			// The first system field is the key column and the companion column is the field name
			// plus "_ext"; for field photo this selects photo and photo_ext.
			PreparedStatement ps = conn.prepareStatement("select " + field + "," + field + "_ext from "
					+ table.getTableName() + " where " + table.getSysField(0).getFieldName() + "=?");
			ps.setString(1, id);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				String ext = StringTools.ifNull(rs.getString(2));
				int pos = ext.indexOf(",");
				// "image/png,a.png" gives type image/png and file name a.png; with no comma the
				// whole text is the type and no file name is sent.
				writeContent(response, pos == -1 ? ext : ext.substring(0, pos), pos == -1 ? null : ext.substring(pos + 1),
						rs.getBinaryStream(1));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(conn);
		}
	}

	private void writeContent(HttpServletResponse response, String contentType, String fileName, InputStream in)
			throws Exception {
		// Headers are set before any body bytes, since they cannot change once the response is
		// committed.
		if (!StringTools.isBlankStr(contentType)) response.setContentType(contentType);
		if (!StringTools.isBlankStr(fileName))
			response.addHeader("Content-Disposition", "attachment; filename=\"" + StringTools.u2a(fileName) + "\"");
		// Headers set above still apply, so a null stream yields an empty body carrying them.
		if (in == null) return;
		OutputStream out = response.getOutputStream();
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
		in.close();
		out.flush();
	}

	/** 模板动作的返回值:动作已保存表单,引擎不再保存 */
	public static final int ACTION_SAVED = 10;

	private static Template getTemplate(HttpServletRequest request) {
		String tempId = request.getParameter("temp_Id");
		// A missing or non-integer temp_Id yields null, which both entry points turn into a 404.
		return StringTools.isInteger(tempId) ? DataEngine.getInstance().getTemplate(Integer.parseInt(tempId)) : null;
	}

	private static String escapeHtml(Object value) {
		// "&" is replaced first so the entities added afterwards are not escaped again: a<"b"
		// becomes a&lt;&quot;b&quot;, and null becomes "".
		return value == null ? "" : value.toString().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
				.replace(">", "&gt;");
	}

	/**
	 * 模板上的组件,实现类不是BaseComponent的组件没有显示和提交处理,返回null
	 */
	private static BaseComponent getComponent(ComponentData data, TemplateContext context, Connection conn) throws Exception {
		Class c;
		try {
			// An unknown class yields null, so that component is skipped rather than failing the
			// page; errors from newInstance or init still propagate.
			c = Class.forName(data.getClassName());
		} catch (ClassNotFoundException ex) {
			return null;
		}
		if (!BaseComponent.class.isAssignableFrom(c)) return null;
		BaseComponent component = (BaseComponent) c.newInstance();
		component.init(data, context, conn);
		return component;
	}

	private static int runAction(String className, TemplateContext context) throws Exception {
		// A blank name returns 0, which is not ACTION_SAVED, so processTemplate still saves the
		// form.
		if (StringTools.isBlankStr(className)) return 0;
		// The class must implement I_TemplateAction or the cast throws ClassCastException.
		return ((I_TemplateAction) Class.forName(className.trim()).newInstance()).execute(context);
	}

	/**
	 * 显示模板:先执行模板的显示动作(其上下文变量成为请求属性并列在页面上),再显示各组件和模板字段的表单。参数:temp_Id
	 */
	public void showTemplate(ServletContext application, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Template template = getTemplate(request);
		if (template == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		TemplateContext context = new TemplateContext(template, request);
		StringBuffer body = new StringBuffer();
		StringBuffer scripts = new StringBuffer();
		StringBuffer valid = new StringBuffer();
		try {
			// A failing show action does not stop the page; its message goes into an error
			// paragraph and rendering continues.
			runAction(template.getShowActionClass(), context);
		} catch (Exception ex) {
			body.append("<p class=\"error\">").append(escapeHtml(ex.getMessage())).append("</p>\r\n");
		}
		// Every context variable becomes a request attribute before components run, so their
		// doView sees it; only String values are also written as a div whose id is the variable
		// name.
		for (Iterator it = context.getVariables().entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			request.setAttribute((String) e.getKey(), e.getValue());
			if (e.getValue() instanceof String)
				body.append("<div id=\"").append(escapeHtml(e.getKey())).append("\">").append(escapeHtml(e.getValue())).append("</div>\r\n");
		}
		for (Enumeration ids = template.getComponentIds(); ids.hasMoreElements();) {
			// A new connection per component, closed in finally, so one component's failure
			// neither leaks it nor stops the others; the error text is added to the page instead.
			Connection conn = DataEngine.getConnection(template);
			try {
				BaseComponent c = getComponent(template.getComponent((String) ids.nextElement()), context, conn);
				// continue still runs the finally block, so skipped components also have their
				// connection closed.
				if (c == null) continue;
				String view = c.doView(application, request, response);
				// Component HTML is wrapped in its top and tail fragments; script and validation
				// code are gathered separately and placed in the head.
				body.append(c.getTopHtml()).append(view).append(c.getTailHtml());
				scripts.append(c.getOtherScriptCode());
				valid.append(c.getValidScriptCode());
			} catch (Exception ex) {
				body.append("<p class=\"error\">").append(escapeHtml(ex.getMessage())).append("</p>\r\n");
			} finally {
				ConnectionManager.close(conn);
			}
		}
		ArrayList names = template.getFieldNames();
		if (names.size() > 0) {
			body.append("<form method=\"post\" action=\"procedure.jsp\" onsubmit=\"return validForm(this)\">\r\n");
			body.append("<input type=\"hidden\" name=\"temp_Id\" value=\"").append(template.getTempId()).append("\">\r\n");
			// The action type is echoed from the request only if it is an integer; otherwise "0"
			// is written.
			body.append("<input type=\"hidden\" name=\"").append(TemplateContext.ACTION_TYPE).append("\" value=\"")
					.append(escapeHtml(StringTools.isInteger(request.getParameter(TemplateContext.ACTION_TYPE))
							? request.getParameter(TemplateContext.ACTION_TYPE) : "0")).append("\">\r\n");
			// Inputs follow the template's field order, named by the lower-cased element name and
			// pre-filled with any request parameter of that name.
			for (int i = 0; i < names.size(); i++) {
				String name = (String) names.get(i);
				body.append("<p>").append(escapeHtml(template.getFieldByName(name).getCnName())).append(" <input name=\"")
						.append(escapeHtml(name)).append("\" value=\"").append(escapeHtml(request.getParameter(name))).append("\"></p>\r\n");
			}
			body.append("<input type=\"submit\" value=\"保存\"></form>\r\n");
		}
		response.setContentType("text/html; charset=UTF-8");
		// All validation fragments sit inside validForm before "return true", so a fragment that
		// returns false stops the post through the onsubmit handler.
		response.getWriter().write("<html><head><title>" + escapeHtml(template.getTempName())
				+ "</title>\r\n<script language=\"JavaScript\">\r\n" + scripts + "\r\nfunction validForm(form)\r\n{\r\n" + valid
				+ "\r\n  return true;\r\n}\r\n</script></head>\r\n<body>\r\n" + body + "</body></html>");
	}

	/**
	 * 处理模板的提交:各组件的doPost(组件已转发或重定向时结束),新记录按添加规则填写,执行模板的动作,
	 * 动作未保存表单(返回值不是10)时保存,然后以message.jsp显示结果。参数:temp_Id
	 */
	public void processTemplate(ServletContext application, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Template template = getTemplate(request);
		if (template == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		TemplateContext context = new TemplateContext(template, request);
		for (Enumeration ids = template.getComponentIds(); ids.hasMoreElements();) {
			Connection conn = DataEngine.getConnection(template);
			try {
				BaseComponent c = getComponent(template.getComponent((String) ids.nextElement()), context, conn);
				if (c != null) c.doPost(application, request, response);
			} finally {
				ConnectionManager.close(conn);
			}
			// Once a component has committed the response by forwarding, redirecting or writing,
			// processing stops with no add rules, action or save.
			if (response.isCommitted()) return;
		}
		String message = "提交成功";
		try {
			if (context.getTables() != null) {
				Connection conn = DataEngine.getConnection(template);
				try {
					UserDataManager udm = new UserDataManager();
					udm.setConnection(conn);
					// Add rules are filled on every table of the context before the submit action
					// runs, so the action sees the filled values.
					for (int i = 0; i < context.getTables().length; i++) udm.fillAddRules(context.getTables()[i]);
				} finally {
					ConnectionManager.close(conn);
				}
			}
			if (runAction(template.getActionClass(), context) != ACTION_SAVED) Tools.saveFormData(context);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure in add rules, the action or saving replaces the success text with the
			// exception message, which may be null.
			message = ex.getMessage();
		}
		request.setAttribute("message", message);
		request.setAttribute("back_url", "template.jsp?temp_Id=" + template.getTempId());
		// The forward reuses this request, so message.jsp receives both attributes; back_url
		// reopens this template by id.
		request.getRequestDispatcher("/message.jsp").forward(request, response);
	}
}
