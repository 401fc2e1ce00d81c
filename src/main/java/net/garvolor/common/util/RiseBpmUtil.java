/*
 * Joins two strings with a separator and returns append alone when str is null or empty. When str
 * is not empty, a null append becomes the text "null".
 */
package net.garvolor.common.util;

public class RiseBpmUtil {
	/**
	 * 以逗号连接:genCustomStr("a", "b")为"a,b",前一部分为空时为"b"
	 */
	public static String genCustomStr(String str, String append) {
		return genCustomStr(str, append, ",");
	}

	/**
	 * 以separator连接:genCustomStr("a", "?", "=")为"a=?",前一部分为空时为append
	 */
	public static String genCustomStr(String str, String append, String separator) {
		return str == null || str.length() == 0 ? append : str + separator + append;
	}
}
