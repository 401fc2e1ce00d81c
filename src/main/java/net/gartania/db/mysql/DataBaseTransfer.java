/*
 * MySQL implementation of the table copy steps: list tables, build an SQLTable from a table's
 * columns and primary keys, read each row into the fields, and write it through a prepared insert.
 * The field order fixed when the table object is built drives the insert column list, its
 * placeholders and the parameter indexes in addTableLineData, so all three line up. Exceptions in
 * the two metadata methods are printed and turned into an empty name array or a null table.
 */
package net.gartania.db.mysql;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;

import net.gartania.db.SQLTable;
import net.sylaria.common.ConnectionManager;

public class DataBaseTransfer extends net.gartania.db.DataBaseTransfer {

	@Override
	public String[] getDatabaseTableNames() {
		ArrayList names = new ArrayList();
		Statement smt = null;
		try {
			smt = conn.createStatement();
			// Only the first column is read, which for "show tables" holds the table name.
			ResultSet rs = smt.executeQuery("show tables");
			while (rs.next()) names.add(rs.getString(1));
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(smt);
		}
		return (String[]) names.toArray(new String[names.size()]);
	}

	/**
	 * 按表的列建立表对象,主键列为系统字段;表不存在时返回null
	 */
	@Override
	public SQLTable createTableObjectByName(String tableName) {
		Statement smt = null;
		try {
			HashSet keys = new HashSet();
			DatabaseMetaData dmd = conn.getMetaData();
			ResultSet rs = dmd.getPrimaryKeys(conn.getCatalog(), null, tableName);
			while (rs.next()) keys.add(rs.getString("COLUMN_NAME").toLowerCase());
			rs.close();
			smt = conn.createStatement();
			// "limit 0,0" returns no rows but still yields the column metadata.
			rs = smt.executeQuery("select * from " + tableName + " limit 0,0");
			ResultSetMetaData md = rs.getMetaData();
			SQLTable table = new SQLTable(tableName);
			for (int i = 1; i <= md.getColumnCount(); i++) {
				String name = md.getColumnName(i);
				table.addField(new SQLTable.SQLField(name, getFieldType(md.getColumnTypeName(i)),
						keys.contains(name.toLowerCase())));
			}
			return table;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			ConnectionManager.close(smt);
		}
	}

	/**
	 * MySQL的类型名转换为java.sql.Types
	 */
	@Override
	protected int getFieldType(String typeName) {
		String type = typeName.toUpperCase();
		// Tests run top to bottom on the upper-cased name: "MEDIUMTEXT" hits TEXT, "TINYBLOB" hits
		// BLOB, "BIGINT UNSIGNED" hits BIGINT before the INT test, and "TINYINT" gives INTEGER.
		if (type.indexOf("BLOB") != -1 || type.indexOf("BINARY") != -1) return Types.BLOB;
		if (type.indexOf("TEXT") != -1) return Types.LONGVARCHAR;
		if (type.indexOf("CHAR") != -1) return Types.VARCHAR;
		if (type.indexOf("BIGINT") != -1) return Types.BIGINT;
		if (type.indexOf("INT") != -1) return Types.INTEGER;
		if (type.startsWith("DECIMAL") || type.startsWith("NUMERIC")) return Types.DECIMAL;
		if (type.startsWith("FLOAT") || type.startsWith("DOUBLE") || type.startsWith("REAL")) return Types.DOUBLE;
		// Equality rather than a prefix test, so "DATETIME" falls through to the TIMESTAMP branch.
		if (type.equals("DATE")) return Types.DATE;
		if (type.startsWith("DATETIME") || type.startsWith("TIMESTAMP")) return Types.TIMESTAMP;
		if (type.equals("TIME")) return Types.TIME;
		return Types.OTHER;
	}

	@Override
	public void addTableLineData(PreparedStatement ps, SQLTable table) throws Exception {
		for (int i = 0; i < table.length(); i++) {
			SQLTable.SQLField field = table.get(i);
			if (field.getValue() == null) {
				// Types.OTHER is replaced with VARCHAR so setNull always receives a concrete type.
				ps.setNull(i + 1, field.getFieldType() == Types.OTHER ? Types.VARCHAR : field.getFieldType());
			} else {
				ps.setObject(i + 1, field.getValue());
			}
		}
		// Executes once per call, so each call inserts exactly one row from the fields' current
		// values.
		ps.executeUpdate();
	}

	@Override
	public PreparedStatement getInsertStatement(SQLTable table) throws Exception {
		StringBuffer names = new StringBuffer();
		StringBuffer marks = new StringBuffer();
		for (int i = 0; i < table.length(); i++) {
			if (i > 0) {
				names.append(",");
				marks.append(",");
			}
			names.append(table.get(i).getFieldName());
			marks.append("?");
		}
		return conn.prepareStatement("insert into " + table.getTableName() + " (" + names + ") values (" + marks + ")");
	}

	@Override
	protected void setResult(SQLTable table, ResultSet rs) throws Exception {
		for (int i = 0; i < table.length(); i++) {
			SQLTable.SQLField field = table.get(i);
			// BLOB columns are read as byte arrays and all others as generic objects, both by
			// column name.
			field.setValue(field.getFieldType() == Types.BLOB ? rs.getBytes(field.getFieldName())
					: rs.getObject(field.getFieldName()));
		}
	}

	@Override
	protected String getTransferPageSQL(String sql, int pointer, int length) {
		// pointer is a zero-based row offset, not a page number: pointer 100 and length 50 give "
		// limit 100,50".
		return sql + " limit " + pointer + "," + length;
	}
}
