/*
 * Handles XMPP set queries in the password namespace that change the sender's own password.
 * handleIQ checks that the query's id belongs to the sending user, passes both passwords through
 * getMD5ofStr, and hands off to updatePasswordProcess. updatePasswordProcess picks the Oracle or
 * non-Oracle variant by database type. Both variants call the same stored procedure and write its
 * numeric status and optional message onto the reply as flag and msg elements, and handleIQ then
 * returns that reply.
 */
package com.zalmevel.messager.pwd;

import com.zalmevel.UserComInfo;
import com.zalmevel.UserComInfoManager;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.util.Log;
import org.xmpp.packet.IQ;
import org.xmpp.packet.PacketError;

/**
 * 修改密码操作，调用过程 HrmResource_UpdatePassword
 * 
 */
public class PasswordIQHandle extends IQHandler {

	private IQHandlerInfo info;
	private String PASSWORD_XMLNS = "http://zalmevel.com.cn/ecology/password";

	public PasswordIQHandle() {
		super("PasswordIQHandle");
		info = new IQHandlerInfo("query", PASSWORD_XMLNS);
	}

	public IQHandlerInfo getInfo() {
		return info;
	}

	/**
	 * Only set packets are processed; get and other types get an empty result reply with no flag.
	 */
	public IQ handleIQ(IQ packet) throws UnauthorizedException {

		Namespace ns = packet.getElement().element("query").getNamespace();
		IQ reply = IQ.createResultIQ(packet);
		if (packet.getType() == IQ.Type.set) {
			MD5 md5 = new MD5();
			String id = packet.getElement().element("query")
					.elementText("id");
			// 只能修改自己的密码
			UserComInfo user = UserComInfoManager.getInstance().getUserbyloginid(packet.getFrom().getNode());
			// The node of the sender JID is looked up as a login id, and that user's numeric id,
			// as text, must equal the id in the query; for example, a sender node "jdoe" mapping
			// to user 12 may only submit id "12". Unknown senders are rejected too.
			if (user == null || !String.valueOf(user.id).equals(id)) {
				// The error reply echoes a copy of the request's child element and carries no
				// flag.
				reply.setChildElement(packet.getChildElement().createCopy());
				reply.setError(PacketError.Condition.forbidden);
				return reply;
			}
			String passwordold = md5.getMD5ofStr(packet.getElement().element(
					"query").elementText("passwordold"));
			String passwordnew = md5.getMD5ofStr(packet.getElement().element(
					"query").elementText("passwordnew"));
			updatePasswordProcess("HrmResource_UpdatePassword", id,
					passwordold, passwordnew, reply,ns);

		} 

		return reply;
	}

	private void updatePasswordProcess(String processName, String id,
			String passwordold, String passwordnew, IQ reply, Namespace ns) {
		
		// The Oracle variant differs only in binding a sixth out parameter; the procedure name and
		// the first five parameters are the same.
		if(DbConnectionManager.getDatabaseType() == DbConnectionManager.DatabaseType.oracle){
			updatePwdOracle(processName,id,passwordold,passwordnew,reply,ns);
		}else{
			updatePwdNotOracle(processName,id,passwordold,passwordnew,reply,ns);
		}
		
	}

	/**
	 * oracle数据库的处理
	 */
	private void updatePwdOracle(String processName,String id,String passwordold,String passwordnew,IQ reply,Namespace ns) {
		Connection con = null;
		CallableStatement pstmt = null;
		String sqlstr = "{CALL " + processName + "(?,?,?,?,?,?)}";
		
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareCall(sqlstr);
			// id was already matched against the user's numeric id, so parseInt gets digits here;
			// any parse error would still land in the catch below.
			pstmt.setInt(1, Integer.parseInt(id));
			pstmt.setString(2, passwordold);
			pstmt.setString(3, passwordnew);
			pstmt.registerOutParameter(4, Types.NUMERIC);
			pstmt.registerOutParameter(5, Types.VARCHAR);
			// Oracle cursor type
			pstmt.registerOutParameter(6, -10);
			pstmt.execute();
			
			// Out parameters can be read only after execute; parameter 4 becomes the flag
			// attribute and parameter 5 the optional msg.
			int flag = pstmt.getInt(4);
			String msg = pstmt.getString(5);
			// flag and msg are added directly under the reply's iq element, not inside a query
			// child.
			Element eleflag = reply.getElement().addElement("flag");
			eleflag.addAttribute("value", "" + flag);
			if (msg != null) {
				Element msgflag = reply.getElement().addElement("msg");
				msgflag.addAttribute("value", "" + msg);
			}
		} catch (Exception e) {
			// Any failure, including connection or procedure errors, is reported to the client as
			// flag 4 with the exception text as msg.
			Element eleflag = reply.getElement().addElement("flag");
			eleflag.addAttribute("value", "4");
			Element msgflag = reply.getElement().addElement("msg");
			msgflag.addAttribute("value", "" + e.toString());
			e.printStackTrace();
			Log.error("Exception in PasswordIQHandle", e);
		} finally {
			// Runs on success and on failure, so the statement and connection are always closed.
			DbConnectionManager.closeConnection(pstmt, con);
		}
	}
	
	
	/**
	 * 非oracle数据库的处理
	 */
	private void updatePwdNotOracle(String processName,String id,String passwordold,String passwordnew,IQ reply,Namespace ns) {
		Connection con = null;
		CallableStatement pstmt = null;
		// Five placeholders: id, old password and new password go in, then a numeric status and a
		// text message come out.
		String sqlstr = "{CALL " + processName + "(?,?,?,?,?)}";
		
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareCall(sqlstr);
			pstmt.setInt(1, Integer.parseInt(id));
			pstmt.setString(2, passwordold);
			pstmt.setString(3, passwordnew);
			pstmt.registerOutParameter(4, Types.NUMERIC);
			pstmt.registerOutParameter(5, Types.VARCHAR);
			pstmt.execute();
			int flag = pstmt.getInt(4);
			String msg = pstmt.getString(5);
			Element eleflag = reply.getElement().addElement("flag");
			eleflag.addAttribute("value", "" + flag);
			if (msg != null) {
				Element msgflag = reply.getElement().addElement("msg");
				msgflag.addAttribute("value", "" + msg);
			}
		} catch (Exception e) {
			Element eleflag = reply.getElement().addElement("flag");
			eleflag.addAttribute("value", "4");
			Element msgflag = reply.getElement().addElement("msg");
			msgflag.addAttribute("value", "" + e.toString());
			e.printStackTrace();
			Log.error("Exception in PasswordIQHandle", e);
		} finally {
			DbConnectionManager.closeConnection(pstmt, con);
		}
	}
}
