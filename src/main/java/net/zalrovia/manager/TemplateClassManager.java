/*
 * Builds and edits a tree of template classes in templateClassDefine_sys, where a class's
 * hierarchy code is its parent's code plus one three-digit segment, so "001002" is the second
 * child of "001". getInstance loads a subclass for one database type, and that subclass supplies
 * the SQL text for the abstract methods. addTemplateClass and moveTemplateClass each get the next
 * free code from getNewHierarchy before they write anything. Every method works on the inherited
 * conn field, which must hold an open connection.
 */
package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;

/**
 * 模板类管理器基类:模板类按层次码(每层三位数字)组成树
 */
public abstract class TemplateClassManager extends A_DbManager {

	public static TemplateClassManager getInstance() {
		return getInstance(null);
	}

	/**
	 * The class name is put together from the type, so "mysql" loads
	 * net.zalrovia.manager.mysql.TemplateClassManager, and null uses DEFAULT_DATABASE.
	 */
	public static TemplateClassManager getInstance(String db_Type) {
		TemplateClassManager tm = null;
		try {
			tm = (TemplateClassManager) Class.forName("net.zalrovia.manager."
					+ (db_Type == null ? DEFAULT_DATABASE : db_Type) + ".TemplateClassManager").newInstance();
		} catch (Exception ex) {
			// Any failure, such as a missing class or one that is not a subclass, is printed and
			// the method returns null.
			ex.printStackTrace();
		}
		return tm;
	}

	protected abstract String getChildHierarchySql(int id);

	protected abstract String getTopHierarchySql();

	protected abstract String getAddTemplateClassSql();

	protected abstract String getUpdateTemplateClassSql(String len, String oldHierarchy);

	protected abstract String getOrderOneTemplateClass(String resHierarchy, String newHierarchy);

	/**
	 * 添加模板类
	 * @param parentId 上级类的Id,小于等于0时为顶层类
	 * @return 新类的层次码
	 */
	public String addTemplateClass(int parentId, String name) throws Exception {
		String hierarchy = getNewHierarchy(parentId);
		PreparedStatement ps = conn.prepareStatement(getAddTemplateClassSql());
		try {
			// Any parentId of 0 or less is stored as 0, which marks a top-level class.
			ps.setInt(1, parentId > 0 ? parentId : 0);
			ps.setString(2, name);
			ps.setString(3, hierarchy);
			ps.executeUpdate();
		} finally {
			ConnectionManager.close(ps);
		}
		return hierarchy;
	}

	/**
	 * 将模板类及其子树移到新的上级类下
	 * @return 该类新的层次码
	 */
	public String moveTemplateClass(int id, int newParentId) throws Exception {
		Statement stmt = conn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery("select hierarchy from templateClassDefine_sys where Id=" + id);
			if (!rs.next()) throw new Exception("模板类[" + id + "]不存在");
			String oldHierarchy = rs.getString(1);
			// The new code comes from the new parent's current children, before any row moves.
			String newHierarchy = getNewHierarchy(newParentId);
			// The old code's length goes to the subclass SQL as text, so "001002" passes "6".
			stmt.executeUpdate(getUpdateTemplateClassSql(String.valueOf(oldHierarchy.length()), oldHierarchy));
			stmt.executeUpdate(getOrderOneTemplateClass(oldHierarchy, newHierarchy));
			stmt.executeUpdate("update templateClassDefine_sys set parentId=" + (newParentId > 0 ? newParentId : 0)
					+ " where Id=" + id);
			return newHierarchy;
		} finally {
			ConnectionManager.close(stmt);
		}
	}

	/**
	 * 上级类下一个子类的层次码:上级层次码加上已有最大子层次的末三位加一
	 */
	private String getNewHierarchy(int parentId) throws Exception {
		String parent = "";
		String maxChild = null;
		Statement stmt = conn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(parentId > 0 ? getChildHierarchySql(parentId) : getTopHierarchySql());
			while (rs.next()) {
				String h = rs.getString(1);
				if (h == null) continue;
				if (parentId > 0 && (parent.length() == 0 || h.length() < parent.length())) {
					if (parent.length() > 0) maxChild = parent;
					parent = h;
				} else {
					maxChild = h;
				}
			}
		} finally {
			ConnectionManager.close(stmt);
		}
		if (parentId > 0 && parent.length() == 0) throw new Exception("上级模板类[" + parentId + "]不存在");
		// Example: parent "001" with last child "001004" gives 4 + 1 and the code "001005". With
		// no children the code ends in "001". After 999 the format gives four digits.
		int next = maxChild == null ? 1 : Integer.parseInt(maxChild.substring(maxChild.length() - 3)) + 1;
		return parent + String.format("%03d", next);
	}
}
