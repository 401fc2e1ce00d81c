/*
 * Stores one result row for lookups by column name in any letter case: setValue and getValue both
 * lower-case the name, and the map keeps insertion order.
 */
package net.gartania.call.eo;

import java.util.LinkedHashMap;

/**
 * 查询结果中的一行:位置索引(从0开始)和按小写列名保存的值
 */
public class DataLineObject {
	private int index;
	private LinkedHashMap values = new LinkedHashMap();

	public int getIndex() { return index; }
	public void setIndex(int index) { this.index = index; }

	public void setValue(String columnName, String value) {
		values.put(columnName.toLowerCase(), value);
	}

	public String getValue(String columnName) {
		return (String) values.get(columnName.toLowerCase());
	}

	public LinkedHashMap getValues() { return values; }
}
