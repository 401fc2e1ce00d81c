/*
 * Base for database-specific managers. It holds a JDBC connection that callers set and read, plus
 * the configured database type, which is read once when the class loads.
 */
package net.sylaria.common;

import java.sql.Connection;

import net.sylaria.util.Configuration;

/**
 * 各数据库管理器的基类,子类按数据库类型放在同名的包中
 */
public abstract class A_DbManager {
	/**
	 * 配置的数据库类型,如mysql,即子类所在的包名
	 */
	public static final String DEFAULT_DATABASE = Configuration.getInstance().getDb_Type();

	/**
	 * Supplied by the caller through setConnection; nothing here opens or closes it.
	 */
	protected Connection conn = null;

	public void setConnection(Connection conn) {
		this.conn = conn;
	}

	public Connection getConnection() {
		return conn;
	}
}
