/*
 * Static helpers for the engine: a check on values about to be put into SQL text, access to the
 * query string, and a transactional save of a context's tables.
 */
package net.gartania.engine.common;

import java.sql.Connection;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.DataEngine;
import net.gartania.engine.TableObject;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.ConnectionManager;

/**
 * 模板引擎的常用处理
 */
public class Tools {
	/**
	 * 拼入SQL的值中不允许出现的引号、注释、语句分隔符和SQL关键字
	 */
	private static final Pattern SQL_KEYWORD = Pattern.compile(
			"['\"`;\\\\]|--|/\\*|\\b(select|insert|update|delete|drop|truncate|alter|create|union|exec|execute)\\b",
			Pattern.CASE_INSENSITIVE);

	/**
	 * 检查将放入SQL语句的值,含有SQL关键字或引号时抛出异常
	 */
	public static void checkKeyword(String value) throws Exception {
		// null passes. Keywords match only as whole words, so "selection" passes, but "1;drop" or
		// "a--b" throws.
		if (value != null && SQL_KEYWORD.matcher(value).find()) {
			throw new Exception("参数中含有非法字符或关键字:" + value);
		}
	}

	/**
	 * @return 请求的查询串(不含"?"),没有时为""
	 */
	public static String getQueryString(HttpServletRequest request) {
		String query = request.getQueryString();
		return query == null ? "" : query;
	}

	/**
	 * 在一个事务中保存上下文中各表的当前记录:操作类型为0时新增,否则修改
	 */
	public static void saveFormData(TemplateContext context) throws Exception {
		TableObject[] tables = context.getTables();
		if (tables == null) return;
		// All tables share one connection and one transaction. Every save commits together, or on
		// any failure all are rolled back before the exception is rethrown; the connection is
		// closed either way.
		Connection conn = DataEngine.getConnection(context.getTemplate());
		try {
			conn.setAutoCommit(false);
			UserDataManager udm = new UserDataManager();
			udm.setConnection(conn);
			for (int i = 0; i < tables.length; i++) udm.saveTable(tables[i]);
			conn.commit();
		} catch (Exception ex) {
			ConnectionManager.rollback(conn);
			throw ex;
		} finally {
			ConnectionManager.close(conn);
		}
	}
}
