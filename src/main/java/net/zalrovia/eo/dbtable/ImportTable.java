/*
 * Pairs a database table name with its definition state, for listing tables that can be imported.
 * Neither value changes after construction.
 */
package net.zalrovia.eo.dbtable;

/**
 * 数据库中可导入为自定义表的表
 */
public class ImportTable {
	private String tableName;
	/** 0为尚未定义 */
	private int state;

	public ImportTable(String tableName, int state) {
		this.tableName = tableName;
		this.state = state;
	}

	public String getTableName() { return tableName; }
	public int getState() { return state; }
}
