/*
 * Oracle counterpart of the MySQL manager: the same subtree query written with substr, and paging
 * done through ROWNUM in an outer select.
 */
package net.pelraro.addressbook.manager.oracle;

public class AddressBookManager extends net.pelraro.addressbook.manager.AddressBookManager
{
	protected String getCompositeSql(String fieldName, String departmentIds)
	{
		// Oracle treats a substr start of 0 as 1, so this compares the first LENGTH(b.hierarchy)
		// characters of c.hierarchy with b.hierarchy.
		return new StringBuilder("select a.").append(fieldName)
											 .append(" from SystemUser a, organization b,organization c where b.organizeId in(")
											 .append(departmentIds)
											 .append(") and b.hierarchy = substr(c.hierarchy,0,LENGTH(b.hierarchy))")
											 .append(" and a.organizeId=c.organizeId")
											 .toString();
	}

	protected String getSearchLinkmanSql(String sql,int pageNum,int pageSize)
	{
		int startPos=0;

		if(pageNum>=1)
		{
			startPos=(pageNum-1)*pageSize;
		}
				
		// Only the first lowercase "select " gets the row_Num column, so the inner query must
		// contain that text; page 3 of size 20 keeps rows 41 through 60.
		String sql0=new StringBuilder("select a.* from (")
						 .append(sql.replaceFirst("select ","select rownum as row_Num,"))
						 .append(") a where row_Num>")
						 .append(startPos)
						 .append(" and row_Num<=")
						 .append((startPos+pageSize))
						 .toString();
		
		return sql0;
	}
}
