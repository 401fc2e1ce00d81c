/*
 * Runs DataBaseTransfer between the eform and eform_target MySQL databases in two ways: as a
 * program fed a parameter file, and through its static transferTableData call. tables drops and
 * recreates the same table on both sides, so each copy starts with empty tables.
 */
package net.gartania.db;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import net.sylaria.Db;
import net.sylaria.MainRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataBaseTransferTest {
	private static final String SOURCE = "jdbc:mysql://127.0.0.1:3306/eform?useSSL=false&characterEncoding=UTF-8";
	private static final String TARGET = "jdbc:mysql://127.0.0.1:3306/eform_target?useSSL=false&characterEncoding=UTF-8";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void tables(Connection s, Connection t, String name) throws Exception {
		// The table has a two-column primary key (k,id) and a blob column, so the copy must carry
		// composite keys and binary data.
		String ddl = "create table " + name + " (id int, k varchar(10), name varchar(20), doc blob, primary key (k,id))";
		Db.exec(s, "drop table if exists " + name, ddl);
		Db.exec(t, "drop table if exists " + name, ddl);
	}

	@Test
	public void mainCopiesTablesInPages() throws Exception {
		Connection s = Db.connect();
		Connection t = DriverManager.getConnection(TARGET, "eform", "eform");
		tables(s, t, "tr_a");
		tables(s, t, "tr_b");
		Db.exec(s, "insert into tr_a select seq, 'k', concat('名', seq), null from seq_1_to_2500",
				"insert into tr_b values (1,'x',null,x'00ff')");
		File params = new File(tmp.getRoot(), "transfer.txt");
		// The parameter file holds a type line and a "url,user,password" line for the source, the
		// same two lines for the target, then one table name per line. The blank line between tr_a
		// and tr_b still lets both tables be copied.
		Files.write(params.toPath(), ("mysql\r\n" + SOURCE + ",eform,eform\r\nmysql\r\n" + TARGET
				+ ",eform,eform\r\ntr_a\r\n\r\ntr_b\r\n").getBytes("UTF-8"));
		String out = MainRunner.run(tmp.getRoot(), "net.gartania.db.DataBaseTransfer", params.getPath());
		assertTrue(out, out.contains("表[tr_a]导入数据记录2500条"));
		assertTrue(out, out.contains("表[tr_b]导入数据记录1条"));
		assertEquals("2500", Db.value(t, "select count(*) from tr_a"));
		assertEquals("名2500", Db.value(t, "select name from tr_a where id=2500"));
		// The bytes 00 and ff must arrive unchanged, read back as hex.
		assertEquals("00FF", Db.value(t, "select hex(doc) from tr_b"));
		// Run with no arguments, the program prints its parameter error.
		assertTrue(MainRunner.run(tmp.getRoot(), "net.gartania.db.DataBaseTransfer").contains("参数传递传递错误"));

		tables(s, t, "tr_a");
		Db.exec(s, "insert into tr_a values (1,'a','x',null),(2,'a','y',null)");
		// The source is made with no type argument and the target with "mysql", and both rows with
		// the shared k value "a" are copied.
		DataBaseTransfer source = DataBaseTransfer.getInstance();
		source.setConnection(s);
		DataBaseTransfer target = DataBaseTransfer.getInstance("mysql");
		target.setConnection(t);
		DataBaseTransfer.transferTableData(source, target, "tr_a");
		assertEquals("2", Db.value(t, "select count(*) from tr_a"));
		s.close();
		t.close();
	}
}
