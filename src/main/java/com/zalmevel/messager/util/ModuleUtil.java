/*
 * Counts unread items for the user whose id is read from the given UserComInfo. It counts distinct
 * workflow requests with viewtype 0 and mails with status 0. Both go through count, which binds
 * that id as the statement's only parameter and returns 0 on error.
 */
package com.zalmevel.messager.util;

import com.zalmevel.UserComInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.util.Log;

/**
 * 人员在OA模块中的未读数
 */
public class ModuleUtil {

	private UserComInfo user;

	public ModuleUtil(UserComInfo user) {
		this.user = user;
	}

	/**
	 * 未查看的流程数（workflow_currentoperator中viewtype为0的请求）
	 */
	public String getWorkflowUnread() {
		// DISTINCT stops a request with several operator rows for this user from being counted
		// more than once.
		return String.valueOf(count("SELECT COUNT(DISTINCT requestid) FROM workflow_currentoperator WHERE userid=? AND viewtype=0"));
	}

	/**
	 * 未读邮件数（MailResource中status为0的邮件）
	 */
	public String getMailUnread() {
		return String.valueOf(count("SELECT COUNT(*) FROM MailResource WHERE resourceid=? AND status=0"));
	}

	private int count(String sqlstr) {
		int count = 0;
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(sqlstr);
			// Each statement passed to count must have exactly one parameter, the user id.
			pstmt.setInt(1, user.id);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				count = rs.getInt(1);
			}
		} catch (Exception e) {
			Log.error("Exception in ModuleUtil", e);
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return count;
	}
}
