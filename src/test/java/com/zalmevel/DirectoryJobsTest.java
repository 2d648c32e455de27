/*
 * Integration tests that start the server once per class and drive it through logged-in XMPP
 * clients. They check user lookup, share rules, online users, cache refresh, secondary accounts
 * and tokens, client keys, password change and an empty presence query. Every test runs against
 * the same database and server, so each one restores the rows and properties it changes in a
 * finally block.
 */
package com.zalmevel;

import static com.zalmevel.OpenfireTestServer.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalmevel.messager.user.UserInfoTask;
import com.zalmevel.messager.user.UserRoleConfig;

import java.util.List;

import org.dom4j.Element;
import org.jivesoftware.util.JiveGlobals;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Directory and account jobs, through Openfire and logged-in XMPP clients.
 */
public class DirectoryJobsTest {

	private static final String USER = "http://im.example/suite/user";

	@BeforeClass
	public static void startOpenfire() throws Exception {
		OpenfireTestServer.start();
	}

	/**
	 * Sends a get IQ in the user-lookup namespace, with the given XML as the query content.
	 */
	private static Element lookup(XmppClient client, String query) throws Exception {
		return client.iq("get", USER, query);
	}

	/**
	 * Covers a single lookup with every resolved field, and an unknown login id that yields no
	 * user element. It also covers a batch lookup by login id and by id that returns users in
	 * request order, and two properties that blank the mobile number.
	 */
	@Test
	public void userLookupAnswersTheUserWithNamesAndMasks() throws Exception {
		try (XmppClient lisi = XmppClient.login("lisi", "123456", "pc");
			 XmppClient zhangsan = XmppClient.login("zhangsan", "123456", "pc")) {
			Element user = lookup(zhangsan, "<loginid>lisi</loginid>").element("user");
			assertEquals("2", user.elementText("id"));
			assertEquals("Li Si", user.elementText("lastname"));
			assertEquals("Head Office", user.elementText("subcompany"));
			assertEquals("Sales", user.elementText("department"));
			assertEquals("Engineer", user.elementText("jobtitle"));
			assertEquals("Zhang San", user.elementText("superior"));
			assertEquals("13800000002", user.elementText("mobile"));
			assertEquals("true", user.elementText("share"));
			assertEquals("online", user.elementText("onPresence"));

			assertNull(lookup(zhangsan, "<loginid>nobody</loginid>").element("user"));

			List<Element> users = lookup(zhangsan, "<users><user><loginid>lisi</loginid></user><user><id>3</id></user></users>").elements("user");
			assertEquals(2, users.size());
			assertEquals("wangwu", users.get(1).elementText("loginid"));

			// With display.mobile set to true the mobile in the reply is blank. The finally block
			// deletes the property, so later tests see the default.
			JiveGlobals.setProperty("display.mobile", "true");
			try {
				assertEquals("", lookup(zhangsan, "<loginid>lisi</loginid>").element("user").elementText("mobile"));
			} finally {
				JiveGlobals.deleteProperty("display.mobile");
			}
			// a lower security level does not see the mobile of a higher one
			JiveGlobals.setProperty("display.secliveMobile", "true");
			try {
				assertEquals("", lookup(lisi, "<loginid>zhangsan</loginid>").element("user").elementText("mobile"));
				// Under the same property the number stays visible when the lookup goes the other
				// way, so the result depends on which pair of users is involved.
				assertEquals("13800000002", lookup(zhangsan, "<loginid>lisi</loginid>").element("user").elementText("mobile"));
			} finally {
				JiveGlobals.deleteProperty("display.secliveMobile");
			}
		}
	}

