/*
 * Base class for database-specific paged queries. getInstance loads a subclass by reflection, with
 * the database type as the package name. getQueryDataLines runs a count query, asks the subclass
 * for paginated SQL, and converts each returned row with the subclass's getDataLineObject into a
 * PageObjectBean.
 */
package net.gartania.call.manager;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.gartania.call.eo.DataLineObject;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.PageObjectBean;

public abstract class CommonDataProcessManager extends A_DbManager {

	public static CommonDataProcessManager getInstance() {
		return getInstance(null);
	}

	public static CommonDataProcessManager getInstance(String db_Type) {
		CommonDataProcessManager cdpm = null;
		String pkName = db_Type;
		try {
			if (pkName == null) {
				// With no type given, the DEFAULT_DATABASE constant from A_DbManager picks the
				// subclass package.
				pkName = DEFAULT_DATABASE;
			}
			// For example, type "mysql" loads
			// net.gartania.call.manager.mysql.CommonDataProcessManager. Any failure is printed and
			// null is returned.
			cdpm = (CommonDataProcessManager) Class.forName(
					"net.gartania.call.manager." + pkName
							+ ".CommonDataProcessManager").newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return cdpm;
	}

	/**
	 * 将一行记录数据转换为一个DataLineObject对象
	 *
	 * @param rs
	 *            数据记录
	 * @param index
	 *            记录位置索引号，从0开始
	 * @return
	 * @throws Exception
	 */
	protected abstract DataLineObject getDataLineObject(ResultSet rs, int index)
			throws Exception;

	/**
	 * 根据每页大小和当前页生成的Sql
	 *
	 * @param pageSize
	 *            每页大小
	 * @param pageNumber
	 *            当前页
	 * @return 生成的Sql
	 */
	protected abstract String getPaginationSql(String sql, int pageSize,
			int pageNumber);

	public PageObjectBean getQueryDataLines(String sql, int pageSize,
			int pageNumber) throws Exception {
		PageObjectBean pob = new PageObjectBean();
		// Uses the connection inherited from A_DbManager, which must be open before this call. One
		// statement serves both the count query and the data query.
		Statement smt = conn.createStatement();
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try {
			// 设置数据页的定义
			pob.setPageSize(pageSize);
			pob.setCurrentPage(pageNumber);
			// A pageSize of zero or less turns paging off. No count is run, the total record count
			// is never set, and the SQL runs unchanged.
			if (pageSize > 0) {
				// 采用分面显示
				// 取得该表总纪录数
				int pos = sql.toLowerCase().indexOf(" from ");
				String countSql = "Select count(*) from "
						+ sql.substring(pos + " from ".length());
				rs = smt.executeQuery(countSql);
				if (rs.next()) {
					pob.setTotalRecordCount(rs.getInt(1));
				}
				rs.close();
			}
			String newSql = null;
			if (pageSize > 0) {
				newSql = getPaginationSql(sql, pageSize, pageNumber);
			} else {
				newSql = sql;
			}
			rs = smt.executeQuery(newSql);
			// 生成记录数据
			int i = 0;
			while (rs.next()) {
				DataLineObject line = getDataLineObject(rs, i++);
				list.add(line);
			}
			pob.setListObject(list);
			return pob;
		} finally {
			// closes its result sets too
			smt.close();
		}
	}
}
