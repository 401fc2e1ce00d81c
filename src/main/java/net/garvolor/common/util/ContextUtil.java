/*
 * Keeps the Spring root context and a system name in static fields, so code outside Spring can
 * look up beans and build logout URLs. Spring must have called setApplicationContext before
 * getBean is used.
 */
package net.garvolor.common.util;

import java.net.URLEncoder;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 持有Spring的根上下文,供不由Spring创建的类取bean。应作为根上下文中的第一个bean声明
 */
public class ContextUtil implements ApplicationContextAware {
	private static ApplicationContext context;
	private static String systemName;

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	public static Object getBean(String name) {
		return context.getBean(name);
	}

	public static void setSystemName(String name) {
		systemName = name;
	}

	/**
	 * 注销地址加上本系统的名称(参数systemName),系统名称为空时不变
	 */
	public static String getNewlogoutUrl(String url) {
		if (systemName == null || systemName.trim().length() == 0) return url;
		try {
			// With systemName "OA", "/logout" becomes "/logout?systemName=OA" and "/logout?a=1"
			// becomes "/logout?a=1&systemName=OA". If encoding fails, url is returned unchanged.
			return url + (url.indexOf('?') == -1 ? "?" : "&") + "systemName=" + URLEncoder.encode(systemName, "UTF-8");
		} catch (Exception ex) {
			return url;
		}
	}
}
