/*
 * Answers the form engine's permission questions through one shared instance. Role membership goes
 * to RoleService.judgeAuthority, using the session of the current request. User-expression checks
 * and item-right binding always answer false, and system codes resolve to null. getPermitUrl
 * separately builds a quoted URL fragment for page scripts.
 */
package net.garvolor.service;

import javax.servlet.http.HttpServletRequest;

import net.sylaria.common.I_PermissionAccess;
import net.sylaria.common.PermissionContext;

/**
 * @ClassName: EformPermission 
 * @Description: Eform权限接口
 * 
 */
public class EformPermission implements I_PermissionAccess {
	 
	private static EformPermission access = new EformPermission();
	 
	public static EformPermission getInstance() {
		return access;
	}
	
	private EformPermission() {
		
	}
	
	/**
	 * 判断当前登录用户是否拥有identifier中列出的任一角色
	 */
	@Override
	public boolean isBelongToObjects(PermissionContext context, char identifierType, String identifier) {
		HttpServletRequest request = context.getServletRequest();
		// Built with new rather than by Spring; judgeAuthority reads no injected field.
		RoleService roleService = new RoleService();
		Boolean temp = false;
		// A null or empty identifier is refused without looking at any roles.
		if(identifier != null && !identifier.equals("")){
			temp = roleService.judgeAuthority(request,identifier);
		}
		System.out.println("-----------------"+temp);
		return temp;
	}
	
	@Override
	public boolean isUserInPermission(String[] expression,
			PermissionContext context) {
		return false;
	}

	
	/**
	 * 是否启用流程节点与数据项绑定
	 */
	@Override
	public boolean isEnableItemRightBind() {
		return false;
	}
	
	/**
	 * 解析系统变量，alias为系统变量别名
	 */
	@Override
	public Object parseSystemCode(String alias) {
		return null;
	}

	
	
	/**
	 * @Description: 权限url注册
	 * @param request
	 * @param method 0：不带参数 1：method=1 其他：method取页面变量type
	 * @return
	 *  
	 */
	public static String getPermitUrl(HttpServletRequest request, int method) {
		// The result is a script fragment, not a plain URL. With context path /app, method 0 gives
		// "/app/authority/roleshow" in quotes, and method 1 gives
		// "/app/authority/roleshow?method=1" in quotes. Any other value leaves the quote open and
		// appends + type, so the page's type variable supplies the method.
		String para = null;
		if (method > 0) {
			if(method == 1){
				para = "?method=1\"";
			}else{
				para = "?method=\" + type";
			}
		} else {
			para = "\"";
		}
		return "\"" + request.getContextPath() + "/authority/roleshow" + para;
	}
	
	
}
