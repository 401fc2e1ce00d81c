/*
 * Builds the MySQL query that returns the resource with the given id and every ResourceDefine row
 * whose hierarchy starts with that resource's hierarchy, using left() for the prefix test.
 */
package net.gartania.call.manager.mysql;

/**
 * 资源管理者
 *
 */
public class ResourceManager extends net.gartania.call.manager.ResourceManager {

	@Override
	protected String getListResourceSql(int id) {
		String sql="select a.* from ResourceDefine a,ResourceDefine b "
			+"where b.Id="+id+" and left(a.hierarchy,length(b.hierarchy))=b.hierarchy "
			+"and length(a.hierarchy) >=length(b.hierarchy)";
		return sql;
	}

}
