/*
 * Deletes the ofMucRoomUsers rows for one room name, but only when ofMucRoom has no room with that
 * name. The task runs on the pool when the listener reports overload, and inline otherwise.
 */
package com.zalmevel.concurrent;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.jivesoftware.database.DbConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 删除OFMUCROOMUSERS任务：删除已不存在的房间的用户记录。
 */
public class RoomDeleteUsersTask implements IConcurrentMessageTask {

	private static final Logger Log = LoggerFactory.getLogger(RoomDeleteUsersTask.class);

	private String roomName;

	private RoomDeleteUsersTask(String roomName) {
		this.roomName = roomName;
	}

	public static void submitTask(String roomName) {
		if (ConcurrentMessageListener.getInstance().isException()) {
			ConcurrentMessageProcessPool.getInstance().submitTask(new RoomDeleteUsersTask(roomName));
		}else {
			new RoomDeleteUsersTask(roomName).run();
		}
	}
	
	@Override
	public void run() {
		Connection con = null;
		PreparedStatement pstmt = null;
		// NOT EXISTS keeps the rows of a room that still exists, so a call for a live room deletes
		// nothing.
		String sqlStr = "DELETE FROM ofMucRoomUsers WHERE roomname=? AND NOT EXISTS(SELECT name FROM ofMucRoom WHERE name=ofMucRoomUsers.roomname)";

		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(sqlStr);
			pstmt.setString(1, this.roomName);
			pstmt.executeUpdate();
		}catch (Exception e) {
			Log.error("Exception in RoomDeleteUsersTask", e);
		}finally {
			DbConnectionManager.closeConnection(pstmt, con);
		}
	}
	
}
