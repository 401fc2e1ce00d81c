/* Stand-in for the organisation service's role API (outside code, see stubs/README.md). */
package net.garvolor.api.org;

import java.util.List;

import net.garvolor.model.Person;
import net.garvolor.model.Role;

public interface RoleManager {
	public List<Role> getRoleByParentID(String parentId);

	/** The persons of the tenant that hold the role. */
	public List<Person> getPersonsByID(String tenantId, String roleId);
}
