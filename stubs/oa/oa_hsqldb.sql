-- Stand-in (stubs/oa): the OA system's tables, only the columns that the plugin reads and writes,
-- and a small seed: a subcompany, two departments and four people, each with a messager password.

CREATE TABLE HrmSubCompany (id INTEGER NOT NULL PRIMARY KEY, subcompanyname VARCHAR(200));
CREATE TABLE HrmDepartment (id INTEGER NOT NULL PRIMARY KEY, departmentname VARCHAR(200));
CREATE TABLE HrmJobTitles (id INTEGER NOT NULL PRIMARY KEY, jobtitlename VARCHAR(200));
CREATE TABLE HrmResource (id INTEGER NOT NULL PRIMARY KEY, loginid VARCHAR(64), account VARCHAR(64), accounttype INTEGER, belongto INTEGER, lastname VARCHAR(100), password VARCHAR(64), seclevel INTEGER, sex VARCHAR(2), subcompanyid1 INTEGER, departmentid INTEGER, telephone VARCHAR(50), mobile VARCHAR(50), email VARCHAR(100), messagerurl VARCHAR(255), jobtitle INTEGER, managerid INTEGER, dsporder FLOAT, textfield1 VARCHAR(100), textfield2 VARCHAR(100), textfield3 VARCHAR(100), textfield4 VARCHAR(100), textfield5 VARCHAR(100), pinyinlastname VARCHAR(100), status INTEGER);
CREATE TABLE HrmMessagerAccount (userid VARCHAR(64) NOT NULL PRIMARY KEY, psw VARCHAR(64));
CREATE TABLE SystemRightRoles (roleid INTEGER NOT NULL, rightid VARCHAR(10) NOT NULL);
CREATE TABLE HrmRoleMembers (roleid INTEGER NOT NULL, resourceid INTEGER NOT NULL);
CREATE TABLE MailAccount (accountName VARCHAR(100), accountMailAddress VARCHAR(100));
CREATE TABLE MailUserAddress (userid VARCHAR(20), mailAddress VARCHAR(100), mailUserName VARCHAR(100));
CREATE TABLE MailResource (id INTEGER NOT NULL PRIMARY KEY, resourceid INTEGER NOT NULL, subject VARCHAR(255), sendfrom VARCHAR(100), content VARCHAR(4000), isInternal VARCHAR(1), status INTEGER, isremind INTEGER);
CREATE TABLE imagefile (imagefileid INTEGER NOT NULL PRIMARY KEY, imagefilename VARCHAR(255), filesize INTEGER);
CREATE TABLE SystemModule (id INTEGER NOT NULL PRIMARY KEY, moduleReleased INTEGER);
CREATE TABLE leftmenuinfo (id INTEGER NOT NULL PRIMARY KEY, labelId INTEGER, isCustom INTEGER, refersubid INTEGER, iconUrl VARCHAR(255), linkAddress VARCHAR(255), baseTarget VARCHAR(50), parentId INTEGER, useCustomName INTEGER, customName VARCHAR(100), customName_e VARCHAR(100), customName_t VARCHAR(100), module VARCHAR(50), relatedModuleId INTEGER);
CREATE TABLE leftmenuconfig (infoId INTEGER NOT NULL, resourcetype INTEGER, resourceid INTEGER, visible INTEGER, viewIndex INTEGER, locked INTEGER, lockedById INTEGER, useCustomName INTEGER, customName VARCHAR(100), customName_e VARCHAR(100), customName_t VARCHAR(100));
CREATE TABLE HtmlLabelInfo (indexid INTEGER NOT NULL, labelname VARCHAR(255), languageid INTEGER NOT NULL);
CREATE TABLE workflow_requestbase (requestid INTEGER NOT NULL PRIMARY KEY, requestname VARCHAR(255));
CREATE TABLE workflow_currentoperator (requestid INTEGER NOT NULL, userid INTEGER NOT NULL, viewtype INTEGER);
CREATE TABLE SysPoppupRemindInfoNew (userid INTEGER NOT NULL, usertype INTEGER, type INTEGER, ifPup INTEGER, requestid INTEGER);
CREATE TABLE wfPoppuRemindInfo (userid INTEGER NOT NULL, usertype INTEGER, ifPop INTEGER, requestid INTEGER, remindMsg VARCHAR(255));
CREATE TABLE cowork_items (id INTEGER NOT NULL PRIMARY KEY, name VARCHAR(255));
CREATE TABLE cowork_remind (coworkid INTEGER NOT NULL, userid INTEGER NOT NULL, isread INTEGER, ispop INTEGER);

INSERT INTO HrmSubCompany (id, subcompanyname) VALUES (1, 'Head Office');
INSERT INTO HrmDepartment (id, departmentname) VALUES (1, 'Sales');
INSERT INTO HrmDepartment (id, departmentname) VALUES (2, 'Research');
INSERT INTO HrmJobTitles (id, jobtitlename) VALUES (1, 'Manager');
INSERT INTO HrmJobTitles (id, jobtitlename) VALUES (2, 'Engineer');
INSERT INTO HrmResource (id, loginid, accounttype, belongto, lastname, password, seclevel, sex, subcompanyid1, departmentid, telephone, mobile, email, jobtitle, managerid, dsporder, textfield1, pinyinlastname, status) VALUES (1, 'zhangsan', 0, 0, 'Zhang San', 'E10ADC3949BA59ABBE56E057F20F883E', 50, '0', 1, 1, '010-1001', '13800000001', 'zhangsan@example.com', 1, NULL, 1, 'A-101', 'zhangsan', 1);
INSERT INTO HrmResource (id, loginid, accounttype, belongto, lastname, password, seclevel, sex, subcompanyid1, departmentid, telephone, mobile, email, jobtitle, managerid, dsporder, textfield1, pinyinlastname, status) VALUES (2, 'lisi', 0, 0, 'Li Si', 'E10ADC3949BA59ABBE56E057F20F883E', 30, '1', 1, 1, '010-1002', '13800000002', 'lisi@example.com', 2, 1, 2, 'A-102', 'lisi', 1);
INSERT INTO HrmResource (id, loginid, accounttype, belongto, lastname, password, seclevel, sex, subcompanyid1, departmentid, telephone, mobile, email, jobtitle, managerid, dsporder, textfield1, pinyinlastname, status) VALUES (3, 'wangwu', 0, 0, 'Wang Wu', 'E10ADC3949BA59ABBE56E057F20F883E', 10, '0', 1, 2, '010-2001', '13800000003', 'wangwu@example.com', 2, 1, 3, 'B-201', 'wangwu', 1);
INSERT INTO HrmResource (id, loginid, accounttype, belongto, lastname, password, seclevel, sex, subcompanyid1, departmentid, telephone, mobile, email, jobtitle, managerid, dsporder, pinyinlastname, status) VALUES (4, NULL, 1, 1, 'Zhang San (Research)', 'E10ADC3949BA59ABBE56E057F20F883E', 50, '0', 1, 2, '010-1001', '13800000001', NULL, 2, NULL, 4, 'zhangsan', 1);
INSERT INTO HrmMessagerAccount (userid, psw) VALUES ('zhangsan', 'e10adc3949ba59abbe56e057f20f883e');
INSERT INTO HrmMessagerAccount (userid, psw) VALUES ('lisi', 'e10adc3949ba59abbe56e057f20f883e');
INSERT INTO HrmMessagerAccount (userid, psw) VALUES ('wangwu', 'e10adc3949ba59abbe56e057f20f883e');
