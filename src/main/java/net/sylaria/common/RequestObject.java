/*
 * Adapts an HTTP request to I_ValuesObject by passing every call straight to the request.
 * Attributes set here are therefore visible to any later code using that request.
 */
package net.sylaria.common;

import javax.servlet.http.HttpServletRequest;

/**
 * 以http请求为来源的参数和属性
 */
public class RequestObject implements I_ValuesObject {
	private HttpServletRequest request;

	public RequestObject(HttpServletRequest request) {
		this.request = request;
	}

	public String getParameter(String name) {
		return request.getParameter(name);
	}

	public Object getAttribute(String name) {
		return request.getAttribute(name);
	}

	public void setAttribute(String name, Object value) {
		request.setAttribute(name, value);
	}
}
