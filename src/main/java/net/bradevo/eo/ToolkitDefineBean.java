/*
 * Carries a publish tool's fields between SQL and callers: PublishManager.addToolkit binds name,
 * site id, query URL and condition as insert parameters 1 to 4, and getToolkitDefineBean fills all
 * five fields from a result row.
 */
package net.bradevo.eo;

/**
 * 发布工具定义(PublishToolkitDefine的一行)
 */
public class ToolkitDefineBean {
	/**
	 * Left unset by addToolkit; it only holds a value after a row is read back.
	 */
	private int id;
	private String toolkitName;
	private int siteId;
	private String queryUrl;
	private String condition;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getToolkitName() { return toolkitName; }
	public void setToolkitName(String toolkitName) { this.toolkitName = toolkitName; }
	public int getSiteId() { return siteId; }
	public void setSiteId(int siteId) { this.siteId = siteId; }
	public String getQueryUrl() { return queryUrl; }
	public void setQueryUrl(String queryUrl) { this.queryUrl = queryUrl; }
	public String getCondition() { return condition; }
	public void setCondition(String condition) { this.condition = condition; }
}
