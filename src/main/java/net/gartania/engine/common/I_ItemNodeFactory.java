package net.gartania.engine.common;

import java.sql.Connection;

import net.sylaria.common.I_ValuesObject;

/**
 * 栏目节点工厂:给出栏目树或栏目路径
 */
public interface I_ItemNodeFactory {
	public void setConnection(Connection conn);

	/**
	 * 读取节点所需的权限
	 */
	public void setAccessRight(int rightType);

	/**
	 * @param nodId 起始节点,空或小于等于0时为全部顶层栏目
	 * @param method 0:请求中显示,1:无请求(发布)
	 * @param maxLevel 起始节点以下显示的层数,-1为全部
	 * @return 起始节点,其下级为要显示的栏目
	 */
	public ItemNode getTopNode(String nodId, I_ValuesObject request, int method, int maxLevel) throws Exception;

	/**
	 * @return 一个节点,其下级依次为从顶层到nodId的栏目
	 */
	public ItemNode getPathNode(String nodId, int method, int maxLevel) throws Exception;
}
