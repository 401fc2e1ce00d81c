/*
 * One display unit row: the id, name and state are kept as read, and the content is turned into a
 * Node when the unit is constructed.
 */
package net.gartania.engine.control.unit;

import net.gartania.engine.node.el.Node;

/**
 * 栏目列表的HTML显示单元(htmlunit_sys的一行):State为1时已编译,可用于显示
 */
public class ItemHtmlUnit {
	private int unitId;
	private String unitName;
	private int state;
	private Node simpleNode;

	public ItemHtmlUnit(int unitId, String unitName, int state, String content) {
		this.unitId = unitId;
		this.unitName = unitName;
		this.state = state;
		// Built once per unit; ObjectCache stores the unit, so the node is reused across requests.
		this.simpleNode = new Node(content);
	}

	public int getUnitId() { return unitId; }
	public String getUnitName() { return unitName; }
	public int getState() { return state; }
	public Node getSimpleNode() { return simpleNode; }
}
