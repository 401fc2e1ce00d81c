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
-- A small sample organisation, loaded without duplicates on every db/setup.sh run: sign in as
-- zhang or as admin (the person whose id is admin is the super-admin). The role folder bpm is
-- eform.bpmRoleNode (src/main/resources/eform.properties).
INSERT IGNORE INTO org_tenant VALUES ('tenant1','示例单位');
INSERT IGNORE INTO org_unit VALUES ('bureau1','办公室');
INSERT IGNORE INTO org_person VALUES ('zhang','tenant1','zhang','张三','13800000001','bureau1'),
  ('admin','tenant1','admin','系统管理员','13800000000','bureau1');
INSERT IGNORE INTO org_role VALUES ('bpm',NULL,'bpm','流程角色','ou=bpm','folder'),
  ('finance','bpm','finance','财务','cn=finance','role'), ('office','bpm','office','文秘','cn=office','role');
INSERT IGNORE INTO org_role_person VALUES ('finance','zhang'), ('office','admin');
