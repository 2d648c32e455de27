/*
 * Checks the plugin's XMPP query handlers end to end against the server started once for the
 * class. Each test seeds OA tables through sql() or server properties through JiveGlobals, logs in
 * test users with XmppClient, sends iq queries in the plugin's namespaces and asserts on the reply
 * elements. All tests share the rows and properties of one server, so most tests remove what they
 * inserted in a finally block. The push test calls SendMegToClient.run() directly and then checks
 * which reminder rows it marked as sent.
 */
package com.zalmevel;

import static com.zalmevel.OpenfireTestServer.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalmevel.messager.SendMegToClient;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.jivesoftware.util.JiveGlobals;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Settings, menus, reminders and the push task.
 */
public class SettingsMenusRemindersTest {

	/**
	 * Runs before any test, so every login below reaches a running server on localhost.
	 */
	@BeforeClass
	public static void startOpenfire() throws Exception {
		OpenfireTestServer.start();
	}

	@Test
	public void settingsAnswerSwitchesDefaultsAndNoticeRights() throws Exception {
		String ns = "http://zalmevel.com.cn/ecology/setting";
		// lisi gets rote 1, groupauth 0 and roomauth 1. The asserts show that rote 1 yields
		// functionnotice true, groupauth 0 leaves functiongauth out entirely and roomauth 1 yields
		// functionrauth true. wangwu has no row and gets no functionnotice at all.
		sql("INSERT INTO OfNoticeRote (loginid, rote, groupauth, roomauth) VALUES ('lisi', 1, 0, 1)");
		JiveGlobals.setProperty("function.avatar", "true");
		JiveGlobals.setProperty("function.organization", "true");
		JiveGlobals.setProperty("personalization.offlinetime", "30");
		JiveGlobals.setProperty("xmpp.fileupload.port", "7779");
		// lisi@localhost is in this list and wangwu is not, and the adminAuthorized true and false
		// asserts below depend on that.
		JiveGlobals.setProperty("admin.authorizedJIDs", "admin@localhost,lisi@localhost");
		try (XmppClient lisi = XmppClient.login("lisi", "123456", "pc");
			 XmppClient wangwu = XmppClient.login("wangwu", "123456", "pc")) {
			Element reply = lisi.iq("get", ns, "");
			assertEquals("true", reply.element("functionavatar").attributeValue("value"));
			// This test never sets the properties behind the next four values, so they pin the
			// defaults: file transfer false, delay 0, user cache 7 and room size 500.
			assertEquals("false", reply.element("functionfiletran").attributeValue("value"));
			assertEquals("0", reply.element("personalizationdelay").attributeValue("value"));
			assertEquals("7", reply.element("userCachedelay").attributeValue("value"));
			assertEquals("500", reply.element("roommaxpersions").attributeValue("value"));
			assertNotNull(reply.element("proxyPort").attributeValue("value"));
			assertEquals("true", reply.element("organization").attributeValue("value"));
			// An unset property without a default gives no element at all rather than an empty
			// value.
			assertNull(reply.element("doctran"));
			assertNull(reply.element("clientPingTime"));
			assertEquals("30", reply.element("offlinetime").attributeValue("value"));
			assertEquals("7779", reply.element("uploadport").attributeValue("value"));
			assertNull(reply.element("uploadbuffersize"));
			assertEquals("true", reply.element("functionnotice").attributeValue("value"));
			assertNull(reply.element("functiongauth"));
			assertEquals("true", reply.element("functionrauth").attributeValue("value"));
			assertEquals("true", reply.element("adminAuthorized").attributeValue("value"));

			Element other = wangwu.iq("get", ns, "");
			assertNull(other.element("functionnotice"));
			assertEquals("false", other.element("adminAuthorized").attributeValue("value"));

			// The mobile namespace nests the values in a settings element. It always carries
			// functionnotice and answers false, instead of leaving it out, when the user has no
			// OfNoticeRote row.
			String mobile = "http://zalmevel.com.cn/ecology/mobilesetting";
			assertEquals("true", lisi.iq("get", mobile, "").element("settings").element("functionnotice").attributeValue("value"));
			assertEquals("false", wangwu.iq("get", mobile, "").element("settings").element("functionnotice").attributeValue("value"));
		} finally {
			JiveGlobals.deleteProperty("function.avatar");
			JiveGlobals.deleteProperty("function.organization");
			JiveGlobals.deleteProperty("personalization.offlinetime");
			JiveGlobals.deleteProperty("xmpp.fileupload.port");
			JiveGlobals.deleteProperty("admin.authorizedJIDs");
			sql("DELETE FROM OfNoticeRote");
		}
	}

