/*
 * Relays the second step of a peer-to-peer file transfer: a set IQ names the recipient plus a
 * server IP, port and transfer id, and the server replies at once with an empty result while a
 * pooled task forwards these as a chat message. The task delivers to the recipient's first PC
 * client session; when no such session exists, the message is addressed to the recipient's bare
 * account and put into the offline message store. handleIQ submits a SendMsgTask whose run calls
 * sendMsg with the captured fields.
 */
package com.zalmevel.messager.filetransfer;

import com.zalmevel.SessionUtil;
import com.zalmevel.concurrent.ConcurrentMessageProcessPool;
import com.zalmevel.concurrent.IConcurrentMessageTask;

import java.io.UnsupportedEncodingException;
import java.util.Collection;

import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.session.ClientSession;
import org.jivesoftware.util.JiveGlobals;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

public class P2PFileTransferStepTwoIQHandler extends IQHandler {
	
	private IQHandlerInfo info;
	private String STEPTWO_XMLNS = "http://zalmevel.com.cn/ecology/filetransfer/steptwo";

	public P2PFileTransferStepTwoIQHandler() {
		super("P2PFileTransferStepTwoIQHandler");
		this.info = new IQHandlerInfo("query", this.STEPTWO_XMLNS);
	}

	public IQHandlerInfo getInfo() {
		return this.info;
	}

	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		packet.getElement().element("query").getNamespace();
		IQ reply = IQ.createResultIQ(packet);
	
		// Only set requests are relayed; other types get the empty result and no task.
		if (packet.getType() == IQ.Type.set) {
			String from = packet.getFrom().getNode();
			String toIp = packet.getElement().element("query").elementText("serverIp");
			String to   = packet.getElement().element("query").elementText("to");
			String toPort   = packet.getElement().element("query").elementText("serverPort");
			String transationId  = packet.getElement().element("query").elementText("transationId");
			
			// A from address without a user part or a missing to element ends here with the plain
			// result.
			if ((from == null) || (to == null)) {
				return reply;
			}

			ConcurrentMessageProcessPool.getInstance().submitTask(new SendMsgTask(from, to, toIp,toPort, transationId));
		}

		return reply;
	}

	private void sendMsg(String from, String to,String toIp, String toPort, String transationId) throws UnsupportedEncodingException {
		Message msg = new Message();
		msg.setFrom(new JID(from, JiveGlobals.getProperty("xmpp.domain"), null));

		msg.setBody("onlinefile:" + toIp + "|" + toPort + "|" + transationId);
		Collection<ClientSession> sessions = XMPPServer.getInstance().getSessionManager().getSessions(to);
		// Records whether the loop handed the message to a session, which decides the offline
		// fallback below.
		boolean isSent =false;
		if (sessions != null) {
			// deliver only to the first PC client session
			for (ClientSession session : sessions) {
				boolean isPCClient = SessionUtil.isPCClient(session);
				if (isPCClient) {
					msg.setTo(session.getAddress());
					session.process(msg);
					isSent=true;
					break;
				}
			}
		}
		
		// no PC client online: keep the message for later delivery
		if(!isSent){
			// A to address is set here because none was set when no PC session matched, and the
			// store needs the recipient's bare account.
			msg.setTo(new JID(to,JiveGlobals.getProperty("xmpp.domain"),null));
			XMPPServer.getInstance().getOfflineMessageStore().addMessage(msg);
		}
	}

	private class SendMsgTask implements IConcurrentMessageTask {
		private String from;
		private String to;
		private String toIp;
		private String toPort;
		private String transationId;

		SendMsgTask(String from, String to, String toIp,String toPort, String transationId) {
			this.from = from;
			this.to = to;
			this.toIp = toIp;
			this.toPort = toPort;
			this.transationId = transationId;
		}

		public void run() {
			try {
				P2PFileTransferStepTwoIQHandler.this.sendMsg(this.from, this.to, this.toIp,this.toPort, this.transationId);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

}
