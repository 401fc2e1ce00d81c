/*
 * Turns a component's attribute string into a map of lower-case names to values.
 */
package net.gartania.engine.control.io;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 解析组件的属性串,如 listId="3,1" openWin='_blank' level=2
 */
public class ComponentParser {
	/**
	 * A value is double-quoted, single-quoted, or an unquoted run with no spaces or quotes; groups
	 * 3, 4 and 5 hold the three forms.
	 */
	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w\\-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s\"']+))");

	/**
	 * @return 属性名(小写) -> 值
	 */
	public Map parseAttribute(String attrs) {
		HashMap map = new HashMap();
		if (attrs == null) return map;
		Matcher m = ATTRIBUTE.matcher(attrs);
		while (m.find()) {
			String value = m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5);
			// A repeated name keeps the last value, and a="" gives "".
			map.put(m.group(1).toLowerCase(), value);
		}
		return map;
	}
}
