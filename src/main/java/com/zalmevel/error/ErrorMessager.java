/*
 * Enumerates the error codes that the server pushes to clients as chat messages. The default
 * sendMsgToClient sends "servermsg:" plus the code. ADMIN_CONTROL_CLOSE overrides it to send
 * "admincontrol:close" instead. Both send only when SessionUtil.isPCClient accepts the session.
 */
package com.zalmevel.error;

import com.zalmevel.SessionUtil;

import org.jivesoftware.openfire.session.ClientSession;
import org.xmpp.packet.Message;

public enum ErrorMessager {

	PENDING_BYTES_TOO_MUCH_ERROR("E001"),
	
	ADMIN_CONTROL_CLOSE("close"){
		@Override
		public void sendMsgToClient(ClientSession session)
		{
			if (SessionUtil.isPCClient(session)) {
				Message msg = new Message();
				msg.setTo(session.getAddress());
				msg.setBody("admincontrol:" + getMsgCode());
				// The message is addressed to the session's own address and handed to that session
				// to process.
				session.process(msg);
			}
		}
	};//管理员控制强制客户端退出
	
	private String msgCode;
	
	ErrorMessager(String msgCode)
	{
		this.msgCode = msgCode;
	}

	public String getMsgCode() {
		return msgCode;
	}

	public void sendMsgToClient(ClientSession session)
	{
		if (SessionUtil.isPCClient(session)) {
			Message msg = new Message();
			msg.setTo(session.getAddress());
			msg.setBody("servermsg:" + getMsgCode());
			session.process(msg);
		}
	}
}
