/*
 * Adds users to a room on set IQs in the muc adduser namespace. The sender must already be listed
 * in ofMucRoomUsers for the room or be the owner reported by RoomUtil. Listed login ids that are
 * not yet members are batch-inserted with one shared join time. Then every existing and new
 * member's sessions receive a presence from the room. Other IQ types get an empty result.
 */
package com.zalmevel.messager.room;

import com.zalmevel.room.RoomUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.dom4j.Element;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.session.ClientSession;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.Log;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;
import org.xmpp.packet.PacketError;
import org.xmpp.packet.Presence;

public class RoomUserAddIQHandle extends IQHandler {

	private IQHandlerInfo info;

	private String ROOM_XMLNS = "http://jabber.org/protocol/muc/room#adduser";

	public RoomUserAddIQHandle() {
		super("RoomUserAddIQHandle");
		info = new IQHandlerInfo("query", ROOM_XMLNS);
	}

	public IQHandlerInfo getInfo() {
		return info;
	}

	/**
	 * All rows share the same jointime and go out as one batch. Any exception makes the method
	 * return false.
	 */
	private boolean insertRecords(String roomname, Set<String> loginids, long jointime) {
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sqlstr = "INSERT INTO ofMucRoomUsers(loginid,roomname,jointime) VALUES(?,?,?)";
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(sqlstr);
			for (String loginid : loginids) {
				pstmt.setString(1, loginid);
				pstmt.setString(2, roomname);
				pstmt.setLong(3, jointime);
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			return true;
		} catch (Exception e) {
			Log.error("Exception in RoomUserAddIQHandle", e);
			return false;
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
	}

	/**
	 * Returns an empty set on error, which makes a non-owner sender fail the membership check.
	 */
	private Set<String> getRoomUserLoginids(String roomid) {
		Set<String> ids = new HashSet<String>();
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sqlstr = "SELECT loginid FROM ofMucRoomUsers WHERE roomname=?";
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(sqlstr);
			pstmt.setString(1, roomid);
			rs = pstmt.executeQuery();
			String userloginid = "";
			while (rs.next()) {
				userloginid = rs.getString(1);
				ids.add(userloginid);
			}
		} catch (Exception e) {
			Log.error("Exception in RoomUserAddIQHandle", e);
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return ids;
	}

	/**
	 * The presence has no type and comes from roomId@conference.<xmpp.domain> with the recipient's
	 * own login id as resource. It goes to every session of that login, and closed sessions are
	 * skipped.
	 */
	private void sendNotice(String roomId, String loginId) {
		Collection<ClientSession> sessions = sessionManager.getSessions(loginId);
		if (null != sessions) {
			for (ClientSession session : sessions) {
				Presence presence = new Presence();
				presence.setTo(session.getAddress());
				presence.setFrom(new JID(roomId, "conference." + JiveGlobals.getProperty("xmpp.domain"), loginId));
				if (!session.isClosed()) {
					session.process(presence);
				}
			}
		}
	}

	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		IQ reply = IQ.createResultIQ(packet);
		if (packet.getType() == IQ.Type.set) {
			Element query = packet.getElement().element("query");
			// The room id is trimmed and lowercased before it is used for both the lookup and the
			// insert.
			String roomId = query.elementText("roomid").trim().toLowerCase();
			Element usersele = query.element("users");
			String userloginid = "";
			Set<String> loginIds = getRoomUserLoginids(roomId);
			String fromLoginId = packet.getFrom().getNode();
			// The owner comparison ignores case, but the member check is an exact match against
			// the stored login ids.
			if (!loginIds.contains(fromLoginId) && !fromLoginId.equalsIgnoreCase(RoomUtil.getRoomOwnerLoginId(roomId))) {
				reply.setChildElement(packet.getChildElement().createCopy());
				reply.setError(PacketError.Condition.forbidden);
				return reply;
			}
			Set<String> insertLoginids = new HashSet<String>();
			long jointime = new Date().getTime();
			for (Iterator iter = usersele.elementIterator(); iter.hasNext();) {
				Element userelem = (Element) iter.next();
				// Each user id is trimmed but its case is kept. Repeated ids collapse in the set,
				// and existing members are skipped.
				userloginid = userelem.getText().trim();
				if (!loginIds.contains(userloginid)) {
					insertLoginids.add(userloginid);
				}
			}
			// A failed insert returns an error before any notice is sent. When no new ids are
			// given, nothing is inserted and only existing members are notified.
			if (!insertLoginids.isEmpty() && !insertRecords(roomId, insertLoginids, jointime)) {
				reply.setError(PacketError.Condition.internal_server_error);
				return reply;
			}
			// Existing members are notified first, then the newly inserted ones.
			for (String loginId : loginIds) {
				sendNotice(roomId, loginId);
			}
			for (String loginId : insertLoginids) {
				sendNotice(roomId, loginId);
			}
		}
		return reply;
	}

}
