package com.zalmevel;

import static com.zalmevel.OpenfireTestServer.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalmevel.concurrent.ConcurrentMessageListener;
import com.zalmevel.concurrent.PresenceUpdateTask;
import com.zalmevel.error.ErrorMessager;
import com.zalmevel.log.MessageLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.session.ClientSession;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xmpp.packet.JID;
import org.xmpp.packet.Presence;

/**
 * Public calls that the server makes into the plugin, made as the server would, in the running Openfire.
 */
public class ServerCallsTest {

	@BeforeClass
	public static void startOpenfire() throws Exception {
		OpenfireTestServer.start();
	}

	private static ClientSession session(XmppClient client) {
		return XMPPServer.getInstance().getSessionManager().getSession(new JID(client.getJid()));
	}

	private static Presence presenceOfZhangsan(String status) {
		Presence presence = new Presence();
		presence.setFrom(new JID("zhangsan@localhost/pc"));
		presence.setStatus(status);
		return presence;
	}

	private static boolean receivedStatus(XmppClient client, String status, long millis) throws Exception {
		return client.await(e -> "presence".equals(e.getName()) && status.equals(e.elementText("status")), millis) != null;
	}

	@Test
	public void presenceUpdateReachesPriority100SessionsUntilANewerOneCame() throws Exception {
		try (XmppClient lisi = XmppClient.login("lisi", "123456", "pc");
			 XmppClient wangwu = XmppClient.login("wangwu", "123456", "pc")) {
			lisi.send("<presence><priority>100</priority></presence>");
			Thread.sleep(300);
			PresenceUpdateTask.submitTask(presenceOfZhangsan("busy"));
			assertTrue(receivedStatus(lisi, "busy", 5000));
			assertFalse(receivedStatus(wangwu, "busy", 500));

			UserComInfoManager.getInstance().getUserbyloginid("zhangsan").updatePresenceTimestamp = System.currentTimeMillis() + 60000;
			PresenceUpdateTask.submitTask(presenceOfZhangsan("outdated"));
			assertFalse(receivedStatus(lisi, "outdated", 500));
		} finally {
			UserComInfoManager.getInstance().getUserbyloginid("zhangsan").updatePresenceTimestamp = 0;
		}
	}

	@Test
	public void errorMessagesGoToPcSessionsOnly() throws Exception {
		try (XmppClient pc = XmppClient.login("lisi", "123456", "pc");
			 XmppClient mobile = XmppClient.login("lisi", "123456", "mobile")) {
			ErrorMessager.ADMIN_CONTROL_CLOSE.sendMsgToClient(session(pc));
			ErrorMessager.PENDING_BYTES_TOO_MUCH_ERROR.sendMsgToClient(session(pc));
			ErrorMessager.ADMIN_CONTROL_CLOSE.sendMsgToClient(session(mobile));
			ErrorMessager.PENDING_BYTES_TOO_MUCH_ERROR.sendMsgToClient(session(mobile));
			assertEquals("admincontrol:close", pc.awaitMessage("admincontrol:", 5000));
			assertEquals("servermsg:E001", pc.awaitMessage("servermsg:", 5000));
			assertNull(mobile.await(e -> "message".equals(e.getName()), 500));
		}
	}

	@Test
	public void loginLogRecordsTheClientType() throws Exception {
		MessageLog.saveLoginMessageLog("lisi", "pc", "10.0.0.1");
		MessageLog.saveLoginMessageLog("lisi", "Mobile", "10.0.0.2");
		long deadline = System.currentTimeMillis() + 5000;
		while (sql("UPDATE message_log SET loginid=loginid WHERE loginid='lisi'") < 2 && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertEquals(1, sql("DELETE FROM message_log WHERE loginid='lisi' AND client_type=100 AND operation_type=1 AND host_address='10.0.0.1'"));
		assertEquals(1, sql("DELETE FROM message_log WHERE loginid='lisi' AND client_type=50 AND operation_type=1 AND host_address='10.0.0.2'"));
	}

	@Test
	public void concurrentListenerFlagsOverloadAt80PercentAndResets() {
		ConcurrentMessageListener listener = ConcurrentMessageListener.getInstance();
		int max = listener.getMaxThreadCount();
		int threshold = Math.max(1, (int) (max * 0.8));
		int before = listener.getActiveThreadCount();
		for (int i = before; i < threshold - 1; i++) {
			listener.startProcessMessage();
		}
		assertFalse(listener.isException());
		assertEquals(threshold, listener.startProcessMessage());
		assertTrue(listener.isException());
		assertFalse(listener.isFull());
		for (int i = threshold; i < max; i++) {
			listener.startProcessMessage();
		}
		assertTrue(listener.isFull());
		while (listener.getActiveThreadCount() > before) {
			listener.finishProcessMessage("test");
		}
		assertFalse(listener.isException());
		assertFalse(listener.isFull());
	}

	@Test
	public void aMessageStartedBeforeTheOverloadIsNotTimedFromAnEarlierOne() throws Exception {
		ConcurrentMessageListener listener = ConcurrentMessageListener.getInstance();
		int threshold = Math.max(1, (int) (listener.getMaxThreadCount() * 0.8));
		List<String> logged = new ArrayList<String>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				logged.add(event.getRenderedMessage());
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger(ConcurrentMessageListener.class).addAppender(appender);
		try {
			// an overloaded run on this thread, then a pause before the next message starts unloaded
			for (int i = 0; i < threshold; i++) {
				listener.startProcessMessage();
			}
			for (int i = 0; i < threshold; i++) {
				listener.finishProcessMessage("earlier");
			}
			Thread.sleep(1500);
			listener.startProcessMessage();
			Thread others = new Thread(() -> {
				for (int i = 0; i < threshold; i++) {
					listener.startProcessMessage();
				}
			});
			others.start();
			others.join();
			listener.finishProcessMessage("quick");
			for (int i = 0; i < threshold; i++) {
				listener.finishProcessMessage("other");
			}
		} finally {
			Logger.getLogger(ConcurrentMessageListener.class).removeAppender(appender);
		}
		assertFalse(logged.toString(), logged.toString().contains("quick"));
	}
}
