/*
 * Turns a string into a Date by trying the fixed patterns in turn and returning the first parse
 * that succeeds. Null and Date values are returned as they are.
 */
package net.garvolor.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期字符串转换为日期:yyyy-MM-dd HH:mm:ss、yyyy-MM-dd HH:mm或yyyy-MM-dd
 */
public class DateConverter {
	/**
	 * Longer patterns come first because parse may stop before the end of the text, so a date-only
	 * pattern would accept text that has a time and drop the time.
	 */
	private static final String[] PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	public Object convert(Class type, Object value) {
		if (value == null || value instanceof Date) return value;
		String text = value.toString().trim();
		for (int i = 0; i < PATTERNS.length; i++) {
			SimpleDateFormat df = new SimpleDateFormat(PATTERNS[i]);
			df.setLenient(false);
			try {
				return df.parse(text);
			} catch (Exception ex) {
			}
		}
		throw new IllegalArgumentException("不能转换为日期:" + text);
	}
}
