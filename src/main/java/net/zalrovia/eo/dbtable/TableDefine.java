/*
 * Plain bean for one user table definition, read and written by TableManager.
 */
package net.zalrovia.eo.dbtable;

/**
 * 自定义表的定义(usertabledefine_sys的一行)
 */
public class TableDefine {
	private int id;
	/** 数据库中的表名 */
	private String eglName;
	/**
	 * importTableDefine fills this field, businessName and alias with the same table name.
	 */
	private String oldTableName;
	private String businessName;
	private String sqlStatement;
	private String memo;
	private String alias;
	/**
	 * getTableDefineFromResultSet reads this value from the TabType column.
	 */
	private int tabType;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getEglName() { return eglName; }
	public void setEglName(String eglName) { this.eglName = eglName; }
	public String getOldTableName() { return oldTableName; }
	public void setOldTableName(String oldTableName) { this.oldTableName = oldTableName; }
	public String getBusinessName() { return businessName; }
	public void setBusinessName(String businessName) { this.businessName = businessName; }
	public String getSqlStatement() { return sqlStatement; }
	public void setSqlStatement(String sqlStatement) { this.sqlStatement = sqlStatement; }
	public String getMemo() { return memo; }
	public void setMemo(String memo) { this.memo = memo; }
	public String getAlias() { return alias; }
	public void setAlias(String alias) { this.alias = alias; }
	public int getTabType() { return tabType; }
	public void setTabType(int tabType) { this.tabType = tabType; }
}
