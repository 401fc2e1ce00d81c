-- Tables of the organisation service stand-in (stubs/java/net/garvolor/stub/OrgService.java).
CREATE TABLE IF NOT EXISTS org_tenant (id VARCHAR(32) PRIMARY KEY, name VARCHAR(100));
CREATE TABLE IF NOT EXISTS org_unit (id VARCHAR(32) PRIMARY KEY, name VARCHAR(100));
CREATE TABLE IF NOT EXISTS org_person (
  id VARCHAR(32) PRIMARY KEY, tenant_id VARCHAR(32), login_name VARCHAR(50), name VARCHAR(50),
  mobile VARCHAR(20), bureau_id VARCHAR(32)
);
-- Role tree: type 'role' for a role, another word for a folder of roles.
CREATE TABLE IF NOT EXISTS org_role (
  id VARCHAR(32) PRIMARY KEY, parent_id VARCHAR(32), name VARCHAR(100), description VARCHAR(200),
  dn VARCHAR(200), type VARCHAR(20)
);
CREATE TABLE IF NOT EXISTS org_role_person (role_id VARCHAR(32), person_id VARCHAR(32), PRIMARY KEY (role_id, person_id));
