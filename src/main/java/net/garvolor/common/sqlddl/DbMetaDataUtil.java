/*
 * Reads a table's columns from JDBC database metadata. It opens a connection from the data source
 * for the call and closes it afterwards.
 */
package net.garvolor.common.sqlddl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

public class DbMetaDataUtil {
	/**
	 * 表的各列,按列的顺序
	 * @param schema 模式,null为连接的缺省数据库
	 */
	public static List<DbColumn> listAllColumns(DataSource dataSource, String tableName, String schema) throws Exception {
		List<DbColumn> columns = new ArrayList<DbColumn>();
		Connection conn = dataSource.getConnection();
		try {
			DatabaseMetaData md = conn.getMetaData();
			// The connection's current catalog is used, and "%" selects every column of the
			// matching tables.
			ResultSet rs = md.getColumns(conn.getCatalog(), schema, tableName, "%");
			while (rs.next()) {
				// 表名作为模式时"_"匹配任意字符,只取该表的列
				if (!rs.getString("TABLE_NAME").equalsIgnoreCase(tableName)) continue;
				// Only columnNoNulls counts as not nullable, so a column reported as
				// columnNullableUnknown comes back as nullable.
				columns.add(new DbColumn(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"),
						Boolean.valueOf(rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls)));
			}
			rs.close();
		} finally {
			conn.close();
		}
		return columns;
	}
}
