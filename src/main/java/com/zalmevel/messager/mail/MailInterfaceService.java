/*
 * Lists a user's mails flagged isremind 1 in MailResource as maps keyed mailid, subject, sendfrom,
 * content and isInternal. It also clears that flag for a comma-separated list of mail ids. In both
 * statements the user id is bound as a string to resourceid. Database errors are logged, not
 * thrown.
 */
package com.zalmevel.messager.mail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.util.Log;

/**
 * 邮件弹出提醒（MailResource中isremind为1的邮件）
 */
public class MailInterfaceService {

	private MailInterfaceService() {
	}

	public static List<Map<String, String>> getRemindMailList(String userid) {
		List<Map<String, String>> mails = new ArrayList<Map<String, String>>();
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("SELECT id,subject,sendfrom,content,isInternal FROM MailResource WHERE resourceid=? AND isremind=1 ORDER BY id");
			pstmt.setString(1, userid);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				Map<String, String> mail = new HashMap<String, String>();
				mail.put("mailid", rs.getString("id"));
				mail.put("subject", rs.getString("subject"));
				mail.put("sendfrom", rs.getString("sendfrom"));
				mail.put("content", rs.getString("content"));
				mail.put("isInternal", rs.getString("isInternal"));
				mails.add(mail);
			}
		} catch (Exception e) {
			Log.error("Exception in MailInterfaceService", e);
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		// 发件人显示为姓名
		for (Map<String, String> mail : mails) {
			// This loop runs after the connection is closed, so the name lookup for each sender
			// holds no connection from this method. A null sender is left unchanged.
			if (mail.get("sendfrom") != null) {
				mail.put("sendfrom", WeavermailUtil.getEmailRealName(mail.get("sendfrom"), userid, false));
			}
		}
		return mails;
	}

	/**
	 * 清除邮件的弹出提醒
	 *
	 * @param ids 邮件id,多个id以英文逗号分隔
	 */
	public static void updateMailReadState(String userid, String ids) {
		if (ids == null || ids.isEmpty()) {
			return;
		}
		// Builds one placeholder per piece. For example, "12,15" becomes IN (?,?), with 12 and 15
		// bound at positions 2 and 3.
		String[] idArray = ids.split(",");
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < idArray.length; i++) {
			placeholders.append(i == 0 ? "?" : ",?");
		}
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("UPDATE MailResource SET isremind=0 WHERE resourceid=? AND id IN (" + placeholders + ")");
			pstmt.setString(1, userid);
			for (int i = 0; i < idArray.length; i++) {
				// A non-numeric piece, such as the empty one in "12,,15", throws before
				// executeUpdate runs, so none of the listed mails is cleared.
				pstmt.setInt(i + 2, Integer.parseInt(idArray[i].trim()));
			}
			pstmt.executeUpdate();
		} catch (Exception e) {
			Log.error("Exception in MailInterfaceService", e);
		} finally {
			DbConnectionManager.closeConnection(pstmt, con);
		}
	}
}
