/*
 * Tests PublishManager against the database by adding one site definition and three toolkits, then
 * reading site 9301's toolkits one page at a time. The test's own rows are deleted before and
 * after, so a rerun starts from the same state.
 */
package net.bradevo;

import static org.junit.Assert.*;

import java.sql.Connection;

import net.bradevo.eo.ToolkitDefineBean;
import net.bradevo.manager.PublishManager;
import net.sylaria.Db;
import net.sylaria.common.PageObjectBean;

import org.junit.Test;

public class PublishManagerTest {
	@Test
	public void sitesAndToolkits() throws Exception {
		Connection conn = Db.connect();
		// the test's own rows: site pmt_site, toolkits pmt_tk* of the sites 9301 and 9302
		String[] own = { "delete from WebSiteDefine where FtpName='pmt_site'", "delete from PublishToolkitDefine where ToolkitName like 'pmt_tk%'" };
		Db.exec(conn, own);
		try {
			PublishManager pm = PublishManager.getInstance();
			pm.setConnection(conn);
			pm.addSiteDefine(new Object[] { "pmt_site", "127.0.0.1", 1, "/www", "u", "p", 0, 1, 2, 30, "home", "index.html", "img" });
			int site = Integer.parseInt(Db.value(conn, "select Id from WebSiteDefine where FtpName='pmt_site'"));
			// The site just added must hold the largest Id.
			assertEquals(Db.value(conn, "select max(Id) from WebSiteDefine"), String.valueOf(site));
			for (int i = 1; i <= 3; i++) {
				ToolkitDefineBean tk = new ToolkitDefineBean();
				tk.setToolkitName("pmt_tk" + i);
				// Toolkits 1 and 2 belong to site 9301 and toolkit 3 to site 9302, so 9301 has two
				// records.
				tk.setSiteId(i < 3 ? 9301 : 9302);
				tk.setQueryUrl("/q" + i);
				tk.setCondition("c" + i);
				pm.addToolkit(tk);
			}
			PageObjectBean page = pm.getToolkits(2, 1, 9301);
			assertEquals(2, page.getTotalRecordCount());
			ToolkitDefineBean[] tks = (ToolkitDefineBean[]) page.getListObject();
			assertEquals("pmt_tk2", tks[0].getToolkitName());
			assertEquals("c2", tks[0].getCondition());
			// A request past site 9301's two records gives a null list, not an empty array.
			assertNull(pm.getToolkits(3, 1, 9301).getListObject());
		} finally {
			Db.exec(conn, own);
			conn.close();
		}
	}
}
