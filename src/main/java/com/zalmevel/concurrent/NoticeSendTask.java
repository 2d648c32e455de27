/*
 * Sends a plain text message from one login id to a set of login ids on the pool. submit drops the
 * request if the sender, the recipients or the text is null or empty. In one mode the message goes
 * through the routing table to each recipient's bare address. In the other it is handed directly
 * to every session that is open at that moment.
 */
package com.zalmevel.concurrent;

import java.util.Collection;
import java.util.Set;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.session.ClientSession;
import org.jivesoftware.util.JiveGlobals;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

/**
 * 提醒消息发送任务。
 */
public class NoticeSendTask implements IConcurrentMessageTask {

	private String fromLoginId;
	
	private Set<String> toLoginIds;
	
	private String message;
	
	private boolean onlySendOnline;

	private NoticeSendTask(String fromLoginId, Set<String> toLoginIds, String message, boolean onlySendOnline) {
		this.fromLoginId = fromLoginId;
		this.toLoginIds = toLoginIds;
		this.message = message;
		this.onlySendOnline = onlySendOnline;
	}
	
	public static void submit(String fromLoginId, Set<String> toLoginIds, String message, boolean onlySendOnline) {
    	//非空判断
		if (fromLoginId == null || fromLoginId.isEmpty() || toLoginIds == null || toLoginIds.isEmpty() || message == null || message.isEmpty()) {
			return;
		}
    	
		ConcurrentMessageProcessPool.getInstance().submitTask(new NoticeSendTask(fromLoginId, toLoginIds, message, onlySendOnline));
	}

	private void doSend() {
		Message msg = new Message();
		// No resource is set, so the sender is a bare address on the configured xmpp.domain.
		msg.setFrom(new JID(this.fromLoginId, JiveGlobals.getProperty("xmpp.domain"), null));
		msg.setBody(this.message);

		// The same Message instance serves every recipient; only its recipient changes before each
		// route.
		for (String toLoginId : this.toLoginIds) {
			msg.setTo(new JID(toLoginId, JiveGlobals.getProperty("xmpp.domain"), null));
			XMPPServer.getInstance().getRoutingTable().routePacket(msg.getTo(), msg, false);
		}
	}
	
	private void doSendOnline() {
		Message msg = new Message();
		msg.setFrom(new JID(this.fromLoginId, JiveGlobals.getProperty("xmpp.domain"), null));
		msg.setBody(this.message);
		
		for (String toLoginId : this.toLoginIds) {
			// A recipient with no sessions gets nothing in this mode.
			Collection<ClientSession> sessions = XMPPServer.getInstance().getSessionManager().getSessions(toLoginId);
			if (sessions != null) {
				for (ClientSession session : sessions) {
					// Each session gets the message at its own full address, so a user with three
					// sessions receives it three times.
					msg.setTo(session.getAddress());
					session.process(msg);
				}
			}
		}
	}
	
	@Override
	public void run() {
		if (this.onlySendOnline) {
			doSendOnline();
		}else {
			doSend();
		}
	}
	
}
