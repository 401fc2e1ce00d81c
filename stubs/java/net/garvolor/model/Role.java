/* Stand-in for the organisation service's role node (outside code, see stubs/README.md). */
package net.garvolor.model;

public class Role {
	private String ID;
	private String parentID;
	private String name;
	private String description;
	private String DN;
	/** "role" for a role, another word for a folder of roles */
	private String type;

	public Role(String ID, String parentID, String name, String description, String DN, String type) {
		this.ID = ID;
		this.parentID = parentID;
		this.name = name;
		this.description = description;
		this.DN = DN;
		this.type = type;
	}

	public String getID() { return ID; }
	public String getParentID() { return parentID; }
	public String getName() { return name; }
	public String getDescription() { return description; }
	public String getDN() { return DN; }
	public String getType() { return type; }
}
