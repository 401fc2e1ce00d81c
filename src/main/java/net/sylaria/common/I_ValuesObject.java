/*
 * Common read and write view over named parameters and attributes, so code works the same on an
 * HTTP request or a plain map.
 */
package net.sylaria.common;

/**
 * 参数和属性的来源:请求(RequestObject)或参数表(MapObject)
 */
public interface I_ValuesObject {
	public String getParameter(String name);

	public Object getAttribute(String name);

	public void setAttribute(String name, Object value);
}
