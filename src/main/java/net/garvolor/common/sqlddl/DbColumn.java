/*
 * Immutable record of one table column, built from JDBC metadata by DbMetaDataUtil. getNullable
 * returns whatever Boolean was passed in.
 */
package net.garvolor.common.sqlddl;

/**
 * 数据表的列:名称、类型名和是否可为空
 */
public class DbColumn {
	private String column_name;
	private String type_name;
	private Boolean nullable;

	public DbColumn(String column_name, String type_name, Boolean nullable) {
		this.column_name = column_name;
		this.type_name = type_name;
		this.nullable = nullable;
	}

	public String getColumn_name() { return column_name; }
	public String getType_name() { return type_name; }
	public Boolean getNullable() { return nullable; }
}
