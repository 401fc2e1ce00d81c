/*
 * Supplies a JDBC connection and throws any failure to the caller.
 */
package net.sylaria.common;

import java.sql.Connection;

/**
 * 提供数据库连接的接口
 */
public interface I_DataBaseConnector {
	public Connection getConnection() throws Exception;
}
