/*
 * Reads menu resources from the ResourceDefine table. getInstance loads a database-specific
 * subclass by reflection. getResourceById and getHierarchyResourceById each build a query and pass
 * it to getResource. getResource maps each row through the overridable getResourceFromResultSet
 * and returns an array, or null when there are no rows. Subclasses supply the query used for menus
 * below the top level.
 */
package net.gartania.call.manager;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.gartania.call.eo.ResourceBean;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

/**
 * 系统菜单管理器基类
 * 
 */
public abstract class ResourceManager extends A_DbManager {

	public static ResourceManager getInstance() {
		return getInstance(null);
	}

	public static ResourceManager getInstance(String db_Type) {
		ResourceManager rm = null;
		String pkName = db_Type;
		try {
			if (pkName == null) {
				pkName = DEFAULT_DATABASE;
			}
			// For example, type "mysql" loads net.gartania.call.manager.mysql.ResourceManager. Any
			// failure is printed and null is returned.
			rm = (ResourceManager) Class.forName(
					"net.gartania.call.manager." + pkName + ".ResourceManager")
					.newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rm;
	}

	/**
	 * 获取获取列表数据的sql语句
	 * 
	 * @return
	 */
	protected abstract String getListResourceSql(int id);

	/**
	 * 根据当前资源标识来获取相应资源
	 * 
	 * @param id
	 *            当前资源标识
	 * @return 根据标识获取到的资源
	 */
	public ResourceBean getResourceById(int id) {
		String sql = "select * from ResourceDefine where Id=" + id;
		ResourceBean[] rbs = getResource(sql);
		// Returns null when the id has no row, otherwise the first mapped row.
		return rbs == null ? null : rbs[0];
	}

	/**
	 * 获取递归获取层级菜单的资源集合
	 * 
	 * @param id
	 *            当前菜单标识
	 * @return 递归层级菜单的资源集合
	 */
	public ResourceBean[] getHierarchyResourceById(int id) {
		String sql = null;
		// A positive id uses the subclass's SQL. Zero or a negative id reads the whole
		// ResourceDefine table.
		if (id > 0) {// 如果是非顶级菜单，需要作递归遍历
			sql = getListResourceSql(id);
		} else if (id <= 0) {// 如果是获取顶级菜单
			sql = "select * from ResourceDefine";
		}
		if (sql != null) {
			return getResource(sql);
		}
		return null;
	}

	/**
	 * 根据当前sql获取资源
	 * 
	 * @param sql
	 *            例如 "select * from ResourceDefine where Id=" + id
	 * @return 根据sql获取到的资源集合
	 */
	private ResourceBean[] getResource(String sql) {
		Statement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		ResourceBean[] rbs = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				ResourceBean rb = getResourceFromResultSet(rs);
				list.add(rb);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		// No rows yield null rather than an empty array.
		if (list.size() > 0) {
			rbs = new ResourceBean[list.size()];
			rbs = (ResourceBean[]) list.toArray(rbs);
		}
		return rbs;
	}

	/**
	 * 从数据结果集中获取对应菜单资源对象
	 * 
	 * @param rs
	 *            资源结果集
	 * @return 从结果集中获取的菜单资源对象
	 */
	protected ResourceBean getResourceFromResultSet(ResultSet rs)
			throws Exception {
		ResourceBean aResource = new ResourceBean();
		// Integer columns use getInt, which returns 0 for SQL NULL. Text columns pass through
		// StringTools.ifNull.
		aResource.setAccessMethod(rs.getInt("AccessMethod"));
		aResource.setCreator(StringTools.ifNull(rs.getString("Creator")));
		aResource.setCreateTime(StringTools.ifNull(rs.getString("CreateTime")));
		aResource.setSystemMark(StringTools.ifNull(rs.getString("Systemmark")));
		aResource.setDescription(StringTools.ifNull(rs.getString("Description")));
		aResource.setHierarchy(StringTools.ifNull(rs.getString("Hierarchy")));
		aResource.setId(rs.getInt("Id"));
		aResource.setIsApp(rs.getInt("Isapp"));
		aResource.setParentId(rs.getInt("ParentId"));
		aResource.setName(StringTools.ifNull(rs.getString("Name")));
		aResource.setUrl(StringTools.ifNull(rs.getString("Url")));
		return aResource;
	}

}
