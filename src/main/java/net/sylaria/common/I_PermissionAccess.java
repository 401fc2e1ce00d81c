/*
 * Contract the application implements so the platform can ask permission questions about the
 * current request: object membership, permission expressions, node-to-item binding and system
 * variable lookup.
 */
package net.sylaria.common;

/**
 * 权限判断接口,由应用实现(如net.garvolor.service.EformPermission)
 */
public interface I_PermissionAccess {
	/**
	 * 当前用户是否属于identifier列出的对象(如角色)之一
	 */
	public boolean isBelongToObjects(PermissionContext context, char identifierType, String identifier);

	public boolean isUserInPermission(String[] expression, PermissionContext context);

	/**
	 * 是否启用流程节点与数据项绑定
	 */
	public boolean isEnableItemRightBind();

	/**
	 * 解析系统变量,alias为系统变量别名
	 */
	public Object parseSystemCode(String alias);
}
