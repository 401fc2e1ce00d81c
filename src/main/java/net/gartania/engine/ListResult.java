/*
 * Ordered rows of a list result; rows keep insertion order and are addressed by zero-based index.
 */
package net.gartania.engine;

import java.util.ArrayList;

/**
 * 数据列表的结果:每行为一个带值的ListObject
 */
public class ListResult {
	private ArrayList rows = new ArrayList();

	public void add(ListObject row) { rows.add(row); }
	public int length() { return rows.size(); }
	public ListObject get(int i) { return (ListObject) rows.get(i); }
}
