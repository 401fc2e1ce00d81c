/*
 * MySQL version of the generic data process manager: turns result rows into DataLineObjects keyed
 * by column label and pages SQL by appending a LIMIT clause.
 */
package net.gartania.call.manager.mysql;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import net.gartania.call.eo.DataLineObject;

public class CommonDataProcessManager extends net.gartania.call.manager.CommonDataProcessManager {

	@Override
	protected DataLineObject getDataLineObject(ResultSet rs, int index) throws Exception {
		DataLineObject line = new DataLineObject();
		line.setIndex(index);
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			line.setValue(md.getColumnLabel(i), rs.getString(i));
		}
		return line;
	}

	/**
	 * 页号从1开始
	 */
	@Override
	protected String getPaginationSql(String sql, int pageSize, int pageNumber) {
		// Page 3 of size 20 gives start 40, so " limit 40,20"; page 1, 0 or a negative number all
		// start at row 0.
		int start = pageNumber > 1 ? (pageNumber - 1) * pageSize : 0;
		return sql + " limit " + start + "," + pageSize;
	}
}
