/* Stand-in for the organisation service's person (outside code, see stubs/README.md). */
package net.garvolor.model;

/**
 * Immutable holder of a person's ids, login name, name and mobile.
 */
public class Person {
	private String ID;
	private String tenantID;
	private String loginName;
	private String name;
	private String mobile;

	public Person(String ID, String tenantID, String loginName, String name, String mobile) {
		this.ID = ID;
		this.tenantID = tenantID;
		this.loginName = loginName;
		this.name = name;
		this.mobile = mobile;
	}

	public String getID() { return ID; }
	public String getTenantID() { return tenantID; }
	public String getLoginName() { return loginName; }
	public String getName() { return name; }
	public String getMobile() { return mobile; }
}