	@Test
	public void menuBuildsTheTreeOfTheUsersSubcompany() throws Exception {
		// Module 1 is released and module 2 is not, so item 14, tied to module 2, must be missing
		// from both trees.
		sql("INSERT INTO SystemModule (id, moduleReleased) VALUES (1, 1)");
		sql("INSERT INTO SystemModule (id, moduleReleased) VALUES (2, 0)");
		// Labels exist in languages 7 and 8, and the language element of the query picks which
		// text is used.
		sql("INSERT INTO HtmlLabelInfo (indexid, labelname, languageid) VALUES (1001, '流程', 7)");
		sql("INSERT INTO HtmlLabelInfo (indexid, labelname, languageid) VALUES (1001, 'Workflow', 8)");
		sql("INSERT INTO HtmlLabelInfo (indexid, labelname, languageid) VALUES (1002, '新建流程', 7)");
		sql("INSERT INTO HtmlLabelInfo (indexid, labelname, languageid) VALUES (1002, 'New request', 8)");
		sql("INSERT INTO HtmlLabelInfo (indexid, labelname, languageid) VALUES (1003, '系统设置', 7)");
		sql("INSERT INTO HtmlLabelInfo (indexid, labelname, languageid) VALUES (1003, 'Settings', 8)");
		sql("INSERT INTO leftmenuinfo (id, labelId, isCustom, linkAddress, parentId, useCustomName, relatedModuleId) VALUES (10, 1001, 0, NULL, 0, 0, 1)");
		sql("INSERT INTO leftmenuinfo (id, labelId, isCustom, linkAddress, parentId, useCustomName, relatedModuleId) VALUES (11, 1002, 0, 'workflow/new.jsp', 10, 0, 1)");
		sql("INSERT INTO leftmenuinfo (id, labelId, isCustom, linkAddress, parentId, useCustomName, relatedModuleId) VALUES (12, 1003, 0, 'http://oa/settings', 0, 0, 1)");
		sql("INSERT INTO leftmenuinfo (id, labelId, isCustom, linkAddress, parentId, useCustomName, relatedModuleId) VALUES (13, NULL, 1, 'docs.jsp', 0, 0, 1)");
		sql("INSERT INTO leftmenuinfo (id, labelId, isCustom, linkAddress, parentId, useCustomName, relatedModuleId) VALUES (14, 1001, 0, 'hidden.jsp', 0, 0, 2)");
		// Adds one visible config row per item with viewIndex equal to the id, so siblings come
		// out in id order. Only item 13 switches useCustomName on, with one custom name per
		// language.
		for (int id = 10; id <= 14; id++) {
			sql("INSERT INTO leftmenuconfig (infoId, resourcetype, resourceid, visible, viewIndex, useCustomName, customName, customName_e) VALUES (?, 2, 1, 1, ?, ?, ?, ?)",
					id, id, id == 13 ? 1 : 0, id == 13 ? "我的文档" : null, id == 13 ? "My documents" : null);
		}
		String ns = "http://zalmevel.com.cn/ecology/menu";
		try (XmppClient lisi = XmppClient.login("lisi", "123456", "pc")) {
			Element root = lisi.iq("get", ns, "<language>7</language>").element("menuitem");
			// The root label is not one of the labels inserted above.
			assertEquals("视图", root.attributeValue("label"));
			List<String> labels = new ArrayList<String>();
			for (Element submenu : root.elements("submenu")) {
				labels.add(submenu.attributeValue("label"));
			}
			// In language 7 only items 10 and 13 appear at the top level. Item 12 appears only in
			// language 8, as the size-3 check further down shows.
			assertEquals(java.util.Arrays.asList("流程", "我的文档"), labels);
			Element child = root.elements("submenu").get(0).element("submenu");
			assertEquals("新建流程", child.attributeValue("label"));
			// Item 11's relative link comes back with a leading slash. Item 12's absolute http
			// link is kept exactly as stored.
			assertEquals("/workflow/new.jsp", child.attributeValue("linkAddress"));

			List<Element> english = lisi.iq("get", ns, "<language>8</language>").element("menuitem").elements("submenu");
			assertEquals(3, english.size());
			assertEquals("Settings", english.get(1).attributeValue("label"));
			assertEquals("http://oa/settings", english.get(1).attributeValue("linkAddress"));
			// Item 13 has no label id, so its name comes from customName_e in language 8 and from
			// customName in language 7.
			assertEquals("My documents", english.get(2).attributeValue("label"));
		}
	}

