/*
 * Fills the template context with sample entries for a page to use: this object under "wyc001", a
 * plain string, and a dynamic title. It also prints the first field name of the first table, and
 * rewrites one value in the list result. As a database connector, it returns JDBC connections.
 */
package net.belsanor;

import java.sql.Connection;
import java.sql.DriverManager;

import net.gartania.engine.ListResult;
import net.gartania.engine.TableObject;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.TemplateContext;
import net.sylaria.common.I_DataBaseConnector;

public class TestShowAction implements I_TemplateAction,I_DataBaseConnector{

	public int execute(TemplateContext context) throws Exception {
		System.out.println("Execute......");
		context.put("wyc001",this);
		context.put("xxx","ffffffffffffffffff");
		context.put("$_query_dynamic_title","测试的标题动态获取。。。");
		
		TableObject[] obj=context.getTables();//获取数据表
		if (obj!=null){
			// Assumes the first table has at least one field; an empty array or table makes this
			// line throw.
			System.out.println(obj[0].get(0).getFieldName());
		}
		
		ListResult result=context.getListResult();
		if (result!=null){
			// Replaces the value of the second field in the first list row; it needs at least one
			// row with two fields.
			result.get(0).get(1).setListFieldValue("测试改变....");
		}
		
		return 1;
	}

	public String getErrorMessage() {
		return null;
	}
	public String test(String name){
		return "calling function"+name;
	}
	public Connection getConnection() throws Exception{
		// Loading the driver class before DriverManager lets the driver register itself; the URL,
		// user and password are fixed.
		Class.forName("org.gjt.mm.mysql.Driver");
		return DriverManager.getConnection("jdbc:mysql://localhost:3306/test?useUnicode=true&characterEncoding=GBK","root","PASSWORD_PLACEHOLDER");
	}
}
