/*
 * The field is package-private and has no setter, so only code in net.gartania.db can fill it.
 */
package net.gartania.db;

import java.util.ArrayList;

/**
 * 复制记录的语句:每个表一条insert-select语句,{T}为新记录的标识,{O}为源记录的标识
 */
public class DataCopyObject {
	ArrayList executeSql;

	public ArrayList getExecuteSql() {
		return executeSql;
	}
}
