/*
 * Hands out numbers from a named counter row in Sequence_sys. It uses a connection the caller
 * owns, which is never closed here.
 */
package net.zalrovia.manager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.sylaria.common.ConnectionManager;

/**
 * 按名称配置的序列(Sequence_sys),没有配置该名称时返回0
 */
public class SequenceManager {
	private String name;
	private Connection conn;

	public SequenceManager(String name, Connection conn) {
		this.name = name;
		this.conn = conn;
	}

	/**
	 * @return 下一个序列值;没有配置或出错时返回0
	 */
	public int getNextSequence() {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Incrementing first and reading back afterwards returns the incremented value:
			// CurrentValue 7 becomes 8, and 8 is returned.
			ps = conn.prepareStatement("update Sequence_sys set CurrentValue=CurrentValue+1 where Name=?");
			ps.setString(1, name);
			// No matching row means the name is not configured, so 0 is returned without the read.
			if (ps.executeUpdate() == 0) return 0;
			ps.close();
			ps = conn.prepareStatement("select CurrentValue from Sequence_sys where Name=?");
			ps.setString(1, name);
			rs = ps.executeQuery();
			return rs.next() ? rs.getInt(1) : 0;
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
		}
	}
}
