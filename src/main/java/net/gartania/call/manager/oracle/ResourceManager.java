/*
 * Builds the Oracle query that returns the resource with the given id and every ResourceDefine row
 * whose hierarchy starts with that resource's hierarchy; substr() does the prefix test, and Oracle
 * reads start 0 as 1.
 */
package net.gartania.call.manager.oracle;

/**
 * 资源管理者
 *
 */
public class ResourceManager extends net.gartania.call.manager.ResourceManager {

	@Override
	protected String getListResourceSql(int id) {
		String sql="select a.* from ResourceDefine a,ResourceDefine b "
			+"where b.Id="+id+" and substr(a.hierarchy,0,length(b.hierarchy))=b.hierarchy "
			+"and length(a.hierarchy) >=length(b.hierarchy)";
		return sql;
	}
	
}
