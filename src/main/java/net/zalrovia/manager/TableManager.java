/*
 * Database-neutral part of managing user table definitions. getInstance loads the subclass for a
 * database type by class name. Subclasses supply SQL text, type mapping, table listing and column
 * creation, while this class writes definitions to usertabledefine_sys and usertablefield_sys
 * through the inherited connection. setConnection must be called before the definition methods,
 * which all use conn.
 */
package net.zalrovia.manager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;
import net.zalrovia.eo.dbtable.FieldDefine;
import net.zalrovia.eo.dbtable.TableDefine;

/**
 * 自定义表定义管理器基类,子类按数据库类型放在同名的包中
 */
public abstract class TableManager extends A_DbManager {
	/**
	 * 最近一次添加字段时表中已经存在的字段(小写字段名)
	 */
	protected HashMap tempFields = null;

	/**
	 * Uses the database type from the configuration.
	 */
	public static TableManager getInstance() {
		return getInstance(null);
	}

	/**
	 * Builds the class name from the type, so "mysql" loads
	 * net.zalrovia.manager.mysql.TableManager. If loading or instantiation fails, the error is
	 * printed and null is returned.
	 */
	public static TableManager getInstance(String db_Type) {
		TableManager tm = null;
		try {
			tm = (TableManager) Class.forName("net.zalrovia.manager."
					+ (db_Type == null ? DEFAULT_DATABASE : db_Type) + ".TableManager").newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return tm;
	}

	/**
	 * SQL for the table-definition insert; it must take seven parameters in the order
	 * addTableDefine binds them, and oid is the definition's id.
	 */
	protected abstract String getAddDefineTableSql(int oid);

	/**
	 * SQL for the field-definition insert; it must take the eleven parameters addFieldDefine
	 * binds, in the same order.
	 */
	protected abstract String getAddDefineFieldSql();

	protected abstract String getFieldType(String type, int length);

	protected abstract ArrayList getDataSourceTables(Connection conn, String flag, String regExp);

	/**
	 * Returns an error message on failure or null on success, which addMissingFields passes
	 * straight back.
	 */
	protected abstract String addFieldToTable(FieldDefine[] fds, int tableId) throws Exception;

	protected abstract int getFieldLength(ResultSetMetaData rsmd, int index) throws Exception;

	/**
	 * 添加表定义
	 * @param td 其Id不为0时使用该Id
	 * @return 新定义的Id
	 */
	public int addTableDefine(TableDefine td) throws Exception {
		PreparedStatement ps = conn.prepareStatement(getAddDefineTableSql(td.getId()));
		int i = 1;
		ps.setString(i++, td.getEglName());
		ps.setString(i++, td.getOldTableName());
		ps.setString(i++, td.getBusinessName());
		ps.setString(i++, td.getSqlStatement());
		ps.setString(i++, td.getMemo());
		ps.setString(i++, td.getAlias());
		// This is the last of the seven parameters, so the index is not incremented.
		ps.setInt(i, td.getTabType());
		ps.executeUpdate();
		ps.close();
		// The new id is read back as the largest Id with this table name, or 0 when no row is
		// found.
		ps = conn.prepareStatement("select max(Id) from usertabledefine_sys where DbTableName=?");
		ps.setString(1, td.getEglName());
		ResultSet rs = ps.executeQuery();
		int id = rs.next() ? rs.getInt(1) : 0;
		// Closing the statement also closes its result set.
		ConnectionManager.close(ps);
		return id;
	}

	/**
	 * 添加字段定义,字段类型按其长度转换为数据库的类型
	 */
	public void addFieldDefine(FieldDefine fd) throws Exception {
		PreparedStatement ps = conn.prepareStatement(getAddDefineFieldSql());
		int i = 1;
		ps.setString(i++, fd.getEglFieldName());
		ps.setString(i++, fd.getCnFieldName());
		ps.setInt(i++, fd.getTableId());
		// The stored type is the database-specific form from getFieldType, not the raw type.
		ps.setString(i++, getFieldType(fd.getFieldType(), fd.getFieldLength()));
		ps.setString(i++, fd.getCheckString());
		ps.setString(i++, fd.getIsSysField());
		ps.setString(i++, fd.getAddRule());
		ps.setInt(i++, fd.getFieldLength());
		ps.setInt(i++, fd.getIsMayNull());
		ps.setString(i++, fd.getCodeItem());
		ps.setInt(i, fd.getDisplayOrder());
		ps.executeUpdate();
		ConnectionManager.close(ps);
	}

	/**
	 * 将数据库中已有的表导入为自定义表,各列成为其字段,主键列为系统字段
	 * @return 新定义的Id
	 */
	public int importTableDefine(String tableName) throws Exception {
		net.gartania.engine.common.Tools.checkKeyword(tableName);
		TableDefine td = new TableDefine();
		td.setEglName(tableName);
		td.setOldTableName(tableName);
		td.setBusinessName(tableName);
		td.setAlias(tableName);
		Statement stmt = conn.createStatement();
		try {
			// 表不存在时在添加定义之前失败
			ResultSetMetaData rsmd = stmt.executeQuery("select * from " + tableName + " where 1=0").getMetaData();
			int tableId = addTableDefine(td);
			ArrayList keys = new ArrayList();
			// Primary key column names are lowercased so that matching them against result columns
			// ignores case.
			ResultSet rs = conn.getMetaData().getPrimaryKeys(conn.getCatalog(), null, tableName);
			while (rs.next()) keys.add(rs.getString("COLUMN_NAME").toLowerCase());
			rs.close();
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				FieldDefine fd = new FieldDefine();
				fd.setEglFieldName(rsmd.getColumnName(i));
				fd.setCnFieldName(rsmd.getColumnName(i));
				fd.setTableId(tableId);
				fd.setFieldType(rsmd.getColumnTypeName(i));
				fd.setFieldLength(getFieldLength(rsmd, i));
				// Key columns become system fields: a primary key column gives "1", and every
				// other column gives "0".
				fd.setIsSysField(keys.contains(rsmd.getColumnName(i).toLowerCase()) ? "1" : "0");
				// Only columns reported as no-nulls become not nullable; unknown nullability
				// counts as nullable.
				fd.setIsMayNull(rsmd.isNullable(i) == ResultSetMetaData.columnNoNulls ? 0 : 1);
				// Display order follows column position, starting at 1.
				fd.setDisplayOrder(i);
				addFieldDefine(fd);
			}
			// All imported fields are marked as built, because their columns already exist in the
			// table.
			stmt.execute("update UserTableField_sys set State=1 where TableId=" + tableId);
			return tableId;
		} finally {
			ConnectionManager.close(stmt);
		}
	}

