/*
 * Plain bean with one getter and setter pair per column of a menu resource row; it has no logic,
 * so values are stored exactly as set and every field starts at 0 or null until set.
 */
package net.gartania.call.eo;

/**
 * 菜单资源(ResourceDefine的一行)
 */
public class ResourceBean {
	private int id;
	private int parentId;
	private String name;
	private String url;
	private String hierarchy;
	private String description;
	private int accessMethod;
	private int isApp;
	private String systemMark;
	private String creator;
	private String createTime;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getParentId() { return parentId; }
	public void setParentId(int parentId) { this.parentId = parentId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getHierarchy() { return hierarchy; }
	public void setHierarchy(String hierarchy) { this.hierarchy = hierarchy; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public int getAccessMethod() { return accessMethod; }
	public void setAccessMethod(int accessMethod) { this.accessMethod = accessMethod; }
	public int getIsApp() { return isApp; }
	/**
	 * isApp is an int, not a boolean, so callers compare it against a number rather than testing
	 * it directly.
	 */
	public void setIsApp(int isApp) { this.isApp = isApp; }
	public String getSystemMark() { return systemMark; }
	public void setSystemMark(String systemMark) { this.systemMark = systemMark; }
	public String getCreator() { return creator; }
	public void setCreator(String creator) { this.creator = creator; }
	public String getCreateTime() { return createTime; }
	/**
	 * The creation time stays a String, so no date parsing or formatting happens in this bean.
	 */
	public void setCreateTime(String createTime) { this.createTime = createTime; }
}