	@Test
	public void dynamicLinksInSortOrder() throws Exception {
		// News has sort 2 and Portal sort 1, so Portal must come first although it has the higher
		// id.
		sql("INSERT INTO OfUrlIcon (id, name, type, icon, url, counturl, sort) VALUES (1, 'News', '1', 'news.png', 'http://oa/news', '', 2)");
		sql("INSERT INTO OfUrlIcon (id, name, type, icon, url, counturl, sort) VALUES (2, 'Portal', '3', 'portal.png', '42', '', 1)");
		try (XmppClient lisi = XmppClient.login("lisi", "123456", "pc")) {
			List<Element> links = lisi.iq("get", "http://zalmevel.com.cn/ecology/dynamicLink", "").elements("dynamicLink");
			assertEquals(2, links.size());
			assertEquals("Portal", links.get(0).attributeValue("linkname"));
			// Type 3 treats url as an id and answers /interface/Entrance.jsp?id= followed by it.
			// Type 1 returns the url unchanged.
			assertEquals("/interface/Entrance.jsp?id=42", links.get(0).attributeValue("linkurl"));
			assertEquals("http://oa/news", links.get(1).attributeValue("linkurl"));
		} finally {
			sql("DELETE FROM OfUrlIcon");
		}
	}

	@Test
	public void moduleWorkflowAndDocsAnswerFixedReplies() throws Exception {
		try (XmppClient lisi = XmppClient.login("lisi", "123456", "pc")) {
			// These handlers answer the same way for any user: no children for module and
			// workflow, and a docs count of 1000.
			assertTrue(lisi.iq("get", "http://zalmevel.com.cn/ecology/module", "").elements().isEmpty());
			Element workflow = lisi.iq("get", "http://vendor.example/ecology/workflow", "");
			assertEquals("result", workflow.attributeValue("type"));
			assertTrue(workflow.elements().isEmpty());
			assertEquals("1000", lisi.iq("get", "http://vendor.example/ecology/docs", "").element("docs").attributeValue("count"));
		}
	}

	@Test
	public void popInfosAnswerDueRowsOnce() throws Exception {
		long now = System.currentTimeMillis();
		// sendtime is in epoch milliseconds. The first row is one second overdue. The second is
		// due in an hour (3600000 ms) and must not be returned.
		sql("INSERT INTO ofPopInfo (loginid, infotitle, infosubject, infourl, sendtime) VALUES ('wangwu', 'Meeting', 'At ten', '/m.jsp', ?)", now - 1000);
		sql("INSERT INTO ofPopInfo (loginid, infotitle, infosubject, infourl, sendtime) VALUES ('wangwu', 'Later', 'Tomorrow', '/l.jsp', ?)", now + 3600000);
		String ns = "http://zalmevel.com.cn/ecology/popinfo";
		try (XmppClient wangwu = XmppClient.login("wangwu", "123456", "pc")) {
			List<Element> popinfos = wangwu.iq("get", ns, "").element("popinfos").elements("popinfo");
			assertEquals(1, popinfos.size());
			assertEquals("Meeting", popinfos.get(0).elementText("infotitle"));
			// The same query again is empty, so a returned row is never returned twice. The
			// finally block still deletes the future row.
			assertTrue(wangwu.iq("get", ns, "").element("popinfos").elements("popinfo").isEmpty());
		} finally {
			sql("DELETE FROM ofPopInfo");
		}
	}

	@Test
	public void noticeReachesOnlineUsersAndOfflineOnesAtLogIn() throws Exception {
		String ns = "http://zalmevel.com.cn/ecology/notice";
		try (XmppClient zhangsan = XmppClient.login("zhangsan", "123456", "pc");
			 XmppClient lisi = XmppClient.login("lisi", "123456", "pc")) {
			// Sends an online-only notice to lisi (online), wangwu (offline) and nobody (no such
			// user). The unknown user must not stop delivery to lisi, and wangwu must never get
			// this notice.
			zhangsan.send("<iq type='set' id='n1'><query xmlns='" + ns + "'><users><user>lisi</user><user>wangwu</user>"
					+ "<user>nobody</user></users><message>online only</message><onlyonline>true</onlyonline></query></iq>");
			assertEquals("online only", lisi.awaitMessage("online only", 5000));
			// With onlyonline false, the notice is kept for offline wangwu instead of being
			// dropped.
			zhangsan.send("<iq type='set' id='n2'><query xmlns='" + ns + "'><users><user>wangwu</user></users>"
					+ "<message>for everybody</message><onlyonline>false</onlyonline></query></iq>");
			// send() does not wait for the iq reply, so this pause gives the server time to handle
			// n2 before zhangsan's session closes.
			Thread.sleep(500);
		}
		try (XmppClient wangwu = XmppClient.login("wangwu", "123456", "pc")) {
			// The stored notice arrives right after wangwu logs in, and comes from zhangsan's full
			// jid.
			Element message = wangwu.await(e -> "message".equals(e.getName()), 5000);
			assertEquals("for everybody", message.elementText("body"));
			assertTrue(message.attributeValue("from").startsWith("zhangsan@localhost"));
			// The online-only notice should never arrive, so a short 500 ms wait is enough and a
			// long one would only slow the test.
			assertNull(wangwu.awaitMessage("online only", 500));
		}
	}

