/*
 * Removes members from a group room and tells the connected members about it. handleIQ collects
 * the login ids to remove from a set request. It allows the request only when the sender removes
 * just themselves or owns the room. It then reads the current member list, deletes the removed
 * rows and pushes presence to every session of every former member. The member list is read before
 * deleteRecords runs, so removed users are still in it and receive their unavailable presence.
 * Both database helpers open and close their own connection on each call.
 */
package com.zalmevel.messager.room;

import com.zalmevel.SessionUtil;
import com.zalmevel.room.RoomUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.dom4j.Element;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.session.ClientSession;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.Log;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;
import org.xmpp.packet.PacketError;
import org.xmpp.packet.Presence;

/**
 * 移除群组成员功能。
 */
public class RoomUserRemoveIQHandle extends IQHandler
{
  private IQHandlerInfo info;
  private String ROOM_XMLNS = "http://jabber.org/protocol/muc/room#removeuser";

  public RoomUserRemoveIQHandle()
  {
    super("RoomUserRemoveIQHandle");
    this.info = new IQHandlerInfo("query", this.ROOM_XMLNS);
  }

  public IQHandlerInfo getInfo() {
    return this.info;
  }

  /**
   * Deletes one row per login id in a single JDBC batch, all for the same room. Returns false if
   * any step throws, and handleIQ turns that into an internal server error. With an empty set the
   * batch runs with nothing in it.
   */
  private boolean deleteRecords(String roomname, Set<String> loginids) {
    Connection con = null;
    PreparedStatement pstmt = null;
    String sqlstr = "DELETE FROM ofMucRoomUsers WHERE loginid=? AND roomname=?";
    try {
      con = DbConnectionManager.getConnection();
      pstmt = con.prepareStatement(sqlstr);
      for (String loginid : loginids) {
        pstmt.setString(1, loginid);
        pstmt.setString(2, roomname);
        pstmt.addBatch();
      }
      pstmt.executeBatch();
      return true;
    } catch (Exception e) {
      Log.error("Exception in RoomUserRemoveIQHandle", e);
      return false;
    } finally {
      DbConnectionManager.closeConnection(pstmt, con);
    }
  }

  /**
   * Returns every login id stored for the room. On a database error it logs the exception and
   * returns whatever was read so far, possibly an empty set, so no one is notified.
   */
  private Set<String> getRoomUserLoginids(String roomid) {
    Set<String> ids = new HashSet<>();
    Connection con = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    String sqlstr = "SELECT loginid FROM ofMucRoomUsers WHERE roomname=?";
    try {
      con = DbConnectionManager.getConnection();
      pstmt = con.prepareStatement(sqlstr);
      pstmt.setString(1, roomid);
      rs = pstmt.executeQuery();
      while (rs.next()) {
        String userloginid = rs.getString(1);
        ids.add(userloginid);
      }
    } catch (Exception e) {
      Log.error("Exception in RoomUserRemoveIQHandle", e);
    } finally {
      DbConnectionManager.closeConnection(rs, pstmt, con);
    }
    return ids;
  }

  public IQ handleIQ(IQ packet) throws UnauthorizedException {
    IQ reply = IQ.createResultIQ(packet);
    // Only set requests act; any other type gets an empty result back.
    if (packet.getType() == IQ.Type.set) {
      Element query = packet.getElement().element("query");

      // The room id is trimmed and lower-cased once, and that same value feeds the owner lookup,
      // the SQL and the room JID.
      String roomid = query.elementText("roomid").trim().toLowerCase();

      Element usersEle = query.element("users");
      Set<String> deleteLoginids = new HashSet<>();
      // A users element lists several ids, one per child's text. The set drops duplicates, so two
      // children with the text "bob" remove bob once.
      if (usersEle != null) {
        for (Iterator iter = usersEle.elementIterator(); iter.hasNext(); ) {
          Element userelem = (Element)iter.next();
          String loginid = userelem.getText().trim();
          deleteLoginids.add(loginid);
        }
      }
      else {
        String loginid = query.elementText("loginid");
        // Without a users element, a missing or empty loginid means the sender leaves the room
        // themselves.
        if ((loginid == null) || (loginid.isEmpty())) {
          loginid = packet.getFrom().getNode();
        }
        loginid = loginid.trim();
        deleteLoginids.add(loginid);
      }

      String fromLoginid = packet.getFrom().getNode();
      // The request is rejected unless the set is exactly the sender alone or the sender owns the
      // room. Sender alice asking to remove {alice} passes, while alice asking for {bob} or
      // {alice, bob} gets forbidden unless she is the owner. The self check compares
      // case-sensitively; the owner check ignores case.
      if (!deleteLoginids.isEmpty() && !Collections.singleton(fromLoginid).equals(deleteLoginids)
        && !fromLoginid.equalsIgnoreCase(RoomUtil.getRoomOwnerLoginId(roomid))) {
        reply.setChildElement(packet.getChildElement().createCopy());
        reply.setError(PacketError.Condition.forbidden);
        return reply;
      }

      if (!deleteLoginids.isEmpty())
      {
        // Read before the delete so that removed members are still in the list to be notified.
        Set<String> loginids = getRoomUserLoginids(roomid);

        if (!deleteRecords(roomid, deleteLoginids)) {
          reply.setError(PacketError.Condition.internal_server_error);
          return reply;
        }

        // Each member gets a presence on each of their sessions, sent from the room occupant
        // address named after that member. Removed members get it as unavailable; remaining
        // members get a plain available presence.
        for (String loginid : loginids) {
          Collection<ClientSession> sessions = this.sessionManager.getSessions(loginid);
          if (sessions != null) {
            for (ClientSession session : sessions) {
              Presence presence = new Presence();
              presence.setTo(session.getAddress());
              presence.setFrom(new JID(roomid, "conference." + 
                JiveGlobals.getProperty("xmpp.domain"), loginid));
              if (deleteLoginids.contains(loginid)) {
                presence.setType(Presence.Type.unavailable);
              }
              if (!session.isClosed()) {
                session.process(presence);
                // For PC client sessions of removed members, a matching unavailable presence is
                // also routed from the session's address to the occupant address, as though the
                // client had left the room itself.
                if ((Presence.Type.unavailable == presence.getType()) && 
                  (SessionUtil.isPCClient(session))) {
                  Presence presenceToServer = new Presence();
                  presenceToServer.setType(Presence.Type.unavailable);
                  presenceToServer.setTo(presence.getFrom());
                  presenceToServer.setFrom(presence.getTo());

                  XMPPServer.getInstance().getRoutingTable()
                    .routePacket(presenceToServer.getTo(), presenceToServer, true);
                }
              }
            }
          }
        }
      }
    }
    return reply;
  }
}
