/*
 * Runs static queries on cowork_remind for one user id. They count reminders with isread 0, list
 * reminders flagged ispop 1 together with the item name from cowork_items, and clear ispop for a
 * list of ids. Each method opens and closes its own connection and logs database errors instead of
 * throwing, so a failure shows up as 0, an empty list or no change.
 */
package com.zalmevel.messager.cowork;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.util.Log;

/**
 * 协作的未读数与弹出提醒（cowork_remind）
 */
public class CoworkInterfaceService {

	private CoworkInterfaceService() {
	}

	public static int getCoworkUnreadCount(int userid) {
		int count = 0;
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("SELECT COUNT(*) FROM cowork_remind WHERE userid=? AND isread=0");
			pstmt.setInt(1, userid);
			rs = pstmt.executeQuery();
			// COUNT always returns one row, so the default of 0 remains only when the query fails.
			if (rs.next()) {
				count = rs.getInt(1);
			}
		} catch (Exception e) {
			Log.error("Exception in CoworkInterfaceService", e);
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return count;
	}

	/**
	 * @return 每条为{协作id, 协作名称}
	 */
	public static List<String[]> getCoworkPoppupRemindInfos(int userid) {
		List<String[]> infos = new ArrayList<String[]>();
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			// This is an inner join, so a reminder whose coworkid has no cowork_items row is left
			// out.
			pstmt = con.prepareStatement("SELECT a.coworkid,b.name FROM cowork_remind a,cowork_items b WHERE a.coworkid=b.id AND a.userid=? AND a.ispop=1 ORDER BY a.coworkid");
			pstmt.setInt(1, userid);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				infos.add(new String[] {rs.getString(1), rs.getString(2)});
			}
		} catch (Exception e) {
			Log.error("Exception in CoworkInterfaceService", e);
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return infos;
	}

	/**
	 * 清除协作的弹出提醒
	 *
	 * @param ids 协作id,多个id以英文逗号分隔
	 */
	public static void updateCoworkPoppupRemindState(int userid, String ids) {
		if (ids == null || ids.isEmpty()) {
			return;
		}
		// Builds one placeholder per piece. For example, "5,7" becomes IN (?,?), with 5 and 7
		// bound at positions 2 and 3 after the user id at position 1.
		String[] idArray = ids.split(",");
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < idArray.length; i++) {
			placeholders.append(i == 0 ? "?" : ",?");
		}
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("UPDATE cowork_remind SET ispop=0 WHERE userid=? AND coworkid IN (" + placeholders + ")");
			pstmt.setInt(1, userid);
			for (int i = 0; i < idArray.length; i++) {
				// A piece that is not a number, such as the empty one in "5,,7", throws before the
				// update runs, so none of the listed reminders is cleared.
				pstmt.setInt(i + 2, Integer.parseInt(idArray[i].trim()));
			}
			pstmt.executeUpdate();
		} catch (Exception e) {
			Log.error("Exception in CoworkInterfaceService", e);
		} finally {
			DbConnectionManager.closeConnection(pstmt, con);
		}
	}
}
