/*
 * String helpers for null defaults, number and date checks, date formatting and parsing,
 * JavaScript escaping and header encoding. isDate and stringToTimestamp share one private parser,
 * so both accept exactly the same inputs.
 */
package net.sylaria.util;

import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 字符串常用处理
 */
public class StringTools {
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_FORMAT = "yyyy-MM-dd";

	public static String ifNull(String value) {
		return value == null ? "" : value;
	}

	/**
	 * null或只含空白字符
	 */
	public static boolean isBlankStr(String value) {
		return value == null || value.trim().length() == 0;
	}

	/**
	 * null或长度为0
	 */
	public static boolean isEmptyString(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * 可带符号的十进制整数
	 */
	public static boolean isInteger(String value) {
		// Digits only, with an optional sign: "+12" passes, while "1.0" and "" do not.
		return value != null && value.matches("[+-]?\\d+");
	}

	/**
	 * 可带符号和小数部分的十进制数
	 */
	public static boolean isNumeric(String value) {
		// Accepts "1.", ".5" and "-3.25"; a lone "." or a sign on its own fails.
		return value != null && value.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");
	}

	/**
	 * 是否为yyyy-MM-dd或yyyy-MM-dd HH:mm:ss格式的日期
	 */
	public static boolean isDate(String value) {
		return parseDate(value) != null;
	}

	private static Date parseDate(String value) {
		if (isBlankStr(value)) return null;
		// Input longer than ten characters after trimming is read as date and time; anything
		// shorter is read as a date only.
		String format = value.trim().length() > 10 ? DATE_TIME_FORMAT : DATE_FORMAT;
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
		// Non-lenient mode rejects out-of-range parts, such as month 13, instead of rolling them
		// over.
		SimpleDateFormat df = new SimpleDateFormat(format);
		df.setLenient(false);
		try {
			return df.parse(value.trim());
		} catch (Exception ex) {
			return null;
		}
	}

	public static String dateToString(Date date) {
		// Null becomes an empty string rather than an error.
		return date == null ? "" : new SimpleDateFormat(DATE_TIME_FORMAT).format(date);
	}

	public static String dateToString(ResultSet rs, String columnName) throws Exception {
		return dateToString(rs.getTimestamp(columnName));
	}

	public static Timestamp getCurrentSqlTime() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * 日期字符串转换为时间戳,不是日期时返回null
	 */
	public static Timestamp stringToTimestamp(String value) {
		Date date = parseDate(value);
		return date == null ? null : new Timestamp(date.getTime());
	}

	/**
	 * 转换为可以放在javascript字符串常量中的内容
	 */
	public static String toJavaScript(String value) {
		if (value == null) return "";
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\': buf.append("\\\\"); break;
			case '"': buf.append("\\\""); break;
			case '\'': buf.append("\\'"); break;
			case '\r': buf.append("\\r"); break;
			case '\n': buf.append("\\n"); break;
			// Escaping < stops a sequence such as </script> inside the string from closing an
			// enclosing script element.
			case '<': buf.append("\\x3C"); break;
			default: buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * 中文转换为ISO-8859-1下的GBK字节,用于下载文件名等http头
	 */
	public static String u2a(String value) {
		if (value == null) return null;
		try {
			// Each GBK byte becomes one ISO-8859-1 character, so a header written as ISO-8859-1
			// carries the original GBK bytes; a two-byte Chinese character becomes two characters.
			return new String(value.getBytes("GBK"), "ISO-8859-1");
		} catch (UnsupportedEncodingException ex) {
			return value;
		}
	}
}
