/*
 * Oracle variant of the same publishing manager SQL, using NVL for the next Id and nested ROWNUM
 * subqueries for paging because Oracle has no LIMIT clause. getToolKitPage counts the site's
 * toolkit rows, then reads one page through the inherited conn and getToolkitDefineBean on one
 * statement. Two further helpers build a row-range query over FieldVerify and its insert
 * statement.
 */
package net.bradevo.manager.oracle;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.bradevo.eo.ToolkitDefineBean;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;

public class PublishManager extends net.bradevo.manager.PublishManager
{
	@Override
	protected String getAddSiteDefineSql()
	{
		return "insert into WebSiteDefine(ID,FTPNAME,FTPADDRESS,FTPTYPE,FTPPATH,FTPUSER,FTPPWD,TIMEISSUE,AUTOISSUE,HOUREGAP,MINUTEGAP,HomePageTemplate,HomePageFileName,HomePageImagePath)"
				+ "select NVL(max(Id),0)+1,?,?,?,?,?,?,?,?,?,?,?,?,? from WebSiteDefine";
	}

	@Override
	protected String getAddToolKitSql()
	{
		// The four placeholders bind toolkit name, site id, query URL and condition in that order;
		// Id is max Id plus one, or 1 on an empty table.
		return "insert into PublishToolkitDefine (ID,TOOLKITNAME,SiteId,QUERYURL,CONDITION) select NVL(max(Id),0)+1,?,?,?,? from PublishToolkitDefine";
	}

	@Override
	protected PageObjectBean getToolKitPage(int curPageNum, int curPageSize, int siteId)
	{
		String sqlCount = null;
		String sql = null;
		int startPos = 0;

		Statement smt = null;
		ResultSet rs = null;

		PageObjectBean pob = new PageObjectBean();

		ArrayList list = new ArrayList();

		// Same defaults as the paging rule elsewhere: size 12 when non-positive, offset 0 for page
		// numbers below 1.
		if (curPageSize <= 0)
			curPageSize = 12;

		if (curPageNum >= 1)
			startPos = (curPageNum - 1) * curPageSize;

		if (startPos < 0)
			startPos = 0;

		pob.setCurrentPage(curPageNum);
		pob.setPageSize(curPageSize);

		// Rows are numbered after sorting by Id descending, kept when the number is above startPos
		// and at most startPos+curPageSize, then re-sorted ascending; page 2 of size 12 keeps
		// numbers 13 to 24, the 13th to 24th highest Ids, returned lowest first.
		sql = new StringBuilder(
				"select a.* from (select a.*,rowNum as row_Num from (select b.* from PublishToolkitDefine b where Id>0 and SiteId =")
				.append(siteId).append(" order by Id desc) a) a where  row_Num>")
				.append(startPos).append(" and row_Num<=")
				.append((startPos + curPageSize)).append(" order by Id").toString();

		sqlCount = new StringBuilder(
				"select count(*) from PublishToolkitDefine where Id>0 and SiteId =")
				.append(siteId)
				.toString();

		try
		{
			smt = conn.createStatement();

			rs = smt.executeQuery(sqlCount);

			if (rs.next())
			{
				pob.setTotalRecordCount(rs.getInt(1));
			}

			// The second query reuses the statement, so the count result set is closed before the
			// page is read.
			rs = smt.executeQuery(sql);

			while (rs.next())
				list.add(getToolkitDefineBean(rs));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		// An empty page leaves the list object unset.
		if (list.size() > 0)
		{
			ToolkitDefineBean[] tks = new ToolkitDefineBean[list.size()];
			tks = (ToolkitDefineBean[]) list.toArray(tks);
			pob.setListObject(tks);
		}

		return pob;
	}
	
	/**
	 * Rows are numbered with no ORDER BY, so which rows fall in a range follows the database's
	 * return order; startRow is inclusive and the upper bound exclusive, so startRow 1 with
	 * pageSize 10 gives rows 1 to 10.
	 */
	protected String getFieldVerify(int startRow, int pageSize)
	{
		return new StringBuilder("select * from (select a.*,RowNum as Num from FieldVerify a) where Num>=").append(startRow).append(" and Num<").append(startRow + pageSize).toString();
	}
	
	protected String getAddFieldVerifySql()
	{
		// Six placeholders follow the columns after ID in order.
		return "insert into FieldVerify (ID,Name,AlertMessage,ExpressionType,FieldType,Expression,Type) select NVL(max(Id),0)+1,?,?,?,?,?,? from FieldVerify";
	}
}
