package com.zalmevel;

import static com.zalmevel.OpenfireTestServer.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalmevel.concurrent.RoomDeleteUsersTask;
import com.zalmevel.messager.room.Room;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.muc.MUCRoom;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xmpp.packet.JID;

/**
 * Room jobs: rooms are Openfire multi-user-chat rooms, the plugin keeps their members.
 */
public class RoomJobsTest {

	@BeforeClass
	public static void startOpenfire() throws Exception {
		OpenfireTestServer.start();
	}

	private static MUCRoom createRoom(String name, String naturalName, String description) throws Exception {
		MUCRoom room = XMPPServer.getInstance().getMultiUserChatManager().getMultiUserChatService("conference")
				.getChatRoom(name, new JID("zhangsan@localhost"));
		room.setNaturalLanguageName(naturalName);
		room.setDescription(description);
		room.setPersistent(true);
		room.saveToDB();
		return room;
	}

	private static void addMember(String loginid, String room) throws Exception {
		sql("INSERT INTO ofMucRoomUsers (loginid, roomname, jointime) VALUES (?, ?, ?)", loginid, room, 1000L);
	}

	private static List<String> members(String room) throws Exception {
		List<String> loginids = new ArrayList<String>();
		try (XmppClient zhangsan = XmppClient.login("zhangsan", "123456", "members")) {
			for (Element user : zhangsan.iq("get", "http://zalmevel.com.cn/ecology/room/users", "<roomid>" + room + "</roomid>")
					.element("users").elements("user")) {
				loginids.add(user.attributeValue("loginid"));
			}
		}
		Collections.sort(loginids);
		return loginids;
	}

	private static boolean presenceFrom(XmppClient client, String from, String type) throws Exception {
		return client.await(e -> "presence".equals(e.getName()) && from.equals(e.attributeValue("from"))
				&& (type == null ? e.attributeValue("type") == null : type.equals(e.attributeValue("type"))), 5000) != null;
	}

	@Test
	public void roomsOfAUserAndTheirLastReadTime() throws Exception {
		MUCRoom room = createRoom("rooms1", "Sales team|||zhangsan", "group");
		createRoom("rooms2", "Lunch|||zhangsan", "");
		addMember("lisi", "rooms1");
		addMember("lisi", "rooms2");
		addMember("zhangsan", "rooms1");
		String ns = "http://jabber.org/protocol/muc/room";
		try (XmppClient pc = XmppClient.login("lisi", "123456", "pc");
			 XmppClient mobile = XmppClient.login("lisi", "123456", "mobile")) {
			List<Element> rooms = new ArrayList<Element>();
			for (Element each : pc.iq("get", ns, "").element("rooms").elements("room")) {
				if (each.attributeValue("id").startsWith("rooms")) {
					rooms.add(each);
				}
			}
			assertEquals(2, rooms.size());
			Element first = rooms.get(0);
			assertEquals("rooms1", first.attributeValue("id"));
			assertEquals("Sales team|||zhangsan", first.attributeValue("name"));
			assertEquals(String.format("%07d", room.getID()), first.attributeValue("num"));
			assertEquals("group", first.attributeValue("type"));
			assertEquals("Sales team", first.attributeValue("subject"));
			assertEquals("room", rooms.get(1).attributeValue("type"));
			assertNull(first.element("users"));

			List<Element> one = mobile.iq("get", ns, "<roomid>rooms1</roomid>").element("rooms").elements("room");
			assertEquals(1, one.size());
			assertEquals(2, one.get(0).element("users").elements("user").size());

			pc.iq("set", ns, "<roomid>Rooms1</roomid><lasttime>100</lasttime>");
			pc.iq("set", ns, "<roomid>rooms1</roomid><lasttime>200</lasttime>");
			assertEquals(1, sql("DELETE FROM ofMucRoomLastTime WHERE loginid='lisi' AND roomname='rooms1' AND lasttime='200'"));
		}
	}

