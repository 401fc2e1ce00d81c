/*
 * Adapts a plain map to I_ValuesObject. Parameters are read from the given map, while attributes
 * live in a separate map and never touch it.
 */
package net.sylaria.common;

import java.util.HashMap;
import java.util.Map;

/**
 * 以参数表为来源的参数,属性另存在本对象中
 */
public class MapObject implements I_ValuesObject {
	private Map parameters;
	private HashMap attributes = new HashMap();

	public MapObject(Map parameters) {
		// A null map becomes an empty one, so every lookup returns null instead of failing.
		this.parameters = parameters == null ? new HashMap() : parameters;
	}

	public String getParameter(String name) {
		Object value = parameters.get(name);
		// Values that are not strings are converted; for example, an Integer 5 reads as "5".
		return value == null ? null : value.toString();
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}
}
