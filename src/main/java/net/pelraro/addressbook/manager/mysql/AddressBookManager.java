/*
 * Builds MySQL-dialect SQL for the generic AddressBookManager: a query for one user field across a
 * department subtree, and a LIMIT-paged form of a given query.
 */
package net.pelraro.addressbook.manager.mysql;

public class AddressBookManager extends net.pelraro.addressbook.manager.AddressBookManager
{
	protected String getCompositeSql(String fieldName,String departmentIds)
	{
		// A user qualifies when their organization's hierarchy starts with a listed department's
		// hierarchy, which covers its descendants; departmentIds is spliced in as a ready
		// comma-separated list.
		return new StringBuilder("select a.").append(fieldName)
											 .append(" from SystemUser a, organization b,organization c where b.organizeId in(")
											 .append(departmentIds)
											 .append(") and b.hierarchy = LEFT(c.hierarchy, LENGTH(b.hierarchy))")
											 .append(" and a.organizeId=c.organizeId")
											 .toString();
	}

	protected String getSearchLinkmanSql(String sql,int pageNum,int pageSize)
	{
		int startPos=0;

		if(pageNum>=1)
		{
			// Page 3 of size 20 gives "limit 40,20"; a page number below 1 starts at row 0.
			startPos=(pageNum-1)*pageSize;
		}
		
		return new StringBuilder(String.valueOf(sql))
						 .append(" limit ")
						 .append(startPos)
						 .append(",")
						 .append(pageSize)
						 .toString();
	}
}
