/* Stand-in for the organisation service's person API (outside code, see stubs/README.md). */
package net.garvolor.api.org;

import java.util.List;

import net.garvolor.model.OrgUnit;
import net.garvolor.model.Person;
import net.garvolor.model.Role;

public interface PersonManager {
	public Person getPerson(String tenantId, String personId);

	public Person getPersonByLoginName(String loginName);

	public Person getPersonByLoginNameAndTenantName(String loginName, String tenantName);

	public Person getPersonByMobileAndTenantName(String mobile, String tenantName);

	/** The bureau (organisation unit) the person belongs to. */
	public OrgUnit getBureau(String tenantId, String personId);

	public List<Role> getRoles(String tenantId, String personId);
}
