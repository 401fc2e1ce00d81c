/*
 * Singleton that looks templates up in ObjectCache by id and opens connections from a template's
 * configuration name.
 */
package net.gartania.engine;

import java.sql.Connection;

import net.gartania.engine.cache.ObjectCache;
import net.sylaria.common.ConnectionManager;

/**
 * 模板数据的入口:取模板及其数据源的连接
 */
public class DataEngine {
	private static DataEngine engine = new DataEngine();

	private DataEngine() {
	}

	public static DataEngine getInstance() {
		return engine;
	}

	/**
	 * @return 模板,不存在时返回null
	 */
	public Template getTemplate(int tempId) {
		return ObjectCache.getInstance(null, null).getTemplate(new Integer(tempId));
	}

	/**
	 * 打开模板数据源(其配置文件)的连接,由调用者关闭
	 */
	public static Connection getConnection(Template template) throws Exception {
		// Each call opens a new connection; TemplateEngine opens one per component and closes it
		// in a finally block.
		return ConnectionManager.getInstance().getConnection(template.getTempConfig());
	}
}
