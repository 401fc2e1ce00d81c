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

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.Tools;
import net.gartania.engine.manager.AppDataManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 输出模板数据中的内容流:附件、文本文件和记录的二进制字段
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
			conn = ConnectionManager.getInstance().getConnection();
			AppDataManager adm = AppDataManager.getInstance();
			adm.setConnection(conn);
			ResultSet rs = adm.getBlobContent(request.getParameter("id"), request.getParameter("tableId"),
					request.getParameter("seqId"));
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
			if (fileName == null || fileName.indexOf("..") != -1 || fileName.toUpperCase().matches(".*(WEB|META)-INF.*")) return;
			File file = new File(application.getRealPath("/"), fileName);
			if (!file.isFile()) return;
			Configuration conf = Configuration.getInstance();
			String text = net.sylaria.util.Tools.readTextFile(file.getPath());
			int limit = conf.getContentLimitLength();
			if (limit > 0 && text.length() > limit) text = text.substring(0, limit);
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
			if (table == null || table.sysLength() == 0 || table.getFieldByName(field) == null) return;
			conn = ConnectionManager.getInstance().getConnection();
			PreparedStatement ps = conn.prepareStatement("select " + field + "," + field + "_ext from "
					+ table.getTableName() + " where " + table.getSysField(0).getFieldName() + "=?");
			ps.setString(1, id);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				String ext = StringTools.ifNull(rs.getString(2));
				int pos = ext.indexOf(",");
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
		if (!StringTools.isBlankStr(contentType)) response.setContentType(contentType);
		if (!StringTools.isBlankStr(fileName))
			response.addHeader("Content-Disposition", "attachment; filename=\"" + StringTools.u2a(fileName) + "\"");
		if (in == null) return;
		OutputStream out = response.getOutputStream();
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
		in.close();
		out.flush();
	}
}
