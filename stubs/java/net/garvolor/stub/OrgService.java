/*
 * Stand-in for the organisation service (outside code, see stubs/README.md): persons, tenants,
 * bureaus and roles read from its own tables (stubs/org-schema.sql) in the platform's database.
 */
package net.garvolor.stub;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import net.garvolor.api.org.PersonManager;
import net.garvolor.api.org.RoleManager;
import net.garvolor.model.OrgUnit;
import net.garvolor.model.Person;
import net.garvolor.model.Role;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * Serves person, bureau and role lookups by running SQL on the org_ tables through a Spring
 * JdbcTemplate and shared RowMappers; single-result methods pass the list to first, and list
 * methods return rows ordered by id.
 */
public class OrgService implements PersonManager, RoleManager {
	private static final String PERSON = "select p.* from org_person p ";
	/**
	 * The tenant name binds before the person column, so callers pass tenantName first.
	 */
	private static final String BY_TENANT = PERSON + "join org_tenant t on t.id=p.tenant_id where t.name=? and ";
	private JdbcTemplate jdbc;

	public OrgService(DataSource dataSource) {
		jdbc = new JdbcTemplate(dataSource);
	}

	private static final RowMapper<Person> PERSONS = new RowMapper<Person>() {
		public Person mapRow(ResultSet rs, int i) throws SQLException {
			return new Person(rs.getString("id"), rs.getString("tenant_id"), rs.getString("login_name"),
					rs.getString("name"), rs.getString("mobile"));
		}
	};

	private static final RowMapper<Role> ROLES = new RowMapper<Role>() {
		public Role mapRow(ResultSet rs, int i) throws SQLException {
			return new Role(rs.getString("id"), rs.getString("parent_id"), rs.getString("name"),
					rs.getString("description"), rs.getString("dn"), rs.getString("type"));
		}
	};

	private static <T> T first(List<T> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	public Person getPerson(String tenantId, String personId) {
		return first(jdbc.query(PERSON + "where p.tenant_id=? and p.id=?", PERSONS, tenantId, personId));
	}

	public Person getPersonByLoginName(String loginName) {
		return first(jdbc.query(PERSON + "where p.login_name=?", PERSONS, loginName));
	}

	public Person getPersonByLoginNameAndTenantName(String loginName, String tenantName) {
		return first(jdbc.query(BY_TENANT + "p.login_name=?", PERSONS, tenantName, loginName));
	}

	public Person getPersonByMobileAndTenantName(String mobile, String tenantName) {
		return first(jdbc.query(BY_TENANT + "p.mobile=?", PERSONS, tenantName, mobile));
	}

	public OrgUnit getBureau(String tenantId, String personId) {
		return first(jdbc.query("select u.id,u.name from org_unit u join org_person p on p.bureau_id=u.id where p.tenant_id=? and p.id=?",
				new RowMapper<OrgUnit>() {
					public OrgUnit mapRow(ResultSet rs, int i) throws SQLException {
						return new OrgUnit(rs.getString("id"), rs.getString("name"));
					}
				}, tenantId, personId));
	}

	public List<Role> getRoles(String tenantId, String personId) {
		return jdbc.query("select r.* from org_role r join org_role_person rp on rp.role_id=r.id "
				+ "join org_person p on p.id=rp.person_id where p.tenant_id=? and p.id=? order by r.id", ROLES, tenantId, personId);
	}

	public List<Role> getRoleByParentID(String parentId) {
		return jdbc.query("select * from org_role where parent_id=? order by id", ROLES, parentId);
	}

	public List<Person> getPersonsByID(String tenantId, String roleId) {
		return jdbc.query(PERSON + "join org_role_person rp on rp.person_id=p.id where p.tenant_id=? and rp.role_id=? order by p.id",
				PERSONS, tenantId, roleId);
	}
}
