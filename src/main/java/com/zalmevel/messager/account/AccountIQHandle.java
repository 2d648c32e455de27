/*
 * Answers get queries in its namespace with one account element for each HrmResource row that is
 * either the sender or belongs to the sender, ordered by id. The sender's login id is lower-cased
 * and compared with LOWER(loginid), so matching ignores case. Other IQ types get an empty result.
 */
package com.zalmevel.messager.account;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.dom4j.Element;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.util.Log;
import org.xmpp.packet.IQ;

/**
 * 当前人员的帐号及其次帐号（belongto为当前人员id）
 */
public class AccountIQHandle extends IQHandler {

	private IQHandlerInfo info;
	private String ACCOUNT_XMLNS = "http://zalmevel.com.cn/ecology/account";

	public AccountIQHandle() {
		super("AccountIQHandle");
		info = new IQHandlerInfo("query", ACCOUNT_XMLNS);
	}

	public IQHandlerInfo getInfo() {
		return info;
	}

	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		IQ reply = IQ.createResultIQ(packet);
		if (packet.getType() == IQ.Type.get) {
			// The node of the sender JID serves as the login id. Lower-casing it matches the LOWER
			// comparison in both halves of the query.
			String loginid = packet.getFrom().getNode().toLowerCase();
			Connection con = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				con = DbConnectionManager.getConnection();
				// Only statuses 0 to 3 are listed. If two rows share the login id in different
				// case, the subquery returns several ids and raises an SQL error, which is logged
				// below and leaves the reply without accounts.
				pstmt = con.prepareStatement("SELECT id,loginid,lastname,accounttype FROM HrmResource WHERE status IN (0,1,2,3) AND (LOWER(loginid)=? "
						+ "OR belongto=(SELECT id FROM HrmResource WHERE LOWER(loginid)=?)) ORDER BY id");
				pstmt.setString(1, loginid);
				pstmt.setString(2, loginid);
				rs = pstmt.executeQuery();
				while (rs.next()) {
					Element account = reply.getElement().addElement("account");
					account.addAttribute("id", rs.getString("id"));
					// Only loginid gets an empty-string default when null; lastname and
					// accounttype are passed through as read.
					account.addAttribute("loginid", rs.getString("loginid") == null ? "" : rs.getString("loginid"));
					account.addAttribute("lastname", rs.getString("lastname"));
					account.addAttribute("accounttype", rs.getString("accounttype"));
				}
			} catch (Exception e) {
				// The result IQ is still sent after a database error and carries whatever accounts
				// were added before the failure.
				Log.error("Exception in AccountIQHandle", e);
			} finally {
				DbConnectionManager.closeConnection(rs, pstmt, con);
			}
		}
		return reply;
	}
}
