/*
 * Decides which tables belong to the platform itself.
 */
package net.sylaria.util;

/**
 * 数据源中平台自身使用的表
 */
public class DataSourceConfiguration {
	/**
	 * 平台的系统表:以_sys结尾的定义表和菜单资源表ResourceDefine
	 */
	public boolean isSystemTable(String tableName) {
		if (tableName == null) return false;
		String name = tableName.toLowerCase();
		// The check ignores case, so "Form_SYS" and "ResourceDefine" both count, and null gives
		// false.
		return name.endsWith("_sys") || name.equals("resourcedefine");
	}
}
