/*
 * Performs two independent lookups, each on its own connection. One maps a login id to the
 * person's id and subcompanyid1. The other maps a label index and language id to the label text.
 * Errors are logged, and the caller then sees the same empty map or null as for a missing row.
 */
package com.zalmevel.messager.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.util.Log;

/**
 * 人员id与分部id，以及多语言标签（HtmlLabelInfo）
 */
public class HtmlLabelUtil {

	private HtmlLabelUtil() {
	}

	/**
	 * 返回该登录名人员的id与subcompanyid，找不到时为空Map
	 */
	public static Map<String, Integer> getResourceId(String loginid) {
		Map<String, Integer> user = new HashMap<String, Integer>();
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("SELECT id,subcompanyid1 FROM HrmResource WHERE LOWER(loginid)=?");
			// The column is lower-cased but the argument is not, so a caller must pass a
			// lower-case login id for it to match.
			pstmt.setString(1, loginid);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				// Only the first matching row is used. The map exposes subcompanyid1 under the key
				// subcompanyid.
				user.put("id", rs.getInt("id"));
				user.put("subcompanyid", rs.getInt("subcompanyid1"));
			}
		} catch (Exception e) {
			Log.error("Exception in HtmlLabelUtil", e);
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return user;
	}

	/**
	 * 标签在该语言下的文本，没有时为null
	 */
	public static String getLabel(String labelId, int languageId) {
		String label = null;
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("SELECT labelname FROM HtmlLabelInfo WHERE indexid=? AND languageid=?");
			pstmt.setString(1, labelId);
			pstmt.setInt(2, languageId);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				// A missing row, or a failed query, leaves label as null.
				label = rs.getString("labelname");
			}
		} catch (Exception e) {
			Log.error("Exception in HtmlLabelUtil", e);
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return label;
	}
}
