/*
 * Notifies a recipient that an offline file is ready, off the calling thread: submitTask hands a
 * task to the shared message pool, whose run sends the notices. It first forwards a notice to web
 * component sessions. It then sends a text message to one PC session of the recipient, or stores
 * the message offline.
 */
package com.zalmevel.upload.core;

import com.zalmevel.SessionUtil;
import com.zalmevel.concurrent.ConcurrentMessageProcessPool;
import com.zalmevel.concurrent.IConcurrentMessageTask;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.session.ClientSession;
import org.jivesoftware.openfire.session.ComponentSession;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.Log;
import org.jivesoftware.util.StringUtils;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

public class OfflineFileMsgTask implements IConcurrentMessageTask {
	/**
	 * Separates the Base64 payload from the send time in the web notice body.
	 */
	private static final String TIME_FLAG = "|[|(time)|]|";
	private String from;
	private String to;
	private String fileId;
	private String fileSize;
	private String fileName;
	
	private OfflineFileMsgTask(String from, String to, String fileId, String fileSize, String fileName) {
		this.from = from;
		this.to = to;
		this.fileId = fileId; 
		this.fileSize = fileSize; 
		this.fileName = fileName;
	}
	
	public static void submitTask(String from, String to, String fileId, String fileSize, String fileName) {
		ConcurrentMessageProcessPool.getInstance().submitTask(new OfflineFileMsgTask(from, to, fileId, fileSize, fileName));
	}
	
	private void sendMsg() throws UnsupportedEncodingException {
		//////////////向WEB端发送离线文件的消息 开始/////////////////////////////////////////
		Collection<ComponentSession> componentSessions = XMPPServer.getInstance().getSessionManager().getComponentSessions();
		// With no component sessions this part is skipped. Otherwise, for each of the sender's
		// sessions, the notice goes once per component session to the recipient's name at that
		// component's domain.
		if(componentSessions!=null && !componentSessions.isEmpty()){
			Collection<ClientSession> sessions = XMPPServer.getInstance().getSessionManager().getSessions(from);
			if(sessions!=null ){	
				for(ClientSession session : sessions){
			 		Message forwardMsg = new Message() ;
			 		String xml = "<offlinefile filename=\"" ;
			 		xml += StringUtils.escapeForXML(this.fileName) + "\"></offlinefile>"; 
					//////////////////WEB端消息转发 =》 以xml形式发送 开始////////////
					xml = Base64.getEncoder().encodeToString(xml.getBytes("UTF-8"));
					forwardMsg.setBody(xml+ TIME_FLAG + new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss").format(new Date()));
					forwardMsg.setFrom(session.getAddress());
					for (ComponentSession componentSession : componentSessions){
						JID forwardto = new JID(this.to
								+ "@"
								+ componentSession.getAddress().getDomain());
						forwardMsg.setTo(forwardto);
						XMPPServer.getInstance().getRoutingTable()
						.routePacket(forwardto, forwardMsg, false);
					}
				}
			}
		}
		//////////////向WEB端发送离线文件的消息 结束///////////////////////////////
		
		Message msg = new Message();
		msg.setFrom(new JID(from, JiveGlobals.getProperty("xmpp.domain"), null));
		// Example: size 2048, name a.txt and id 17 give offlinefile:2048|a.txt|17|newfile.
		msg.setBody("offlinefile:" + fileSize + "|" + fileName + "|" + fileId + "|newfile");
		
		Collection<ClientSession> sessions = XMPPServer.getInstance().getSessionManager().getSessions(to);
		boolean isSent = false;
		if(sessions != null) {
			for(ClientSession session : sessions) {
				// Only PC client sessions qualify, and only the first one found receives the
				// message.
				if(!SessionUtil.isPCClient(session)) {
					continue;
				}
				// 只发送给第一个PC端会话
				msg.setTo(session.getAddress());
				XMPPServer.getInstance().getRoutingTable().routePacket(msg.getTo(), msg, false);
				isSent = true;
				break;
			}
		}
		
		// With no PC session online, the message goes to the offline store, addressed to the bare
		// JID on the configured domain.
		if(!isSent) {
			msg.setTo(new JID(to, JiveGlobals.getProperty("xmpp.domain"), null));
			XMPPServer.getInstance().getOfflineMessageStore().addMessage(msg);
		}
	}
	
	@Override
	public void run() {
		try {
			sendMsg();
		} catch (UnsupportedEncodingException e) {
			// Only an encoding failure is caught here; other exceptions leave run.
			Log.error("=====send offline file msg error", e);
		}
	}
}
