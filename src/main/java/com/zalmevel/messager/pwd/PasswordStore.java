/*
 * Saves a login id with its MD5-hashed password in HrmMessagerAccount, updating the row when one
 * exists and inserting one otherwise. It then writes the same login id into the HrmResource row
 * whose numeric id equals it. It returns true when every statement ran and false on any exception.
 */
package com.zalmevel.messager.pwd;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.util.Log;
import org.jivesoftware.util.StringUtils;

/**
 * 密码存储，添加或更新
 * 
 */
public class PasswordStore {

	public static boolean storePassword(String loginid, String password){
		// Normalizing before the lookup makes "JDoe " and "jdoe" reach the same row; a null
		// loginid throws here, outside the try, instead of returning false.
		loginid = loginid.toLowerCase().trim();
		password = StringUtils.hash(password, "MD5");
		
		// jdbc
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sqlstr = "select count(0) from HrmMessagerAccount where userid=?";
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(sqlstr);
			pstmt.setString(1, loginid);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				if(rs.getInt(1)>0){//已经保存的
					sqlstr = "update HrmMessagerAccount set psw= ? where userid=?";
					// The count result set and statement are closed before pstmt is reused for the
					// write.
					DbConnectionManager.fastcloseStmt(rs, pstmt);
					pstmt = con.prepareStatement(sqlstr);
					pstmt.setString(1, password);
					pstmt.setString(2, loginid);
					pstmt.execute();
				}else{//第一次保存
					sqlstr = "insert into HrmMessagerAccount(userid,psw) values(?,?)";
					DbConnectionManager.fastcloseStmt(rs, pstmt);
					pstmt = con.prepareStatement(sqlstr);
					pstmt.setString(1, loginid);
					pstmt.setString(2, password);
					pstmt.execute();
				}
			}
			
			sqlstr = "update HrmResource set loginid = ? where id=?";
			DbConnectionManager.fastcloseStmt(pstmt);
			pstmt = con.prepareStatement(sqlstr);
			pstmt.setString(1, loginid);
			// loginid must parse as an integer; for example, "1024" updates HrmResource row 1024.
			// Otherwise the catch returns false after the account statement above has already
			// executed.
			pstmt.setInt(2, Integer.parseInt(loginid));
			pstmt.execute();
			return true;
		}catch(Exception e){
			e.printStackTrace();
			Log.error("Exception in PasswordStore", e);
			return false;
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
	}
}
