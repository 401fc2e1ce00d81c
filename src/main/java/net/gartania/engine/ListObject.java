/*
 * Ordered list of ListField entries under a list id; fields keep insertion order and get(i) throws
 * if i is out of range.
 */
package net.gartania.engine;

import java.util.ArrayList;

/**
 * 数据列表的定义,或列表结果中的一行
 */
public class ListObject {
	private int listId;
	private ArrayList fields = new ArrayList();

	public ListObject(int listId) {
		this.listId = listId;
	}

	public int getListId() { return listId; }
	public void add(ListField field) { fields.add(field); }
	public int length() { return fields.size(); }
	public ListField get(int i) { return (ListField) fields.get(i); }
}
