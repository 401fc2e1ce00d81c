/*
 * A menu node holding an id, name, URL, an optional target window and an ordered list of child
 * nodes, which factories build into trees or paths.
 */
package net.gartania.engine.common;

import java.util.ArrayList;

/**
 * 栏目(菜单)节点及其下级节点
 */
public class ItemNode {
	private int id;
	private String name;
	private String url;
	/** 节点自己的打开窗口,为空时使用组件的openWin */
	private String target;
	/**
	 * Children in the order add was called; get and length index into it.
	 */
	private ArrayList children = new ArrayList();

	public ItemNode(int id, String name, String url, String target) {
		this.id = id;
		this.name = name;
		this.url = url;
		this.target = target;
	}

	public void add(ItemNode child) { children.add(child); }
	public int length() { return children.size(); }
	public ItemNode get(int i) { return (ItemNode) children.get(i); }
	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getName() { return name; }
	public String getUrl() { return url; }

	/**
	 * @return 打开窗口名:节点自己的,或者defaultTarget;都没有时为null
	 */
	public String getTargetName(String defaultTarget) {
		// The node's own target wins if non-empty, else a non-empty defaultTarget, else null; a
		// null target with "_blank" gives "_blank".
		return target != null && target.length() > 0 ? target : defaultTarget != null && defaultTarget.length() > 0 ? defaultTarget : null;
	}

	/**
	 * @return 链接的target属性,如 target='_blank';没有时为""
	 */
	public String getTarget(String defaultTarget) {
		String t = getTargetName(defaultTarget);
		// The leading space lets it be appended straight into a tag: "_blank" gives "
		// target='_blank'".
		return t == null ? "" : " target='" + t + "'";
	}
}
