/*
 * Pushes a message through PushUtil, using the recipient's node, the sender's node and the body,
 * on a pool thread. It then forwards a copy to every connected component, unless forwarding is
 * ruled out. run casts the packet to Message, so it expects message packets.
 */
package com.zalmevel.concurrent;

import com.zalmevel.LastFromInfo;
import com.zalmevel.PushUtil;

import java.util.Collection;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.session.ComponentSession;
import org.jivesoftware.util.JiveGlobals;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;
import org.xmpp.packet.Packet;

/**
 * 消息推送任务。
 */
public class PushTask implements IConcurrentMessageTask {

	private Packet packet;

	private PushTask(Packet packet) {
		this.packet = packet;
	}

	public static void submitTask(Packet packet) {
		ConcurrentMessageProcessPool.getInstance().submitTask(new PushTask(packet));
	}

	@Override
	public void run() {
		JID recipientJID = this.packet.getTo();
		String domaim = recipientJID.getDomain();
		String to = recipientJID.getNode();

		PushUtil pu = new PushUtil();
		pu.pushmessage(to, this.packet.getFrom().getNode(), ((Message)this.packet).getBody());

		//接收方域名含"mobile."、设置了weixin属性或最后登录端是mobile时，不将消息转发给第三方组件
		if (domaim.indexOf("mobile.") == -1 && JiveGlobals.getProperty("weixin") == null) {
			Collection<ComponentSession> componentSessions = XMPPServer.getInstance().getSessionManager().getComponentSessions();

			if (componentSessions != null && !componentSessions.isEmpty() && !LastFromInfo.getLastFrom(to).equals("mobile")) {
				//给第三方组件发送消息
				for (ComponentSession componentSession : componentSessions) {
					// Each component gets its own copy, addressed to the recipient's node at that
					// component's domain.
					Message messageTemp = (Message)this.packet.createCopy();
					JID forwardto = new JID(recipientJID.getNode() + "@" + componentSession.getAddress().getDomain());
					messageTemp.setTo(forwardto);
					XMPPServer.getInstance().getRoutingTable().routePacket(forwardto, messageTemp, false);
				}
			}
		}

		this.packet = null;
	}

}
