/*
 * Builds menu trees and paths from resource beans read by ResourceManager. Both methods sort the
 * beans by hierarchy code, so a parent, whose code is a prefix of its children's, comes before
 * them. getTopNode then links each bean under its parent by parentId and depth. getPathNode keeps
 * the beans whose code is a prefix of the target's.
 */
package net.gartania.engine.common;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import net.gartania.call.eo.ResourceBean;
import net.gartania.call.manager.ResourceManager;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.util.StringTools;

/**
 * 以菜单资源(ResourceDefine,经ResourceManager读取)为栏目的节点工厂。层次码每层三位
 */
public class ResourceItemNodeFactory implements I_ItemNodeFactory {
	private ResourceManager manager = ResourceManager.getInstance();

	public void setConnection(Connection conn) {
		manager.setConnection(conn);
	}

	/**
	 * 菜单资源不区分读取权限,所有节点都可读取
	 */
	public void setAccessRight(int rightType) {
	}

	private static ResourceBean[] sorted(ResourceBean[] beans) {
		// A null from the manager becomes an empty array; otherwise the array is sorted in place
		// and returned.
		if (beans == null) return new ResourceBean[0];
		Arrays.sort(beans, new Comparator() {
			public int compare(Object a, Object b) {
				return ((ResourceBean) a).getHierarchy().compareTo(((ResourceBean) b).getHierarchy());
			}
		});
		return beans;
	}

	private static ItemNode node(ResourceBean bean) {
		return new ItemNode(bean.getId(), bean.getName(), bean.getUrl(), null);
	}

	public ItemNode getTopNode(String nodId, I_ValuesObject request, int method, int maxLevel) throws Exception {
		// Anything that is not an integer starts from id 0.
		int id = StringTools.isInteger(nodId) ? Integer.parseInt(nodId) : 0;
		ResourceBean[] beans = sorted(manager.getHierarchyResourceById(id));
		// Placeholder root, replaced when a bean carries the requested id.
		ItemNode top = new ItemNode(0, "", null, null);
		String topHierarchy = "";
		HashMap nodes = new HashMap();
		for (int i = 0; i < beans.length; i++) {
			if (beans[i].getId() == id) {
				top = node(beans[i]);
				topHierarchy = beans[i].getHierarchy();
				nodes.put(new Integer(id), top);
			}
		}
		for (int i = 0; i < beans.length; i++) {
			ResourceBean bean = beans[i];
			// Depth in three-character levels below the start: start "001" and bean "001002003"
			// give (9-3)/3 = 2.
			int depth = (bean.getHierarchy().length() - topHierarchy.length()) / 3;
			// maxLevel 0 keeps depth 1 only; -1 keeps all depths.
			if (bean.getId() == id || depth < 1 || (maxLevel >= 0 && depth > maxLevel + 1)) continue;
			ItemNode parent = (ItemNode) nodes.get(new Integer(bean.getParentId()));
			// A deeper bean whose parent was skipped is dropped too; a depth-1 bean without a
			// registered parent goes under top.
			if (parent == null && depth > 1) continue;
			ItemNode n = node(bean);
			(parent == null ? top : parent).add(n);
			nodes.put(new Integer(bean.getId()), n);
		}
		return top;
	}

	public ItemNode getPathNode(String nodId, int method, int maxLevel) throws Exception {
		ItemNode path = new ItemNode(0, "", null, null);
		ResourceBean current = StringTools.isInteger(nodId) ? manager.getResourceById(Integer.parseInt(nodId)) : null;
		if (current == null) return path;
		ResourceBean[] beans = sorted(manager.getHierarchyResourceById(0));
		for (int i = 0; i < beans.length; i++) {
			// A prefix match in sorted order yields the top level down to the node itself: target
			// "001002" takes "001" and then "001002".
			if (current.getHierarchy().startsWith(beans[i].getHierarchy())) path.add(node(beans[i]));
		}
		return path;
	}
}
