/*
 * Wraps the current HTTP request so permission checks receive it as one context object.
 */
package net.sylaria.common;

import javax.servlet.http.HttpServletRequest;

/**
 * 权限判断的环境:当前请求
 */
public class PermissionContext {
	private HttpServletRequest request;

	public PermissionContext(HttpServletRequest request) {
		this.request = request;
	}

	public HttpServletRequest getServletRequest() {
		return request;
	}
}
