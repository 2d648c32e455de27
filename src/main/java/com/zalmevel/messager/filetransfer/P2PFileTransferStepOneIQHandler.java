/*
 * Relays the first step of a peer-to-peer file offer: a set IQ names a recipient and the file's
 * size, name, type and transfer id, and the server answers at once with an empty result while a
 * pooled task builds a chat message from those fields. The task delivers the message only to the
 * recipient's first session that SessionUtil reports as a PC client; if there is none, nothing is
 * sent or stored. handleIQ submits a SendMsgTask, whose run calls sendMsg with the fields it
 * captured.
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

public class P2PFileTransferStepOneIQHandler extends IQHandler {
	
	private IQHandlerInfo info;
	private String STEPONE_XMLNS = "http://zalmevel.com.cn/ecology/filetransfer/stepone";

	public P2PFileTransferStepOneIQHandler() {
		super("P2PFileTransferStepOneIQHandler");
		this.info = new IQHandlerInfo("query", this.STEPONE_XMLNS);
	}

	public IQHandlerInfo getInfo() {
		return this.info;
	}

	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		packet.getElement().element("query").getNamespace();
		IQ reply = IQ.createResultIQ(packet);

		// Only set requests are relayed; get and other types receive the empty result with no side
		// effect.
		if (packet.getType() == IQ.Type.set) {
			String from = packet.getFrom().getNode();
			String to   = packet.getElement().element("query").elementText("to");
			String fileTotalLength   = packet.getElement().element("query").elementText("totalSize");
			String fileName  = packet.getElement().element("query").elementText("fileName");
			String fileType  = packet.getElement().element("query").elementText("fileType");
			// The transationId element is carried as the file path in the message body.
			String filepath  = packet.getElement().element("query").elementText("transationId");

			// The sender node is null when the from address has no user part, and to is null when
			// the element is absent; either case returns the plain result without a task.
			if ((from == null) || (to == null)) {
				return reply;
			}

			// Delivery runs on the shared pool, so the IQ reply does not wait for session lookup
			// and sending.
			ConcurrentMessageProcessPool.getInstance().submitTask(new SendMsgTask(from, to,filepath,fileType,fileTotalLength, fileName));
		}

		return reply;
	}

	private void sendMsg(String from, String to,String filepath, String fileType, String fileTotalLength, String fileName) throws UnsupportedEncodingException {
		Message msg = new Message();
		// The sender is rebuilt as node at xmpp.domain with no resource, so the recipient sees the
		// bare account rather than the sending device.
		msg.setFrom(new JID(from, JiveGlobals.getProperty("xmpp.domain"), null));

		// Fields are joined with | after the onlinefile: prefix, so size 2048, name a.txt, type
		// txt and id t1 give onlinefile:2048|a.txt|txt|t1; a missing field appears as the text
		// null.
		msg.setBody("onlinefile:" + fileTotalLength + "|" + fileName + "|" + fileType + "|" + filepath);
		Collection<ClientSession> sessions = XMPPServer.getInstance().getSessionManager().getSessions(to);

		if (sessions != null) {
			// deliver only to the first PC client session
			for (ClientSession session : sessions) {
				boolean isPCClient = SessionUtil.isPCClient(session);
				if (isPCClient) {
					msg.setTo(session.getAddress());
					session.process(msg);
					return;
				}
			}
		}
	}

	private class SendMsgTask implements IConcurrentMessageTask {
		private String from;
		private String to;
		private String filepath;
		private String fileType;
		private String fileTotalLength;
		private String fileName;

		SendMsgTask(String from, String to, String filepath, String fileType, String fileTotalLength, String fileName) {
			this.from = from;
			this.to = to;
			this.filepath = filepath;
			this.fileType = fileType;
			this.fileTotalLength = fileTotalLength;
			this.fileName = fileName;
		}

		public void run() {
			try {
				P2PFileTransferStepOneIQHandler.this.sendMsg(this.from, this.to, this.filepath,fileType,fileTotalLength, this.fileName);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

}
