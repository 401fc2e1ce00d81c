/*
 * Holds one contact group's fields. AddressBookManager maps each field to the column of the same
 * name.
 */
package net.pelraro.addressbook.eo;

/**
 * 用户的联系人分组(AddressGroup的一行)
 */
public class UserGroup {
	/**
	 * addUserGroup assigns this value. It is matched together with userId whenever a group is
	 * read, updated or deleted.
	 */
	private String guid;
	private String userId;
	private String groupName;
	private String description;

	public String getGuid() { return guid; }
	public void setGuid(String guid) { this.guid = guid; }
	public String getUserId() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }
	public String getGroupName() { return groupName; }
	public void setGroupName(String groupName) { this.groupName = groupName; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
}
