/*
 * MySQL-specific SQL for the inherited publishing manager: two insert statements that compute the
 * next Id inside the statement itself, and a paged read of toolkit definitions for one site. The
 * paging method uses the inherited connection field conn and row mapper getToolkitDefineBean,
 * running a count query and then a LIMIT query on the same statement.
 */
package net.bradevo.manager.mysql;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.bradevo.eo.ToolkitDefineBean;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;

public class PublishManager extends net.bradevo.manager.PublishManager
{
	/**
	 * Id is the current maximum plus one, or 1 on an empty table; the thirteen placeholders follow
	 * the listed columns after ID in order.
	 */
	protected String getAddSiteDefineSql()
	{
		return "insert into WebSiteDefine(ID,FTPNAME,FTPADDRESS,FTPTYPE,FTPPATH,FTPUSER,FTPPWD,TIMEISSUE,AUTOISSUE,HOUREGAP,MINUTEGAP,HomePageTemplate,HomePageFileName,HomePageImagePath)"
				+ "select IfNull(max(Id),0)+1,?,?,?,?,?,?,?,?,?,?,?,?,? from WebSiteDefine";
	}

	/**
	 * CONDITION is quoted with backticks because it is a reserved word in MySQL.
	 */
	protected String getAddToolKitSql()
	{
		return "insert into PublishToolkitDefine (ID,TOOLKITNAME,SiteId,QUERYURL,`CONDITION`) select IfNull(max(Id),0)+1,?,?,?,? from PublishToolkitDefine";
	}

	protected PageObjectBean getToolKitPage(int curPageNum, int curPageSize, int siteId)
	{
		String sqlCount = null;
		String sql = null;
		int startPos = 0;

		Statement smt = null;
		ResultSet rs = null;

		PageObjectBean pob = new PageObjectBean();

		ArrayList list = new ArrayList();

		// A non-positive page size falls back to 12, and a page number below 1 keeps offset 0;
		// page 3 of size 12 gives offset 24, so LIMIT 24,12 returns rows 25 to 36.
		if (curPageSize <= 0)
			curPageSize = 12;

		if (curPageNum >= 1)
			startPos = (curPageNum - 1) * curPageSize;

		// Keeps the offset from going negative if the multiplication overflows int.
		if (startPos < 0)
			startPos = 0;

		pob.setCurrentPage(curPageNum);
		pob.setPageSize(curPageSize);

		// MySQL LIMIT takes offset and row count
		sql = new StringBuilder(
				"select * from PublishToolkitDefine where Id>0 and SiteId =")
				.append(siteId)
				.append(" order by Id limit ")
				.append(startPos)
				.append(",")
				.append(curPageSize)
				.toString();

		sqlCount = new StringBuilder(
				"select count(*) from PublishToolkitDefine where Id>0 and SiteId =")
				.append(siteId).toString();

		try
		{
			smt = conn.createStatement();

			rs = smt.executeQuery(sqlCount);

			if (rs.next())
			{
				pob.setTotalRecordCount(rs.getInt(1));
			}

			// Running the second query on the same statement replaces the count result set, which
			// JDBC closes when the statement executes again.
			rs = smt.executeQuery(sql);

			while (rs.next())
				list.add(getToolkitDefineBean(rs));
		}
		catch (Exception ex)
		{
			// Errors are only printed, so the caller still gets the bean with whatever count and
			// rows were read before the failure.
			ex.printStackTrace();
		}
		finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		// On an empty page the list object is left unset rather than set to an empty array.
		if (list.size() > 0)
		{
			ToolkitDefineBean[] tks = new ToolkitDefineBean[list.size()];
			tks = (ToolkitDefineBean[]) list.toArray(tks);
			pob.setListObject(tks);
		}

		return pob;
	}
}
