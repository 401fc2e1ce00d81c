/*
 * Walks every table definition in usertabledefine_sys. For each one whose table exists in the
 * database, it asks the database-specific TableManager to add the fields that are defined but
 * missing. One connection serves the whole run and is closed at the end. Results can optionally go
 * to a UTF-8 log file in WEB-INF, one line per table.
 */
package net.zalrovia.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;

import net.sylaria.common.ConnectionManager;
import net.zalrovia.manager.TableManager;

/**
 * 按表定义同步数据库中的表:为已建立的表添加定义中有而表中没有的字段
 */
public class SynchronizeTableField {
	/** 同步结果文件,在WEB-INF目录中 */
	public static final String LOG_FILE = "SynTableField.log";
	private String webInfPath;
	private boolean withFiles;

	public SynchronizeTableField(String webInfPath) {
		this.webInfPath = webInfPath;
	}

	/**
	 * 是否将同步结果写入WEB-INF中的SynTableField.log
	 */
	public void doWithFiles(boolean withFiles) {
		this.withFiles = withFiles;
	}

	public void doSynchronize() throws Exception {
		Connection conn = ConnectionManager.getInstance().getConnection();
		// The log file is opened only when file output is switched on and a WEB-INF path was
		// given.
		PrintStream log = withFiles && webInfPath != null
				? new PrintStream(new FileOutputStream(new File(webInfPath, LOG_FILE)), true, "UTF-8") : null;
		try {
			TableManager tm = TableManager.getInstance();
			tm.setConnection(conn);
			ArrayList ids = new ArrayList();
			ResultSet rs = conn.createStatement().executeQuery("select Id,DbTableName from usertabledefine_sys order by Id");
			while (rs.next()) ids.add(new Object[] { new Integer(rs.getInt(1)), rs.getString(2) });
			rs.close();
			for (int i = 0; i < ids.size(); i++) {
				Object[] table = (Object[]) ids.get(i);
				int id = ((Integer) table[0]).intValue();
				// A definition whose table name is not found in the database metadata is skipped
				// without a log line.
				ResultSet tables = conn.getMetaData().getTables(conn.getCatalog(), null, (String) table[1], null);
				boolean exists = tables.next();
				tables.close();
				if (!exists) continue;
				String message = tm.addMissingFields(id);
				// Under JDBC, switching auto-commit on commits any transaction still open, so each
				// table's changes are committed before the next table is processed.
				conn.setAutoCommit(true);
				// A null message means success and is logged as ok.
				if (log != null) log.println(table[1] + ": " + (message == null ? "ok" : message));
			}
		} finally {
			if (log != null) log.close();
			ConnectionManager.close(conn);
		}
	}
}
