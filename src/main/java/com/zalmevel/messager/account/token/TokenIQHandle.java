/*
 * Issues a login token for a secondary account on a set query. The caller names the account by id,
 * and isOwnAccount checks that it is an accounttype 1 row whose belongto is the caller's own id. A
 * fresh random token is then stored as that id's password through PasswordStore and returned. A
 * foreign or missing id yields forbidden, a failed store yields internal_server_error, and get
 * queries get an empty result.
 */
package com.zalmevel.messager.account.token;

import com.zalmevel.messager.pwd.PasswordStore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.util.Log;
import org.xmpp.packet.IQ;
import org.xmpp.packet.PacketError;

/**
 * 为当前人员的次帐号生成登录令牌：次帐号以其id为登录名、以令牌为密码登录
 */
public class TokenIQHandle extends IQHandler {

	private IQHandlerInfo info;
	private String TOKEN_XMLNS = "http://zalmevel.com.cn/ecology/account/token";

	public TokenIQHandle() {
		super("TokenIQHandle");
		info = new IQHandlerInfo("query", TOKEN_XMLNS);
	}

	public IQHandlerInfo getInfo() {
		return info;
	}

	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		IQ reply = IQ.createResultIQ(packet);
		if (packet.getType() == IQ.Type.set) {
			String id = packet.getElement().element("query").elementText("id");
			// The id is trimmed for both the ownership check and the store, so the same value is
			// used in each.
			if (id == null || !isOwnAccount(packet.getFrom().getNode().toLowerCase(), id.trim())) {
				reply.setChildElement(packet.getChildElement().createCopy());
				reply.setError(PacketError.Condition.forbidden);
				return reply;
			}
			// A random UUID with its dashes removed, which gives 32 hex characters.
			String token = UUID.randomUUID().toString().replace("-", "");
			if (!PasswordStore.storePassword(id.trim(), token)) {
				reply.setError(PacketError.Condition.internal_server_error);
				return reply;
			}
			reply.getElement().addElement("token").addAttribute("value", token);
		}
		return reply;
	}

	private boolean isOwnAccount(String loginid, String id) {
		boolean own = false;
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("SELECT id FROM HrmResource WHERE id=? AND accounttype=1 "
					+ "AND belongto=(SELECT id FROM HrmResource WHERE LOWER(loginid)=?)");
			// A non-numeric id throws NumberFormatException here. It is caught below, so the
			// account counts as not owned and the caller gets forbidden.
			pstmt.setInt(1, Integer.parseInt(id));
			pstmt.setString(2, loginid);
			rs = pstmt.executeQuery();
			// Any matching row proves that the caller owns the account.
			own = rs.next();
		} catch (Exception e) {
			Log.error("Exception in TokenIQHandle", e);
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return own;
	}
}