	@Test
	public void addingUsersStoresThemOnceAndNotifiesMembers() throws Exception {
		createRoom("adds1", "Adds|||zhangsan", "group");
		String ns = "http://jabber.org/protocol/muc/room#adduser";
		try (XmppClient zhangsan = XmppClient.login("zhangsan", "123456", "pc");
			 XmppClient lisi = XmppClient.login("lisi", "123456", "pc")) {
			Element refused = lisi.iq("set", ns, "<roomid>adds1</roomid><users><user>lisi</user></users>");
			assertNotNull(refused.element("error").element("forbidden"));
			assertTrue(members("adds1").isEmpty());
			zhangsan.iq("set", ns, "<roomid>adds1</roomid><users><user>lisi</user><user>zhangsan</user></users>");
			assertTrue(presenceFrom(lisi, "adds1@conference.localhost/lisi", null));
			assertTrue(presenceFrom(zhangsan, "adds1@conference.localhost/zhangsan", null));
			zhangsan.iq("set", ns, "<roomid>adds1</roomid><users><user>lisi</user><user>wangwu</user></users>");
		}
		assertEquals(java.util.Arrays.asList("lisi", "wangwu", "zhangsan"), members("adds1"));
	}

	@Test
	public void removingUsersNotifiesRemainingAndRemovedMembers() throws Exception {
		createRoom("removes1", "Removes|||zhangsan", "group");
		addMember("zhangsan", "removes1");
		addMember("lisi", "removes1");
		addMember("wangwu", "removes1");
		String ns = "http://jabber.org/protocol/muc/room#removeuser";
		try (XmppClient zhangsan = XmppClient.login("zhangsan", "123456", "pc");
			 XmppClient lisi = XmppClient.login("lisi", "123456", "pc")) {
			Element refused = lisi.iq("set", ns, "<roomid>removes1</roomid><users><user>wangwu</user></users>");
			assertNotNull(refused.element("error").element("forbidden"));
			assertEquals(java.util.Arrays.asList("lisi", "wangwu", "zhangsan"), members("removes1"));
			zhangsan.iq("set", ns, "<roomid>removes1</roomid><users><user>lisi</user></users>");
			assertTrue(presenceFrom(lisi, "removes1@conference.localhost/lisi", "unavailable"));
			assertTrue(presenceFrom(zhangsan, "removes1@conference.localhost/zhangsan", null));
			assertEquals(java.util.Arrays.asList("wangwu", "zhangsan"), members("removes1"));

			zhangsan.iq("set", ns, "<roomid>removes1</roomid><loginid>wangwu</loginid>");
			zhangsan.iq("set", ns, "<roomid>removes1</roomid>");
			assertTrue(presenceFrom(zhangsan, "removes1@conference.localhost/zhangsan", "unavailable"));
		}
		assertTrue(members("removes1").isEmpty());
	}

	@Test
	public void deprecatedRemoveUsersAnswersEmpty() throws Exception {
		try (XmppClient lisi = XmppClient.login("lisi", "123456", "pc")) {
			Element reply = lisi.iq("set", "http://jabber.org/protocol/muc/room#removeusers", "<roomid>x</roomid>");
			assertEquals("result", reply.attributeValue("type"));
			assertTrue(reply.elements().isEmpty());
		}
	}

