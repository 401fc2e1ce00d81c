/*
 * Checks ConnectionManager against the live database. The default connection lands in the schema
 * eform, and the commit, rollback and setAutoCommit helpers act on a real transaction. The close
 * helpers accept null and an already closed connection. A second test opens a connection from a
 * named configuration file.
 */
package net.sylaria.common;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

public class ConnectionManagerTest {
	@Test
	public void connectsAsConfiguredAndHandlesTransactions() throws Exception {
		Connection conn = ConnectionManager.getInstance().getConnection();
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery("select database()");
		assertTrue(rs.next());
		assertEquals("eform", rs.getString(1));
		// The table is InnoDB so that rollback has an effect, and it is temporary, so it lives
		// only as long as this connection.
		stmt.execute("create temporary table cm_t (id int) engine=InnoDB");
		ConnectionManager.setAutoCommit(conn, false);
		assertFalse(conn.getAutoCommit());
		stmt.execute("insert into cm_t values (1)");
		ConnectionManager.rollback(conn);
		stmt.execute("insert into cm_t values (2)");
		ConnectionManager.commit(conn);
		ConnectionManager.setAutoCommit(conn, true);
		rs = stmt.executeQuery("select sum(id) from cm_t");
		rs.next();
		// Only the row inserted after the rollback survives: value 1 was rolled back and value 2
		// committed, so the sum is 2.
		assertEquals(2, rs.getInt(1));
		ConnectionManager.close(rs);
		ConnectionManager.close(stmt);
		ConnectionManager.close(conn);
		assertTrue(conn.isClosed());
		// Closing null and closing the same connection a second time must not throw.
		ConnectionManager.close((Connection) null);
		ConnectionManager.close(conn);
	}

	@Test
	public void namedConfigurationFile() throws Exception {
		Connection conn = ConnectionManager.getInstance().getConnection("configuration.xml");
		assertTrue(conn.isValid(2));
		conn.close();
	}
}