	/**
	 * Share rules are inserted into OfUserRole and reloaded before logging in. The outer finally
	 * clears the table and reloads again, so other tests start with no rules.
	 */
	@Test
	public void shareRulesHideUsersUnlessSeeAll() throws Exception {
		// only the Research department is shared with everyone; a rule without its value shares nobody
		sql("INSERT INTO OfUserRole (sharetype, sharevalue, tosharetype, tosharevalue) VALUES ('4', NULL, 2, '2')");
		sql("INSERT INTO OfUserRole (sharetype, sharevalue, tosharetype, tosharevalue) VALUES ('0', NULL, 4, NULL)");
		UserRoleConfig.loadUserRoleConfig();
		try (XmppClient wangwu = XmppClient.login("wangwu", "123456", "pc")) {
			// Without share, the user hidden by the rules yields no element. With share set to
			// true, the user comes back marked false. A user can always look up their own login
			// id.
			assertNull(lookup(wangwu, "<loginid>lisi</loginid>").element("user"));
			assertEquals("false", lookup(wangwu, "<loginid>lisi</loginid><share>true</share>").element("user").elementText("share"));
			assertNotNull(lookup(wangwu, "<loginid>wangwu</loginid>").element("user"));

			// Right 1600 on role 7, with user 3 as a member, plus display.seeAll, lets user 3 see
			// the hidden user. The number is then expected even though display.mobile is true, a
			// setting that blanked it in the lookup test.
			sql("INSERT INTO SystemRightRoles (roleid, rightid) VALUES (7, '1600')");
			sql("INSERT INTO HrmRoleMembers (roleid, resourceid) VALUES (7, 3)");
			JiveGlobals.setProperty("display.seeAll", "true");
			JiveGlobals.setProperty("display.mobile", "true");
			try {
				Element user = lookup(wangwu, "<loginid>lisi</loginid><share>true</share>").element("user");
				assertEquals("13800000002", user.elementText("mobile"));
			} finally {
				JiveGlobals.deleteProperty("display.seeAll");
				JiveGlobals.deleteProperty("display.mobile");
				sql("DELETE FROM HrmRoleMembers WHERE roleid=7");
			}
		} finally {
			sql("DELETE FROM OfUserRole");
			UserRoleConfig.loadUserRoleConfig();
		}
	}

	/**
	 * A Hidden status removes user 3 from the online list, leaving only user 2 for the asking
	 * user. After a plain presence there are two candidates, but num 1 caps the list at one.
	 */
	@Test
	public void onlineUsersListsOtherAvailableUsers() throws Exception {
		try (XmppClient zhangsan = XmppClient.login("zhangsan", "123456", "pc");
			 XmppClient lisi = XmppClient.login("lisi", "123456", "pc");
			 XmppClient wangwu = XmppClient.login("wangwu", "123456", "pc")) {
			wangwu.send("<presence><status>Hidden</status></presence>");
			// The short sleeps give the server time to process each presence before the query is
			// sent.
			Thread.sleep(300);
			Element users = zhangsan.iq("get", "http://im.example/suite/onlineuser", "<num>10</num>").element("users");
			assertEquals(1, users.elements("user").size());
			assertEquals("2", users.element("user").attributeValue("id"));

			wangwu.send("<presence/>");
			Thread.sleep(300);
			assertEquals(1, zhangsan.iq("get", "http://im.example/suite/onlineuser", "<num>1</num>").element("users").elements("user").size());
		}
	}

	/**
	 * Checks that a lookup keeps serving the cached telephone after a direct row change, until a
	 * userupdate set for the login id clears that user's entry. The clear works even though the
	 * login id is sent in mixed case. One configured custom parameter name produces one
	 * customParameter element carrying the person's value.
	 */
	@Test
	public void cacheClearShowsTheChangedUserAndCustomParameters() throws Exception {
		try (XmppClient zhangsan = XmppClient.login("zhangsan", "123456", "pc")) {
			sql("UPDATE HrmResource SET telephone='010-9999' WHERE id=3");
			JiveGlobals.setProperty("customParameters", "room");
			try {
				assertEquals("010-2001", lookup(zhangsan, "<loginid>wangwu</loginid>").element("user").elementText("telephone"));
				zhangsan.iqWith("set", "<set xmlns='http://zalmevel.com.cn/ecology/userupdate'><loginid>WangWu</loginid></set>");
				Element user = lookup(zhangsan, "<loginid>wangwu</loginid>").element("user");
				assertEquals("010-9999", user.elementText("telephone"));
				Element parameter = user.element("customParameters").element("customParameter");
				assertEquals("room", parameter.attributeValue("name"));
				assertEquals("B-201", parameter.getText());
			} finally {
				JiveGlobals.deleteProperty("customParameters");
				sql("UPDATE HrmResource SET telephone='010-2001' WHERE id=3");
				// The final clear reloads the restored row, so the cache does not keep the test
				// value.
				zhangsan.iqWith("set", "<set xmlns='http://zalmevel.com.cn/ecology/userupdate'><loginid>wangwu</loginid></set>");
			}
		}
	}

