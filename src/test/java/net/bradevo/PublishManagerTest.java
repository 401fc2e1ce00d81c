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
		Db.exec(conn, "delete from WebSiteDefine", "delete from PublishToolkitDefine");
		PublishManager pm = PublishManager.getInstance();
		pm.setConnection(conn);
		pm.addSiteDefine(new Object[] { "site", "127.0.0.1", 1, "/www", "u", "p", 0, 1, 2, 30, "home", "index.html", "img" });
		assertEquals("1", Db.value(conn, "select Id from WebSiteDefine where FtpName='site'"));
		for (int i = 1; i <= 3; i++) {
			ToolkitDefineBean tk = new ToolkitDefineBean();
			tk.setToolkitName("tk" + i);
			tk.setSiteId(i < 3 ? 1 : 2);
			tk.setQueryUrl("/q" + i);
			tk.setCondition("c" + i);
			pm.addToolkit(tk);
		}
		PageObjectBean page = pm.getToolkits(2, 1, 1);
		assertEquals(2, page.getTotalRecordCount());
		ToolkitDefineBean[] tks = (ToolkitDefineBean[]) page.getListObject();
		assertEquals("tk2", tks[0].getToolkitName());
		assertEquals("c2", tks[0].getCondition());
		assertNull(pm.getToolkits(3, 1, 1).getListObject());
		conn.close();
	}
}
