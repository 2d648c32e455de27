package com.zalmevel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalmevel.messager.EMessagerPlugin;

import org.dom4j.Element;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.container.Plugin;
import org.jivesoftware.openfire.container.PluginManager;
import org.junit.BeforeClass;
import org.junit.Test;

public class PluginStartTest {

	@BeforeClass
	public static void startOpenfire() throws Exception {
		OpenfireTestServer.start();
	}

	@Test
	public void openfireLoadsThePluginAndTheTimerAnswersTheServerClock() throws Exception {
		assertTrue(XMPPServer.getInstance().getPluginManager().getPlugin("emessage") instanceof EMessagerPlugin);
		try (XmppClient client = XmppClient.login("zhangsan", "123456", "pc")) {
			long before = System.currentTimeMillis();
			Element reply = client.iq("get", "http://im.example/suite/timer", "");
			long value = Long.parseLong(reply.element("time").attributeValue("value"));
			assertTrue(before <= value && value <= System.currentTimeMillis());
		}
	}

	@Test
	public void unloadedPluginStopsAnsweringUntilItIsStartedAgain() throws Exception {
		PluginManager manager = XMPPServer.getInstance().getPluginManager();
		Plugin plugin = manager.getPlugin("emessage");
		String ns = "http://im.example/suite/timer";
		try (XmppClient client = XmppClient.login("zhangsan", "123456", "pc")) {
			plugin.destroyPlugin();
			try {
				assertNotNull(client.iq("get", ns, "").element("error"));
			} finally {
				plugin.initializePlugin(manager, manager.getPluginDirectory(plugin));
			}
			assertNotNull(client.iq("get", ns, "").element("time"));
		}
	}
}
