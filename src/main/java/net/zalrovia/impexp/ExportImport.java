/*
 * Loads definition rows from an XML file into the platform's system tables within one transaction.
 * Each row element becomes one parameterized insert whose column list comes from the row's child
 * element names. Any error rolls back every row inserted so far and is rethrown. The object cache
 * is cleared only after a successful commit.
 */
package net.zalrovia.impexp;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import net.gartania.engine.cache.ObjectCache;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.DataSourceConfiguration;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 导入定义数据。文件中每个row元素是一个系统表的一行,子元素为其列:
 * &lt;rows&gt;&lt;row table="TemplateDefine_sys"&gt;&lt;Temp_Id&gt;5&lt;/Temp_Id&gt;...&lt;/row&gt;&lt;/rows&gt;
 */
public class ExportImport {

	/**
	 * 在一个事务中插入文件中的全部行,之后清除对象缓存
	 */
	public void importFromXmlFile(String fileName) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Rejecting a DOCTYPE stops the file from declaring entities that would pull in outside
		// content.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		NodeList rows = factory.newDocumentBuilder().parse(new File(fileName)).getDocumentElement()
				.getElementsByTagName("row");
		DataSourceConfiguration dsc = new DataSourceConfiguration();
		Connection conn = ConnectionManager.getInstance().getConnection();
		try {
			conn.setAutoCommit(false);
			for (int i = 0; i < rows.getLength(); i++) {
				Element row = (Element) rows.item(i);
				String table = row.getAttribute("table");
				// Table and column names go into the SQL text, so they are limited to system
				// tables and word characters. For example, table Menu_sys with children Id and
				// Name yields insert into Menu_sys (Id,Name) values (?,?).
				if (!dsc.isSystemTable(table) || !table.matches("\\w+")) throw new Exception("不能导入表[" + table + "]");
				StringBuffer names = new StringBuffer();
				StringBuffer marks = new StringBuffer();
				ArrayList values = new ArrayList();
				for (Node n = row.getFirstChild(); n != null; n = n.getNextSibling()) {
					// Whitespace and other non-element nodes between the columns are skipped.
					if (n.getNodeType() != Node.ELEMENT_NODE) continue;
					if (!n.getNodeName().matches("\\w+")) throw new Exception("列名[" + n.getNodeName() + "]错误");
					names.append(values.isEmpty() ? "" : ",").append(n.getNodeName());
					marks.append(values.isEmpty() ? "?" : ",?");
					values.add(n.getTextContent());
				}
				PreparedStatement ps = conn.prepareStatement("insert into " + table + " (" + names + ") values (" + marks + ")");
				// Every value is bound as a string, which leaves type conversion to the driver and
				// database.
				for (int j = 0; j < values.size(); j++) ps.setString(j + 1, (String) values.get(j));
				ps.executeUpdate();
				ps.close();
			}
			conn.commit();
		} catch (Exception ex) {
			ConnectionManager.rollback(conn);
			throw ex;
		} finally {
			ConnectionManager.close(conn);
		}
		// Reached only when the import succeeded, because an exception leaves the method earlier.
		ObjectCache.clear();
	}
}
