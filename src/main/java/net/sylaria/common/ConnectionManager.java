/*
 * Opens JDBC connections from configuration and closes, commits or rolls back JDBC objects without
 * throwing. A connection comes from a JNDI data source when the configuration says pool, and
 * otherwise from DriverManager using the configured driver, URL, user and password. The close
 * helpers swallow every exception, while the commit, rollback and auto-commit helpers print the
 * stack trace and carry on. All of these helpers accept null.
 */
package net.sylaria.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import net.sylaria.util.Configuration;

/**
 * 按configuration.xml的数据库配置获取连接
 */
public class ConnectionManager {
	public static final String DEFAULT_CONFIG_NAME = "configuration.xml";
	private static ConnectionManager manager = new ConnectionManager();

	private ConnectionManager() {
	}

	public static ConnectionManager getInstance() {
		return manager;
	}

	public Connection getConnection() throws Exception {
		return getConnection(Configuration.getInstance());
	}

	/**
	 * @param configName 应用程序根目录下的配置文件名,缺省为configuration.xml
	 */
	public Connection getConnection(String configName) throws Exception {
		// A null name or the default file name reuses the shared Configuration instance; any other
		// name is read from that file under the application root on every call.
		if (configName == null || configName.equals(DEFAULT_CONFIG_NAME)) {
			return getConnection();
		}
		return getConnection(Configuration.getConfigFromFile(Configuration.getRootPath(this) + configName));
	}

	private Connection getConnection(Configuration conf) throws Exception {
		// 连接池方式时通过JNDI获取数据源
		if (conf.getDataBaseConnType() == Configuration.CONNECTION_TYPE_DB_POOL) {
			DataSource ds = (DataSource) new InitialContext().lookup(conf.getJndi());
			return ds.getConnection();
		}
		// Loads the driver class so DriverManager can find it before the connection is opened.
		Class.forName(conf.getDb_Driver());
		return DriverManager.getConnection(conf.getDB_Url(), conf.getDb_User(), conf.getDb_Password());
	}

	public static void close(Connection conn) {
		try {
			// A connection that is already closed is left alone.
			if (conn != null && !conn.isClosed()) conn.close();
		} catch (Exception ex) {
		}
	}

	public static void close(Statement stmt) {
		try {
			if (stmt != null) stmt.close();
		} catch (Exception ex) {
		}
	}

	public static void close(ResultSet rs) {
		try {
			if (rs != null) rs.close();
		} catch (Exception ex) {
		}
	}

	public static void setAutoCommit(Connection conn, boolean autoCommit) {
		try {
			if (conn != null) conn.setAutoCommit(autoCommit);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void commit(Connection conn) {
		try {
			if (conn != null) conn.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void rollback(Connection conn) {
		try {
			if (conn != null) conn.rollback();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