	/**
	 * Runs UserInfoTask once after users 3 and 9 are flagged in ofUserInfoUpdate and userRole is
	 * flagged in ofUpdateInfo. Afterwards the changed mobile must appear, and the user whose
	 * status became 5 must drop out of the cache. The flag rows must be consumed, and the new
	 * share rule must apply in one direction only.
	 */
	@Test
	public void cacheRefreshTaskReloadsFlaggedUsersAndShareRules() throws Exception {
		UserComInfoManager users = UserComInfoManager.getInstance();
		// Loading user 3 first puts the old mobile in the cache, so the later assertion proves a
		// reload and not a first read.
		users.getUserbyId(3);
		sql("INSERT INTO HrmResource (id, loginid, lastname, subcompanyid1, departmentid, status) VALUES (9, 'leaver', 'Leaver', 1, 2, 1)");
		assertNotNull(users.getUserbyloginid("leaver"));
		sql("UPDATE HrmResource SET mobile='13900000003' WHERE id=3");
		sql("UPDATE HrmResource SET status=5 WHERE id=9");
		sql("INSERT INTO ofUserInfoUpdate (username, updatestate) VALUES (3, 1)");
		sql("INSERT INTO ofUserInfoUpdate (username, updatestate) VALUES (9, 1)");
		sql("INSERT INTO OfUserRole (sharetype, sharevalue, tosharetype, tosharevalue) VALUES ('0', '1', 0, '2')");
		sql("INSERT INTO ofUpdateInfo (InfoName, InfoStatus) VALUES ('userRole', 1)");
		try {
			new UserInfoTask().run();

			assertEquals("13900000003", users.getUserbyId(3).mobile);
			assertNull(users.getUserbyloginid("leaver"));
			// A DELETE that affects 0 rows shows the task already removed every flag row.
			assertEquals(0, sql("DELETE FROM ofUserInfoUpdate"));
			assertTrue(UserRoleConfig.isShareObject(1, 2));
			assertTrue(!UserRoleConfig.isShareObject(2, 1));
			// The test waits before checking that the userRole flag was set back to 0. The same
			// DELETE also removes that row.
			Thread.sleep(7000);
			assertEquals(1, sql("DELETE FROM ofUpdateInfo WHERE InfoName='userRole' AND InfoStatus=0"));
		} finally {
			sql("DELETE FROM OfUserRole");
			UserRoleConfig.loadUserRoleConfig();
			sql("UPDATE HrmResource SET mobile='13800000003' WHERE id=3");
			// Clearing the cache entry makes the next read pick up the restored mobile.
			users.clearUserCash("wangwu");
		}
	}

	/**
	 * The account list is ordered by id. Here the caller's own row comes first and secondary
	 * account 4, with accounttype 1, comes second.
	 */
	@Test
	public void accountsListTheUserAndSecondaryAccounts() throws Exception {
		try (XmppClient zhangsan = XmppClient.login("zhangsan", "123456", "pc")) {
			List<Element> accounts = zhangsan.iq("get", "http://zalmevel.com.cn/ecology/account", "").elements("account");
			assertEquals(2, accounts.size());
			assertEquals("zhangsan", accounts.get(0).attributeValue("loginid"));
			assertEquals("4", accounts.get(1).attributeValue("id"));
			assertEquals("1", accounts.get(1).attributeValue("accounttype"));
		}
	}

