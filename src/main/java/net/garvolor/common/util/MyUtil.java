/*
 * Writes a JSON string to a servlet response as UTF-8. Failures are printed to standard error and
 * are not thrown to the caller.
 */
package net.garvolor.common.util;

import javax.servlet.http.HttpServletResponse;

public class MyUtil {
	/**
	 * 以UTF-8的application/json输出
	 */
	public static void renderJson(HttpServletResponse response, String json) {
		try {
			response.setContentType("application/json;charset=UTF-8");
			response.getWriter().write(json);
			response.getWriter().flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