	@Test
	public void pushTaskSendsModulesAndNewRemindersToPcSessionsOnce() throws Exception {
		// All reminder rows belong to OA user 2, whom the assertions below tie to lisi's pc
		// session.
		sql("INSERT INTO workflow_requestbase (requestid, requestname) VALUES (300, 'Travel request')");
		sql("INSERT INTO workflow_currentoperator (requestid, userid, viewtype) VALUES (300, 2, 0)");
		// There are two operator rows, with viewtype 0 and 1, yet the asserted module count is
		// workflow=1.
		sql("INSERT INTO workflow_currentoperator (requestid, userid, viewtype) VALUES (301, 2, 1)");
		// One reminder here and one in wfPoppuRemindInfo make up the workflows count of 2 asserted
		// below.
		sql("INSERT INTO SysPoppupRemindInfoNew (userid, usertype, type, ifPup, requestid) VALUES (2, 0, 0, 1, 300)");
		sql("INSERT INTO wfPoppuRemindInfo (userid, usertype, ifPop, requestid, remindMsg) VALUES (2, 0, 1, 302, 'Please approve')");
		sql("INSERT INTO MailResource (id, resourceid, subject, sendfrom, content, isInternal, status, isremind) VALUES (70, 2, 'Hello', 'zhangsan@example.com', 'Hi', '1', 0, 1)");
		sql("INSERT INTO cowork_items (id, name) VALUES (80, 'Budget')");
		sql("INSERT INTO cowork_remind (coworkid, userid, isread, ispop) VALUES (80, 2, 0, 1)");
		// sendtime 0 makes this pop info due at once.
		sql("INSERT INTO ofPopInfo (loginid, infotitle, infosubject, infourl, sendtime) VALUES ('lisi', 'Pop', 'Subject', '/p.jsp', 0)");
		String ns = "http://jabber.org/protocol/tm/profile/task-manager";
		try (XmppClient pc = XmppClient.login("lisi", "123456", "pc");
			 XmppClient mobile = XmppClient.login("lisi", "123456", "mobile")) {
			// Calling run() directly executes one push round on the test thread, with no
			// scheduling involved.
			new SendMegToClient().run();
			Element push = pc.await(e -> "iq".equals(e.getName()) && e.element("query") != null
					&& ns.equals(e.element("query").getNamespaceURI()), 5000);
			assertNotNull(push);
			Element query = push.element("query");
			List<String> modules = new ArrayList<String>();
			for (Element module : query.element("modules").elements("module")) {
				modules.add(module.attributeValue("value") + "=" + module.attributeValue("count"));
			}
			// A module without a count attribute gives null from attributeValue, which string
			// concatenation turns into scheme=null and blog=null.
			assertEquals(java.util.Arrays.asList("workflow=1", "scheme=null", "cwork=1", "blog=null", "mail=1"), modules);
			assertEquals("2", query.element("workflows").attributeValue("count"));
			assertEquals("Travel request", query.element("workflows").element("workflow").elementText("requestname"));
			assertEquals("Budget", query.element("coworks").element("cowork").attributeValue("name"));
			Element mail = query.element("mails").element("mail");
			assertEquals("70", mail.attributeValue("mailid"));
			// The sender's address is answered as a display name, not as the raw sendfrom value.
			assertEquals("Zhang San", mail.attributeValue("sendfrom"));
			assertEquals("Pop", query.element("popinfos").element("popinfo").attributeValue("infotitle"));
			// lisi's mobile session must receive nothing, because the push goes only to the pc
			// session.
			assertNull(mobile.await(e -> "iq".equals(e.getName()) && e.element("query") != null
					&& ns.equals(e.element("query").getNamespaceURI()), 500));

			// sql returns the number of affected rows. The no-op UPDATEs count rows already marked
			// as sent, and the DELETEs count rows still left. Together they show the task removed
			// the SysPoppupRemindInfoNew and ofPopInfo rows and set ifPop, isremind and ispop to
			// 0.
			assertEquals(0, sql("DELETE FROM SysPoppupRemindInfoNew WHERE userid=2"));
			assertEquals(1, sql("UPDATE wfPoppuRemindInfo SET ifPop=0 WHERE userid=2 AND ifPop=0"));
			assertEquals(1, sql("UPDATE MailResource SET isremind=0 WHERE id=70 AND isremind=0"));
			assertEquals(1, sql("UPDATE cowork_remind SET ispop=0 WHERE userid=2 AND ispop=0"));
			assertEquals(0, sql("DELETE FROM ofPopInfo WHERE loginid='lisi'"));

			// A second round finds nothing new and must send no push within a second.
			new SendMegToClient().run();
			assertNull(pc.await(e -> "iq".equals(e.getName()) && e.element("query") != null
					&& ns.equals(e.element("query").getNamespaceURI()), 1000));
		}
	}
}
