/*
 * Fetches the personManager and roleManager beans by name through ContextUtil and casts them. A
 * bean of another type fails with ClassCastException.
 */
package net.garvolor.util;

import net.garvolor.api.org.PersonManager;
import net.garvolor.api.org.RoleManager;
import net.garvolor.common.util.ContextUtil;

/**
 * 组织服务的入口:Spring根上下文中的personManager和roleManager
 */
public class GarvolorUtil {
	public static PersonManager getPersonManager() {
		return (PersonManager) ContextUtil.getBean("personManager");
	}

	public static RoleManager getRoleManager() {
		return (RoleManager) ContextUtil.getBean("roleManager");
	}
}
