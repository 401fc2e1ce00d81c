/*
 * Describes a table's columns in order and carries the current row's values while rows are copied
 * between databases. addField appends every field and also records system fields in a second list,
 * so get(i) and getSysField(i) index different sequences. Each SQLField holds a column name, its
 * java.sql.Types code and a mutable value that the transfer code overwrites for every row.
 */
package net.gartania.db;

import java.util.ArrayList;

/**
 * 数据转换时的表结构及当前行的数据;系统字段为表的主键字段
 */
public class SQLTable {
	private String tableName;
	private ArrayList fields = new ArrayList();
	private ArrayList sysFields = new ArrayList();

	public SQLTable(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public void addField(SQLField field) {
		fields.add(field);
		// The flag is read once when the field is added, and SQLField offers no way to change it
		// afterwards.
		if (field.isSystemField()) sysFields.add(field);
	}

	public int length() {
		return fields.size();
	}

	public SQLField get(int i) {
		return (SQLField) fields.get(i);
	}

	public int sysLength() {
		return sysFields.size();
	}

	public SQLField getSysField(int i) {
		return (SQLField) sysFields.get(i);
	}

	/**
	 * 字段:名称,java.sql.Types类型,是否系统字段,当前行的值
	 */
	public static class SQLField {
		private String fieldName;
		private int fieldType;
		private boolean systemField;
		private Object value;

		public SQLField(String fieldName, int fieldType, boolean systemField) {
			this.fieldName = fieldName;
			this.fieldType = fieldType;
			this.systemField = systemField;
		}

		public String getFieldName() { return fieldName; }
		public int getFieldType() { return fieldType; }
		public boolean isSystemField() { return systemField; }
		public Object getValue() { return value; }
		public void setValue(Object value) { this.value = value; }
	}
}
