package net.sylaria;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import net.sylaria.common.ConnectionManager;

/** Test access to the MariaDB that db/setup.sh started. */
public class Db {
	public static Connection connect() throws Exception {
		return ConnectionManager.getInstance().getConnection();
	}

	public static void exec(Connection conn, String... sqls) throws Exception {
		Statement stmt = conn.createStatement();
		for (String sql : sqls) stmt.execute(sql);
		stmt.close();
	}

	/** The first column of the first row, as a string (null when there is no row). */
	public static String value(Connection conn, String sql) throws Exception {
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		String v = rs.next() ? rs.getString(1) : null;
		stmt.close();
		return v;
	}
}
