package net.gartania.engine.common;

import java.util.regex.Pattern;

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
		if (value != null && SQL_KEYWORD.matcher(value).find()) {
			throw new Exception("参数中含有非法字符或关键字:" + value);
		}
	}
}
