/*
 * Broadcasts a presence update to every session whose presence priority is 100, and abandons it
 * once a newer update from the same user appears. Construction stamps the task with the current
 * time and moves the user's shared updatePresenceTimestamp forward to it. run compares that shared
 * stamp with its own before each session. When the listener reports overload, the task runs on the
 * pool; otherwise it runs at once on the caller's thread.
 */
package com.zalmevel.concurrent;

import com.zalmevel.UserComInfo;
import com.zalmevel.UserComInfoManager;

import java.util.Collection;
import java.util.Date;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.session.ClientSession;
import org.xmpp.packet.Presence;

/**
 * 在线状态时延发送任务。
 */
public class PresenceUpdateTask implements IConcurrentMessageTask {

	private Presence update;
	
	private long timestamp;

	private PresenceUpdateTask(Presence update) {
		this.update = update;
		this.timestamp = changeUpdatePresenceTimestamp();
	}

	public static void submitTask(Presence update) {
		if (ConcurrentMessageListener.getInstance().isException()) {
			ConcurrentMessageProcessPool.getInstance().submitTask(new PresenceUpdateTask(update));
		}else {
			new PresenceUpdateTask(update).run();
		}
	}

	private long changeUpdatePresenceTimestamp() {
		long curTime = new Date().getTime();
		UserComInfo user = UserComInfoManager.getInstance().getUserbyloginid(this.update.getFrom().getNode());
		if (user != null) {
			// Locking the user object means the stamp only moves forward. Stamps 1000 and 1005
			// leave 1005 even if they are applied in reverse order.
			synchronized (user) {
				if (curTime > user.updatePresenceTimestamp) {
					user.updatePresenceTimestamp = curTime;
				}
			}
		}
		
		return curTime;
	}

	private long getUpdatePresenceTimestamp() {
		UserComInfo user = UserComInfoManager.getInstance().getUserbyloginid(this.update.getFrom().getNode());
		if (user == null) {
			// An unknown user yields 0, so the broadcast is never abandoned.
			return 0;
		}
		
		return user.updatePresenceTimestamp;
	}

	private boolean isChangeUpdatePresenceTimestamp() {
		// The test is strict, so two updates stamped in the same millisecond do not cancel each
		// other.
		return getUpdatePresenceTimestamp() > this.timestamp;
	}

	private boolean isNeedSend(ClientSession session) {
		return session.getPresence().getPriority() == 100;
	}

	@Override
	public void run() {
		Collection<ClientSession> sessions = XMPPServer.getInstance().getSessionManager().getSessions();

		for (ClientSession session : sessions) {
			//loginid的Presence更新了，时间戳记改变了！就不继续推送这个旧的状态了。
			if (isChangeUpdatePresenceTimestamp()) {
				break;
			}

			//只给优先级为100的会话推送
			if (isNeedSend(session)) {
				// One Presence instance is re-addressed for each session before routing.
				this.update.setTo(session.getAddress());
				XMPPServer.getInstance().getRoutingTable().routePacket(session.getAddress(), this.update, false);
			}
		}
		
		this.update = null;
	}
	
}