	/**
	 * 数据库中的业务表(不含系统表)
	 * @param flag 2时返回空列表
	 * @param regExp 表名需匹配的正则表达式,可为空
	 * @return ImportTable的列表
	 */
	public ArrayList getBusinessTables(String flag, String regExp) throws Exception {
		// Uses a new connection from ConnectionManager, not the one set on this manager.
		return getDataSourceTables(ConnectionManager.getInstance().getConnection(), flag, regExp);
	}

	/**
	 * 将定义中有而表中没有的字段添加到表中
	 * @return 失败时返回错误信息,成功时返回null
	 */
	public String addMissingFields(int tableId) throws Exception {
		// When the table has no field definitions, null is passed on as the field array.
		return addFieldToTable(searchFieldsByTableId(tableId), tableId);
	}

	public TableDefine getTableDefineById(int tableId) throws Exception {
		Statement stmt = conn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery("select * from usertabledefine_sys where Id=" + tableId);
			// Returns null when no definition has this id.
			return rs.next() ? getTableDefineFromResultSet(rs) : null;
		} finally {
			ConnectionManager.close(stmt);
		}
	}

	protected TableDefine getTableDefineFromResultSet(ResultSet rs) throws Exception {
		TableDefine td = new TableDefine();
		td.setId(rs.getInt("Id"));
		td.setEglName(rs.getString("DbTableName"));
		td.setOldTableName(rs.getString("OldTableName"));
		// A null business name or alias becomes an empty string.
		td.setBusinessName(StringTools.ifNull(rs.getString("BusinessName")));
		td.setSqlStatement(rs.getString("SqlStatement"));
		td.setMemo(rs.getString("Memo"));
		td.setAlias(StringTools.ifNull(rs.getString("Alias")));
		td.setTabType(rs.getInt("TabType"));
		return td;
	}

	/**
	 * 表的字段定义,按DisplayOrder,Id排序;没有字段时返回null
	 */
	public FieldDefine[] searchFieldsByTableId(int tableId) throws Exception {
		ArrayList list = new ArrayList();
		Statement stmt = conn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery("select * from usertablefield_sys where TableId=" + tableId
					+ " order by DisplayOrder,Id");
			while (rs.next()) {
				FieldDefine fd = new FieldDefine();
				fd.setId(rs.getInt("Id"));
				fd.setEglFieldName(rs.getString("FieldName"));
				fd.setCnFieldName(rs.getString("CnFieldName"));
				fd.setTableId(rs.getInt("TableId"));
				fd.setFieldType(rs.getString("FieldType"));
				fd.setCheckString(StringTools.ifNull(rs.getString("CheckString")));
				fd.setIsSysField(StringTools.ifNull(rs.getString("IsSystemField")));
				fd.setAddRule(StringTools.ifNull(rs.getString("AddRule")));
				fd.setFieldLength(rs.getInt("FieldLength"));
				fd.setIsMayNull(rs.getInt("IsMayNull"));
				fd.setCodeItem(StringTools.ifNull(rs.getString("CodeItem")));
				fd.setDisplayOrder(rs.getInt("DisplayOrder"));
				fd.setState(rs.getInt("State"));
				list.add(fd);
			}
		} finally {
			ConnectionManager.close(stmt);
		}
		// Returns null rather than an empty array when no field is defined.
		return list.size() == 0 ? null : (FieldDefine[]) list.toArray(new FieldDefine[list.size()]);
	}

	/**
	 * 是否为blob字段的扩展信息字段(字段名_ext),该字段随blob字段建立
	 */
	protected boolean isBlobExtField(FieldDefine[] fds, FieldDefine fd) {
		String name = fd.getEglFieldName().toLowerCase();
		if (!name.endsWith("_ext")) return false;
		for (int i = 0; i < fds.length; i++) {
			// Only a blob or mediumblob field counts, in any case. If field photo is a blob,
			// photo_ext returns true; if photo is a varchar, photo_ext returns false.
			if ((fds[i].getEglFieldName().toLowerCase() + "_ext").equals(name)
					&& ("blob".equalsIgnoreCase(fds[i].getFieldType()) || "mediumblob".equalsIgnoreCase(fds[i].getFieldType())))
				return true;
		}
		return false;
	}

	/**
	 * 表的所有系统字段,以逗号分隔
	 */
	protected String getAllPrimaryKeyFields(int tableId) throws Exception {
		StringBuffer buf = new StringBuffer();
		Statement stmt = conn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery("select FieldName from usertablefield_sys where TableId=" + tableId
					+ " and IsSystemField='1' order by DisplayOrder,Id");
			while (rs.next()) {
				// A comma goes only between names, as in "Id,Code"; the result is an empty string
				// when there are no system fields.
				if (buf.length() > 0) buf.append(",");
				buf.append(rs.getString(1));
			}
		} finally {
			ConnectionManager.close(stmt);
		}
		return buf.toString();
	}
}
