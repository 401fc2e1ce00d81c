/*
 * Base for database-specific publishing managers: getInstance loads a subclass by class name, and
 * the shared methods run inserts on the inherited connection with SQL text each subclass supplies,
 * binding by position and closing the statement in finally. Paging of tools is delegated wholly to
 * the subclass.
 */
package net.bradevo.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.bradevo.eo.ToolkitDefineBean;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;

/**
 * 站点发布管理器基类,子类按数据库类型放在同名的包中
 */
public abstract class PublishManager extends A_DbManager {

	public static PublishManager getInstance() {
		return getInstance(null);
	}

	/**
	 * Builds the class name from the type, e.g. "mysql" gives
	 * net.bradevo.manager.mysql.PublishManager; a null type uses the inherited DEFAULT_DATABASE.
	 * Any load or instantiation failure is printed and null is returned, so callers must check the
	 * result.
	 */
	public static PublishManager getInstance(String db_Type) {
		PublishManager pm = null;
		try {
			pm = (PublishManager) Class.forName("net.bradevo.manager."
					+ (db_Type == null ? DEFAULT_DATABASE : db_Type) + ".PublishManager").newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return pm;
	}

	protected abstract String getAddSiteDefineSql();

	protected abstract String getAddToolKitSql();

	protected abstract PageObjectBean getToolKitPage(int curPageNum, int curPageSize, int siteId);

	/**
	 * 添加站点定义
	 * @param values 依次为FTPNAME,FTPADDRESS,FTPTYPE,FTPPATH,FTPUSER,FTPPWD,TIMEISSUE,AUTOISSUE,
	 *               HOUREGAP,MINUTEGAP,HomePageTemplate,HomePageFileName,HomePageImagePath
	 */
	public void addSiteDefine(Object[] values) throws Exception {
		PreparedStatement ps = conn.prepareStatement(getAddSiteDefineSql());
		try {
			// Exactly the first 13 values are bound to parameters 1 to 13; a shorter array throws
			// ArrayIndexOutOfBoundsException and extra entries are ignored.
			for (int i = 0; i < 13; i++) ps.setObject(i + 1, values[i]);
			ps.executeUpdate();
		} finally {
			ConnectionManager.close(ps);
		}
	}

	public void addToolkit(ToolkitDefineBean bean) throws Exception {
		PreparedStatement ps = conn.prepareStatement(getAddToolKitSql());
		try {
			// Parameter order must match the column order of the subclass's insert SQL.
			ps.setString(1, bean.getToolkitName());
			ps.setInt(2, bean.getSiteId());
			ps.setString(3, bean.getQueryUrl());
			ps.setString(4, bean.getCondition());
			ps.executeUpdate();
		} finally {
			ConnectionManager.close(ps);
		}
	}

	/**
	 * 分页获取站点的发布工具,页号从1开始
	 */
	public PageObjectBean getToolkits(int curPageNum, int curPageSize, int siteId) {
		return getToolKitPage(curPageNum, curPageSize, siteId);
	}

	/**
	 * Reads by column name, so the subclass query must return Id, ToolkitName, SiteId, QueryUrl
	 * and Condition columns.
	 */
	protected ToolkitDefineBean getToolkitDefineBean(ResultSet rs) throws Exception {
		ToolkitDefineBean bean = new ToolkitDefineBean();
		bean.setId(rs.getInt("Id"));
		bean.setToolkitName(rs.getString("ToolkitName"));
		bean.setSiteId(rs.getInt("SiteId"));
		bean.setQueryUrl(rs.getString("QueryUrl"));
		bean.setCondition(rs.getString("Condition"));
		return bean;
	}
}
