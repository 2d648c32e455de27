/*
 * Delivers a batch of stored offline messages to a session on a pool thread. Each sent message is
 * removed from the batch. For mobile clients, file messages are written back to the offline store
 * instead of being sent. When the bytes written in one run reach a limit, the same task is
 * rescheduled after a delay and continues with what remains.
 */
package com.zalmevel.concurrent;

import com.zalmevel.SessionUtil;
import com.zalmevel.schedule.ScheduleMessageProcessPool;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.openfire.OfflineMessage;
import org.jivesoftware.openfire.OfflineMessageStore;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.net.StalledSessionsFilter;
import org.jivesoftware.openfire.session.ClientSession;
import org.jivesoftware.openfire.session.LocalClientSession;
import org.jivesoftware.util.JiveGlobals;

/**
 * 离线消息发送任务。
 */
public class OfflineMessageSendTask implements IConcurrentMessageTask {

	private ClientSession session;
	
	private Collection<OfflineMessage> messages;
	
	private boolean isLocalClientSession;

	private OfflineMessageSendTask(ClientSession session, Collection<OfflineMessage> messages) {
		this.session = session;
		this.messages = messages;
		// Only local sessions can report their scheduled write backlog; other sessions are
		// throttled by byte count alone.
		if (this.session instanceof LocalClientSession) {
			this.isLocalClientSession = true;
		}
	}

	public static void submitTask(ClientSession session, Collection<OfflineMessage> messages) {
		//非空判断
		if (messages == null || messages.isEmpty()) {
			return;
		}
		
		ConcurrentMessageProcessPool.getInstance().submitTask(new OfflineMessageSendTask(session, messages));
	}

	@Override
	public void run() {
		OfflineMessageStore messageStore = XMPPServer.getInstance().getOfflineMessageStore();
		boolean isMobileClient = SessionUtil.isMobileClient(this.session);
		Iterator<OfflineMessage> iterator = this.messages.iterator();
		int writeBytes = 0;
		boolean isSent = false;
		while (iterator.hasNext()) {
			OfflineMessage message = iterator.next();
			//移动端不发送文件消息，重新存回离线消息
			if (isMobileClient && (message.getBody().startsWith("offlinefile:") || message.getBody().startsWith("file:"))) {
				messageStore.addMessage(message);
				iterator.remove();
				continue;
			}
			
			try {
				// The current message is counted before the check, so the message that reaches the
				// limit waits for the next run.
				writeBytes += message.toXML().getBytes("UTF-8").length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			//写入字节过多时，剩余消息延迟到下一次调度任务再发送
			if (isSent) {
				boolean flag = (writeBytes >= StalledSessionsFilter.bytesCap / 2);
				if (!flag && this.isLocalClientSession) {
					flag = ((LocalClientSession)this.session).isScheduledWriteBytesTooMuch(flag);
				}
				if (flag) {
					// The delay is server.offline.delay seconds, default 1. writeBytes restarts at
					// zero on the next run.
					ScheduleMessageProcessPool.getInstance().submit(this, JiveGlobals.getIntProperty("server.offline.delay", 1), TimeUnit.SECONDS);
					return;
				}
			}
			
			XMPPServer.getInstance().getRoutingTable().routePacket(this.session.getAddress(), message, false);
			iterator.remove();
			isSent = true;
		}
		
		// Cleared only after the whole batch is handled; the early return keeps them for the
		// rescheduled run.
		this.session = null;
		this.messages = null;
	}
	
}
