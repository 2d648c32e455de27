/*
 * Stores and returns one client key per lower-cased login id in ofClientKey. A set query saves the
 * clientkey text from the query element and replaces any earlier key. A get query answers with a
 * clientkey element whose value is the stored key or an empty string. Database errors are only
 * logged, so a set always gets a plain result.
 */
package com.zalmevel.messager.client;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.util.Log;
import org.xmpp.packet.IQ;

/**
 * 保存和读取当前人员的客户端key（ofClientKey）
 */
public class ClientkeyIQHandle extends IQHandler {

	private IQHandlerInfo info;
	private String CLIENTKEY_XMLNS = "http://zalmevel.com.cn/ecology/clientkey";

	public ClientkeyIQHandle() {
		super("ClientkeyIQHandle");
		info = new IQHandlerInfo("query", CLIENTKEY_XMLNS);
	}

	public IQHandlerInfo getInfo() {
		return info;
	}

	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		IQ reply = IQ.createResultIQ(packet);
		String loginid = packet.getFrom().getNode().toLowerCase();
		if (packet.getType() == IQ.Type.set) {
			// An absent clientkey child gives null, and that null is written as the key.
			storeClientkey(loginid, packet.getElement().element("query").elementText("clientkey"));
		} else if (packet.getType() == IQ.Type.get) {
			reply.getElement().addElement("clientkey").addAttribute("value", getClientkey(loginid));
		}
		return reply;
	}

	private void storeClientkey(String loginid, String clientkey) {
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("UPDATE ofClientKey SET clientkey=? WHERE loginid=?");
			pstmt.setString(1, clientkey);
			pstmt.setString(2, loginid);
			// The code updates first and inserts only when no row matched, so each login id keeps
			// a single row. The update statement is closed before the variable is reused.
			if (pstmt.executeUpdate() == 0) {
				DbConnectionManager.fastcloseStmt(pstmt);
				pstmt = con.prepareStatement("INSERT INTO ofClientKey(loginid,clientkey) VALUES(?,?)");
				pstmt.setString(1, loginid);
				pstmt.setString(2, clientkey);
				pstmt.executeUpdate();
			}
		} catch (Exception e) {
			Log.error("Exception in ClientkeyIQHandle", e);
		} finally {
			DbConnectionManager.closeConnection(pstmt, con);
		}
	}

	private String getClientkey(String loginid) {
		String clientkey = "";
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("SELECT clientkey FROM ofClientKey WHERE loginid=?");
			pstmt.setString(1, loginid);
			rs = pstmt.executeQuery();
			// A missing row and a null column both leave the empty-string default, so the get
			// reply never carries a null value.
			if (rs.next() && rs.getString(1) != null) {
				clientkey = rs.getString(1);
			}
		} catch (Exception e) {
			Log.error("Exception in ClientkeyIQHandle", e);
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return clientkey;
	}
}
