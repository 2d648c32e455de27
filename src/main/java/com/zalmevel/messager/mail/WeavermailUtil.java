/*
 * Resolves a display name for a mail address by trying, in order, the MailUserAddress table, the
 * user directory's lastname lookup, the MailAccount table and finally the address itself. It then
 * optionally cuts the domain part and removes commas. getEmailRealName is the only public entry
 * point; each private query opens and closes its own connection and returns null when no row
 * matches or on error.
 */
package com.zalmevel.messager.mail;

import com.zalmevel.UserComInfoManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.util.Log;

public class WeavermailUtil {
	public static String getEmailRealName(String mailAddress, String userid, boolean isHasSuffix){
		String realName = "";
		try {
			realName = getMailUserName(mailAddress, userid);
			// Null means no MailUserAddress row; a row whose name is null comes back as an empty
			// string, which skips the fallbacks and yields an empty name.
			if(realName == null){
				// 用户姓名
				realName = UserComInfoManager.getInstance().getUserLastnameByEmail(mailAddress);
				if(realName == null || realName.isEmpty()){
					//帐号名称
					realName = getAccountName(mailAddress);
					if(realName == null || realName.isEmpty()){
						//邮箱地址
						realName = mailAddress;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Without the suffix everything from the first @ is cut, so name@host becomes name.
		if(!isHasSuffix){
			if(realName.indexOf("@") != -1){
				realName = realName.substring(0, realName.indexOf("@"));
			}
		}
		// Commas are removed, so a,b becomes ab.
		realName = realName.replace(",", "");
		return realName;
	}
	
	private static String getAccountName(String mailAddress){
		String accountName = null;
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sqlstr = "SELECT accountName FROM MailAccount WHERE accountMailAddress=?";
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(sqlstr);
			pstmt.setString(1, mailAddress);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				accountName = rs.getString("accountName");
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.error("Exception in WeavermailUtil", ex);
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		
		
		return accountName;
	}
	
	private static String getMailUserName(String mailAddress, String userid){
		String mailUserName = null;
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// An empty userid drops the userid condition, so the first row for the address is taken
		// whatever user owns it.
		boolean hasUserid = !userid.equals("");
		String sqlstr = "SELECT mailUserName FROM MailUserAddress WHERE mailAddress=?" + (hasUserid ? " AND userid=?" : "");
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(sqlstr);
			pstmt.setString(1, mailAddress);
			if (hasUserid) {
				pstmt.setString(2, userid);
			}
			rs = pstmt.executeQuery();
			if (rs.next()) {
				mailUserName = rs.getString("mailUserName");
				// A row with a null name becomes an empty string so the caller can tell it apart
				// from no row at all.
				if(mailUserName == null){
					mailUserName = "";
				}
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.error("Exception in WeavermailUtil", ex);
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return mailUserName;
	}
}
