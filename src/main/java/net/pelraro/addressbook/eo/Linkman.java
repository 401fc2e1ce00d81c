/*
 * Holds one contact's fields with getters and setters. AddressBookManager maps each field to the
 * table column of the same name.
 */
package net.pelraro.addressbook.eo;

/**
 * 通讯簿联系人(AddressLinkman的一行),属于一个用户
 */
public class Linkman {
	/**
	 * addLinkman assigns a new GUID. Update, get and delete match guid together with userId, so a
	 * contact is reached only through its owner.
	 */
	private String guid;
	private String userId;
	private String name;
	private String contact;
	private String email;
	private String officePhone;
	private String mobile;

	public String getGuid() { return guid; }
	public void setGuid(String guid) { this.guid = guid; }
	public String getUserId() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getContact() { return contact; }
	public void setContact(String contact) { this.contact = contact; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getOfficePhone() { return officePhone; }
	public void setOfficePhone(String officePhone) { this.officePhone = officePhone; }
	public String getMobile() { return mobile; }
	public void setMobile(String mobile) { this.mobile = mobile; }
}
