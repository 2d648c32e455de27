/*
 * Sends a chat room's history to a member who is joining, from a pool thread. The member's own
 * messages are skipped, and at most one fileupdate message is sent. When too many bytes have been
 * written, the task reschedules itself with a delay and resumes with the messages not yet sent.
 */
package com.zalmevel.concurrent;

import com.zalmevel.schedule.ScheduleMessageProcessPool;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.openfire.muc.spi.LocalMUCRole;
import org.jivesoftware.openfire.net.StalledSessionsFilter;
import org.jivesoftware.util.JiveGlobals;
import org.xmpp.packet.Message;

/**
 * 群聊天室历史消息发送任务。
 */
public class HistoryRequestSendTask implements IConcurrentMessageTask {

	private LocalMUCRole joinRole;
	
	private LinkedList<Message> historyToSend;
	
	/**
	 * As a field, this survives rescheduled runs, so the one-fileupdate rule holds across all runs
	 * of this task.
	 */
	private boolean hasSendFileUpdate = false;

	private HistoryRequestSendTask(LocalMUCRole joinRole, LinkedList<Message> historyToSend) {
		this.joinRole = joinRole;
		this.historyToSend = historyToSend;
	}

	public static void submitTask(LocalMUCRole joinRole, LinkedList<Message> historyToSend) {
		//非空判断
		if (historyToSend == null || historyToSend.isEmpty()) {
			return;
		}
		
		ConcurrentMessageProcessPool.getInstance().submitTask(new HistoryRequestSendTask(joinRole, historyToSend));
	}

	@Override
	public void run() {
		// The byte budget and the first-message flag restart at zero on every run, including
		// rescheduled ones.
		int writeBytes = 0;
		boolean isSent = false;
		Iterator<Message> iterator = this.historyToSend.iterator();
		while (iterator.hasNext()) {
			Message aHistoryToSend = iterator.next();

			//不发送自己发出的历史消息；fileupdate消息只发送一条。
			boolean canSend = false;
			if (!this.joinRole.getNickname().equals(aHistoryToSend.getFrom().getResource())) {
				if (aHistoryToSend.toXML().contains("fileupdate/")) {
					if (!this.hasSendFileUpdate) {
						this.hasSendFileUpdate = true;
						canSend = true;  //发送一个fileupdate
					}
				}else {
					canSend = true;
				}
			}	
			if (!canSend) {
				continue;
			}

			//发送消息
			try {
				writeBytes += aHistoryToSend.toXML().getBytes("UTF-8").length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			//写入字节过多时，剩余消息延迟到下一次调度任务再发送
			if (isSent) {
				boolean flag = (writeBytes >= StalledSessionsFilter.bytesCap / 2);
				if (!flag) {
					flag = this.joinRole.isScheduledWriteBytesTooMuch(flag);
				}
				if (flag) {
					ScheduleMessageProcessPool.getInstance().submit(this, JiveGlobals.getIntProperty("server.offline.delay", 1), TimeUnit.SECONDS);
					return;
				}
			}
			
			this.joinRole.send(aHistoryToSend);
			// Only sent messages are removed. Skipped ones stay in the list and are skipped again
			// on later runs.
			iterator.remove();
			isSent = true;
		}

		// References are dropped only after the loop completes; the early return keeps them for
		// the rescheduled run.
		this.historyToSend = null;
		this.joinRole = null;
	}
	
}