	/**
	 * A token request for account 4 from a user it does not belong to is forbidden. The owner's
	 * request returns a token that logs in as 4, and login with any other password fails.
	 */
	@Test
	public void tokenLogsInTheSecondaryAccountAndIsRefusedForOthers() throws Exception {
		String token;
		try (XmppClient lisi = XmppClient.login("lisi", "123456", "pc")) {
			Element refused = lisi.iq("set", "http://zalmevel.com.cn/ecology/account/token", "<id>4</id>");
			assertEquals("error", refused.attributeValue("type"));
			assertNotNull(refused.element("error").element("forbidden"));
			// Setting psw to itself changes nothing but counts the matching rows. A count of 0
			// shows that the refused request stored no password for 4 in HrmMessagerAccount.
			assertEquals(0, sql("UPDATE HrmMessagerAccount SET psw=psw WHERE userid='4'"));
		}
		try (XmppClient zhangsan = XmppClient.login("zhangsan", "123456", "pc")) {
			token = zhangsan.iq("set", "http://zalmevel.com.cn/ecology/account/token", "<id>4</id>").element("token").attributeValue("value");
		}
		try (XmppClient secondary = XmppClient.login("4", token, "pc")) {
			assertTrue(secondary.getJid().startsWith("4@"));
		}
		try (XmppClient wrong = XmppClient.login("4", "wrong", "pc")) {
			// Login with a wrong token is expected to throw IOException, so reaching fail means
			// the token was accepted.
			fail("logged in with a wrong token");
		} catch (java.io.IOException expected) {
		}
	}

	/**
	 * An unknown key reads as an empty string. A second set replaces the first key rather than
	 * adding another row the get could return.
	 */
	@Test
	public void clientKeyIsStoredAndReplaced() throws Exception {
		String ns = "http://zalmevel.com.cn/ecology/clientkey";
		try (XmppClient lisi = XmppClient.login("lisi", "123456", "pc")) {
			assertEquals("", lisi.iq("get", ns, "").element("clientkey").attributeValue("value"));
			lisi.iq("set", ns, "<clientkey>k1</clientkey>");
			assertEquals("k1", lisi.iq("get", ns, "").element("clientkey").attributeValue("value"));
			lisi.iq("set", ns, "<clientkey>k2</clientkey>");
			assertEquals("k2", lisi.iq("get", ns, "").element("clientkey").attributeValue("value"));
		}
	}

	/**
	 * A wrong old password gets flag 2 with a message, and the right one gets flag 1 and a new
	 * stored hash. Changing another user's id is forbidden and leaves that user's password
	 * unchanged.
	 */
	@Test
	public void passwordChangeGoesThroughTheProcedure() throws Exception {
		String ns = "http://zalmevel.com.cn/ecology/password";
		try (XmppClient wangwu = XmppClient.login("wangwu", "123456", "pc")) {
			Element wrong = wangwu.iq("set", ns, "<id>3</id><passwordold>bad</passwordold><passwordnew>abc</passwordnew>");
			assertEquals("2", wrong.element("flag").attributeValue("value"));
			assertNotNull(wrong.element("msg"));

			Element changed = wangwu.iq("set", ns, "<id>3</id><passwordold>123456</passwordold><passwordnew>abc</passwordnew>");
			assertEquals("1", changed.element("flag").attributeValue("value"));
			// The UPDATE both checks that the new hash was stored for id 3 and puts the previous
			// hash back, so later tests can still log in with the original password.
			assertEquals(1, sql("UPDATE HrmResource SET password='E1DB6F0379E148A24BE84916D1457BD0' WHERE id=3 AND password='90DAD17FCFF9DC007EECF3757E79146E'"));

			Element other = wangwu.iq("set", ns, "<id>2</id><passwordold>123456</passwordold><passwordnew>abc</passwordnew>");
			assertNotNull(other.element("error").element("forbidden"));
			assertEquals(1, sql("UPDATE HrmResource SET password=password WHERE id=2 AND password='E1DB6F0379E148A24BE84916D1457BD0'"));
		}
	}

	@Test
	public void deprecatedUserPresenceAnswersEmpty() throws Exception {
		try (XmppClient lisi = XmppClient.login("lisi", "123456", "pc")) {
			Element reply = lisi.iq("get", "http://im.example/suite/userpresence", "");
			assertEquals("result", reply.attributeValue("type"));
			assertTrue(reply.elements().isEmpty());
		}
	}
}
