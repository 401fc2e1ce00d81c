/*
 * Reads the next number for a field by running the SQL that AddRuleManager builds for the field's
 * table and column, with an optional condition appended.
 */
package net.gartania.engine.manager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import net.gartania.engine.TableField;
import net.sylaria.common.ConnectionManager;

/**
 * 从数据库中取字段的下一个编号
 */
public class AddOne {
	private Connection conn;
	private TableField field;
	private String sql;
	private AddRuleManager addRuleManager;

	/**
	 * @param sql 附加在查询后的条件(如" where ..."),可为null
	 */
	public AddOne(Connection conn, TableField field, String sql, AddRuleManager addRuleManager) {
		this.conn = conn;
		this.field = field;
		this.sql = sql;
		this.addRuleManager = addRuleManager;
	}

	public int getNextNumber() throws Exception {
		// Start 0, step 1: with the MySQL form, an empty table gives 1 and a maximum of 41 gives
		// 42.
		String query = addRuleManager.getAddOneSql(0, 1, field.getTableName(), field.getFieldName());
		if (sql != null) query += sql;
		Statement stmt = conn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(query);
			// No row also gives 1; the statement is closed even when the query fails.
			return rs.next() ? rs.getInt(1) : 1;
		} finally {
			ConnectionManager.close(stmt);
		}
	}
}