	@Test
	public void roomFilesListPageAndRemoveOldAndSharedFiles() throws Exception {
		sql("INSERT INTO imagefile (imagefileid, imagefilename, filesize) VALUES (100, 'plan.doc', 2048)");
		sql("INSERT INTO imagefile (imagefileid, imagefilename, filesize) VALUES (101, 'big.zip', 3145728)");
		sql("INSERT INTO ofMucRoomFiles (roomid, imagefileid, loginid, createtime, isnew, filename) VALUES ('files1', 100, 'zhangsan', '2026-01-01', NULL, NULL)");
		sql("INSERT INTO ofMucRoomFiles (roomid, imagefileid, loginid, createtime, isnew, filename) VALUES ('files1', 101, 'zhangsan', '2026-01-02', NULL, NULL)");
		sql("INSERT INTO ofuploadfiles (id, filedigest, filesize, filepath) VALUES (500, 'abc', '300', 'abc_300')");
		sql("INSERT INTO ofMucRoomFiles (roomid, imagefileid, loginid, createtime, isnew, filename) VALUES ('files1', 500, 'lisi', '2026-01-03', '1', 'notes.txt')");
		addMember("zhangsan", "files1");
		String ns = "http://zalmevel.com.cn/ecology/roominfo";
		try (XmppClient zhangsan = XmppClient.login("zhangsan", "123456", "pc");
			 XmppClient wangwu = XmppClient.login("wangwu", "123456", "pc")) {
			assertNotNull(wangwu.iq("get", ns, "<roomid>files1</roomid>").element("error").element("forbidden"));
			assertNotNull(wangwu.iq("get", ns, "<roomid>files1</roomid><start>0</start><perPage>5</perPage>").element("error"));
			assertNotNull(wangwu.iq("get", "http://zalmevel.com.cn/ecology/roominfo1", "<roomid>files1</roomid>").element("error"));
			List<Element> files = zhangsan.iq("get", ns, "<roomid>files1</roomid>").elements("file");
			assertEquals(3, files.size());
			Element shared = files.get(0);
			assertEquals("1", shared.attributeValue("isnew"));
			assertEquals("500", shared.attributeValue("fileid"));
			assertEquals("notes.txt", shared.attributeValue("filename"));
			assertEquals("300", shared.attributeValue("filesize"));
			assertEquals("Li Si", shared.attributeValue("fileuploadername"));
			assertEquals("plan.doc", files.get(2).attributeValue("filename"));
			assertEquals("2048", files.get(2).attributeValue("filesize"));

			Element page = zhangsan.iq("get", ns, "<roomid>files1</roomid><start>1</start><perPage>5</perPage>");
			assertEquals("3", page.element("fileSumCount").attributeValue("value"));
			assertEquals(2, page.elements("file").size());
			assertEquals("big.zip", page.elements("file").get(0).attributeValue("filename"));

			List<Element> old = zhangsan.iq("get", "http://zalmevel.com.cn/ecology/roominfo1", "<roomid>files1</roomid>")
					.element("roomfile").element("files").elements("file");
			assertEquals(2, old.size());
			assertEquals("3.00MB", old.get(0).attributeValue("filesize"));
			assertEquals("2.00KB", old.get(1).attributeValue("filesize"));

			wangwu.iq("set", ns, "<id>" + shared.attributeValue("id") + "</id>");
			wangwu.iq("set", ns, "<fileid>100</fileid>");
			wangwu.iq("set", "http://zalmevel.com.cn/ecology/roominfo1", "<fileid>101</fileid>");
			assertEquals(3, zhangsan.iq("get", ns, "<roomid>files1</roomid>").elements("file").size());

			zhangsan.iq("set", ns, "<id>" + shared.attributeValue("id") + "</id>");
			zhangsan.iq("set", ns, "<fileid>100</fileid>");
			zhangsan.iq("set", "http://zalmevel.com.cn/ecology/roominfo1", "<fileid>101</fileid>");
			assertTrue(zhangsan.iq("get", ns, "<roomid>files1</roomid>").elements("file").isEmpty());
		}
	}

	@Test
	public void roomListCountDeleteAndMemberCleanup() throws Exception {
		MUCRoom room = createRoom("lists1", "Listed|||lisi", "group");
		addMember("lisi", "lists1");
		String num = String.format("%07d", room.getID());

		Collection<Room> rooms = Room.read(0, 100, Collections.singletonMap("searchRoomNum", num));
		assertEquals(1, rooms.size());
		Room listed = rooms.iterator().next();
		assertEquals("lists1", listed.getId());
		assertEquals("lisi", listed.getAdminLoginId());
		assertEquals("Li Si", listed.getAdminName());
		assertEquals(1, Room.getRoomCount(Collections.singletonMap("searchRoomNum", num)));
		assertTrue(Room.getRoomCount(null) >= 1);

		RoomDeleteUsersTask.submitTask("lists1");
		assertEquals(java.util.Collections.singletonList("lisi"), members("lists1"));

		assertTrue(Room.operation("delete", "lists1", "lisi"));
		assertNull(XMPPServer.getInstance().getMultiUserChatManager().getMultiUserChatService("conference").getChatRoom("lists1"));
		assertEquals(0, Room.getRoomCount(Collections.singletonMap("searchRoomNum", num)));
		RoomDeleteUsersTask.submitTask("lists1");
		assertTrue(members("lists1").isEmpty());
	}
}
