/*
 * Keeps one row per login id and room name in ofMucRoomLastTime, holding a last-time string, and
 * writes it through one shared instance. setValue tries an UPDATE first and falls back to an
 * INSERT when no row matched. The method is synchronized, so two calls through this instance
 * cannot both see zero rows and insert the same pair twice.
 */
package com.zalmevel;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.jivesoftware.database.DbConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 记录用户在房间中最后一条消息的时间（ofMucRoomLastTime）
 */
public class RoomGetLastTimeManager {

	private static final Logger Log = LoggerFactory.getLogger(RoomGetLastTimeManager.class);

	private static final RoomGetLastTimeManager INSTANCE = new RoomGetLastTimeManager();

	private RoomGetLastTimeManager() {
	}

	public static RoomGetLastTimeManager getInstance() {
		return INSTANCE;
	}

	/**
	 * 插入或更新该用户在该房间的最后时间
	 */
	public synchronized void setValue(String loginId, String roomName, String lastTime) {
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("UPDATE ofMucRoomLastTime SET lasttime=? WHERE loginid=? AND roomname=?");
			pstmt.setString(1, lastTime);
			pstmt.setString(2, loginId);
			pstmt.setString(3, roomName);
			// Zero updated rows means no row exists yet for this pair. The update statement is
			// closed before the variable is reused, so the finally block closes only the insert
			// statement.
			if (pstmt.executeUpdate() == 0) {
				DbConnectionManager.fastcloseStmt(pstmt);
				pstmt = con.prepareStatement("INSERT INTO ofMucRoomLastTime(loginid,roomname,lasttime) VALUES(?,?,?)");
				pstmt.setString(1, loginId);
				pstmt.setString(2, roomName);
				pstmt.setString(3, lastTime);
				pstmt.executeUpdate();
			}
		} catch (Exception e) {
			// Failures are logged and swallowed, so the caller cannot tell whether the time was
			// stored.
			Log.error("Exception in RoomGetLastTimeManager", e);
		} finally {
			DbConnectionManager.closeConnection(pstmt, con);
		}
	}
}
