-- The platform's tables (MySQL dialect), as the code's SQL uses them. Reloading drops nothing:
-- each table is created only where it is missing.

-- Menu resources: Hierarchy holds three characters a level.
CREATE TABLE IF NOT EXISTS ResourceDefine (
  Id INT PRIMARY KEY, ParentId INT DEFAULT 0, Name VARCHAR(100), Url VARCHAR(255),
  Hierarchy VARCHAR(100), Description VARCHAR(255), AccessMethod INT DEFAULT 0, Isapp INT DEFAULT 0,
  Systemmark VARCHAR(50), Creator VARCHAR(50), CreateTime VARCHAR(30)
);

CREATE TABLE IF NOT EXISTS RightMappingDefine_sys (
  Guid VARCHAR(32) PRIMARY KEY, ItemId VARCHAR(50), RightBit INT, MappingType INT,
  MappingKey VARCHAR(100), MappingKey1 VARCHAR(100)
);

-- Named sequences for new definition ids (names: table, field, tclass); none configured by default.
CREATE TABLE IF NOT EXISTS Sequence_sys (Name VARCHAR(50) PRIMARY KEY, CurrentValue INT NOT NULL DEFAULT 0);

-- Code tables: each registered alias names a code table (Id, Alias, ModiStatus) and its item
-- table (Id, Code, Itemname).
CREATE TABLE IF NOT EXISTS assisInputRegister_sys (
  Alias VARCHAR(50) PRIMARY KEY, TableName VARCHAR(50), ItemTableName VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS usertabledefine_sys (
  Id INT PRIMARY KEY, DbTableName VARCHAR(50), OldTableName VARCHAR(50), BusinessName VARCHAR(100),
  SqlStatement TEXT, Memo VARCHAR(255), Alias VARCHAR(50), TabType INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS usertablefield_sys (
  Id INT PRIMARY KEY, FieldName VARCHAR(50), CnFieldName VARCHAR(100), TableId INT,
  FieldType VARCHAR(50), CheckString VARCHAR(255), IsSystemField VARCHAR(1) DEFAULT '0',
  AddRule VARCHAR(100), FieldLength INT, IsMayNull INT DEFAULT 1, CodeItem VARCHAR(100),
  DisplayOrder INT DEFAULT 0, State INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS templateClassDefine_sys (
  Id INT PRIMARY KEY, ParentId INT DEFAULT 0, Name VARCHAR(100), Hierarchy VARCHAR(100)
);

-- Form templates. TempConfig names the data source's configuration file (default
-- configuration.xml); ActionClass runs on submit, ShowActionClass before the template is shown;
-- Variables holds one name=value a line.
CREATE TABLE IF NOT EXISTS TemplateDefine_sys (
  Temp_Id INT PRIMARY KEY, TempName VARCHAR(100), TempConfig VARCHAR(100), ActionClass VARCHAR(200),
  ShowActionClass VARCHAR(200), Variables TEXT, RoleId VARCHAR(255)
);

-- A template's fields: FormCtrlName is the form element, FieldAlias "table alias.column".
CREATE TABLE IF NOT EXISTS templatefielddefine_sys (
  Temp_Id INT, FormCtrlName VARCHAR(50), FieldAlias VARCHAR(100), DisChinaName VARCHAR(100),
  IsMustInput VARCHAR(1) DEFAULT '0', PRIMARY KEY (Temp_Id, FormCtrlName)
);

-- A template's components: implementing class, form element, tag data and attribute string.
CREATE TABLE IF NOT EXISTS templatecomponent_sys (
  Temp_Id INT, ComponentId VARCHAR(50), ClassName VARCHAR(200), HtmlElement VARCHAR(50),
  TagData TEXT, Attr TEXT, DisplayOrder INT DEFAULT 0, PRIMARY KEY (Temp_Id, ComponentId)
);

-- Field permissions of a template: lines "field 1{R[read-only roles]}2{R[write roles]}".
CREATE TABLE IF NOT EXISTS templatecompile_sys (Temp_Id INT PRIMARY KEY, Permission TEXT);

-- List fields: FieldType is the engine's type code (1 integer, 2 string, 16 text, 64 large object).
CREATE TABLE IF NOT EXISTS ListItemDefine_sys (
  List_Id INT, ListFieldId INT, FieldAlias VARCHAR(100), FieldType INT DEFAULT 2,
  RoleId VARCHAR(255), LinkRoleId VARCHAR(255), PRIMARY KEY (List_Id, ListFieldId)
);

-- Attachments of records: Content holds the file when it is stored in the database.
CREATE TABLE IF NOT EXISTS Attachment_User (
  Id INT, TableId INT, SeqId INT, FileName VARCHAR(200), Url VARCHAR(255), ContentType VARCHAR(100),
  FSize INT, Redact VARCHAR(50), SubmitTime DATETIME, Content MEDIUMBLOB, PRIMARY KEY (Id, TableId, SeqId)
);

-- Opinion dictionary: UserId null for shared opinions, ProcessId 0 for every process.
CREATE TABLE IF NOT EXISTS OpinionDic_sys (
  Guid VARCHAR(32) PRIMARY KEY, Content VARCHAR(500), UserId VARCHAR(50), ProcessId INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS WebSiteDefine (
  Id INT PRIMARY KEY, FtpName VARCHAR(100), FtpAddress VARCHAR(100), FtpType INT, FtpPath VARCHAR(255),
  FtpUser VARCHAR(50), FtpPwd VARCHAR(50), TimeIssue INT, AutoIssue INT, HoureGap INT, MinuteGap INT,
  HomePageTemplate VARCHAR(100), HomePageFileName VARCHAR(100), HomePageImagePath VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS PublishToolkitDefine (
  Id INT PRIMARY KEY, ToolkitName VARCHAR(100), SiteId INT, QueryUrl VARCHAR(255), `Condition` VARCHAR(255)
);

-- Field checks (read by the Oracle publishing manager).
CREATE TABLE IF NOT EXISTS FieldVerify (
  Id INT PRIMARY KEY, Name VARCHAR(100), AlertMessage VARCHAR(255), ExpressionType INT, FieldType INT,
  Expression VARCHAR(255), Type INT
);

-- HTML units of menus (ItemList listStyle 2 and 3): Content is written once for each menu item,
-- with ${id}, ${name} and ${url} replaced; State 1 means compiled (usable).
CREATE TABLE IF NOT EXISTS htmlunit_sys (UnitId INT PRIMARY KEY, UnitName VARCHAR(100), State INT DEFAULT 0, Content TEXT);

-- Mail store (net.pelraro.content.opt.MailStoreMysql). Content holds GBK text.
CREATE TABLE IF NOT EXISTS UserMailStore (
  Guid VARCHAR(32) PRIMARY KEY, SenderId VARCHAR(50), MessageId VARCHAR(255), M_Type INT DEFAULT 4,
  SenderName VARCHAR(200), SenderAddress VARCHAR(200), SendTime DATETIME, Subject VARCHAR(500),
  ContentType INT DEFAULT 1, RecieveAddress VARCHAR(200), Content MEDIUMTEXT CHARACTER SET gbk,
  Reciepents TEXT, Ccs TEXT, isHaveAttachment INT DEFAULT 0, IsRead INT DEFAULT 0
);
-- SaveType 0: Content holds the file; 1: a file named Guid under the attachment path.
CREATE TABLE IF NOT EXISTS UserMailAttachment (
  Guid VARCHAR(32) PRIMARY KEY, SenderId VARCHAR(50), MGuid VARCHAR(32), FileName VARCHAR(255),
  ContentType VARCHAR(100), FSize INT, SaveType INT DEFAULT 0, Content MEDIUMBLOB
);
-- Mail settings of a user (UserId "@global": the global sending settings).
CREATE TABLE IF NOT EXISTS UserMailParameter_user (
  Id INT PRIMARY KEY, UserId VARCHAR(50), MailAddress VARCHAR(200), RecieveHost VARCHAR(200),
  UserName VARCHAR(100), Password VARCHAR(100), SmtpHost VARCHAR(200), SmtpUsername VARCHAR(100),
  SmtpPassword VARCHAR(100), IsNeedAuth INT DEFAULT 0, IsSaveSentMail INT DEFAULT 0, LimitNumber INT DEFAULT 0,
  Status INT DEFAULT 0, IsKeepBackup INT DEFAULT 1
);
-- Mails already retrieved by POP3 for a user (kept while copies stay on the server).
CREATE TABLE IF NOT EXISTS UserMailRecieved (UserId VARCHAR(50), MessageId VARCHAR(255), PRIMARY KEY (UserId, MessageId));

-- Address book: a user's contacts, groups and group members.
CREATE TABLE IF NOT EXISTS AddressLinkman (
  Guid VARCHAR(32) PRIMARY KEY, UserId VARCHAR(50), Name VARCHAR(50), Contact VARCHAR(200), Email VARCHAR(100),
  OfficePhone VARCHAR(30), Mobile VARCHAR(30)
);
CREATE TABLE IF NOT EXISTS AddressGroup (Guid VARCHAR(32) PRIMARY KEY, UserId VARCHAR(50), GroupName VARCHAR(100), Description VARCHAR(255));
CREATE TABLE IF NOT EXISTS AddressGroupMember (GroupGuid VARCHAR(32), LinkmanGuid VARCHAR(32), PRIMARY KEY (GroupGuid, LinkmanGuid));
-- System users and their departments (organization, Hierarchy three characters a level), read by
-- the address book for whole departments.
CREATE TABLE IF NOT EXISTS organization (organizeId INT PRIMARY KEY, Name VARCHAR(100), hierarchy VARCHAR(100));
CREATE TABLE IF NOT EXISTS SystemUser (
  UserId VARCHAR(50) PRIMARY KEY, UserName VARCHAR(50), Email VARCHAR(100), Mobile VARCHAR(30), organizeId INT
);
