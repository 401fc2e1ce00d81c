/* Stand-in for the organisation service's organisation unit (outside code, see stubs/README.md). */
package net.garvolor.model;

public class OrgUnit {
	private String ID;
	private String name;

	public OrgUnit(String ID, String name) {
		this.ID = ID;
		this.name = name;
	}

	public String getID() { return ID; }
	public String getName() { return name; }
}
