/*
 * Answers a get request for a room's member list asynchronously. handleIQ only queues a
 * RoomUsersIQTask on the shared pool and returns null, so the handler itself sends nothing. The
 * task later builds the reply with createResultIQ and pushes it to the sender's session. The reply
 * lists at most maxUserCountOfDepartment members, a limit read from a property at construction.
 */
package com.zalmevel.messager.room;

import com.zalmevel.concurrent.ConcurrentMessageProcessPool;
import com.zalmevel.concurrent.IConcurrentMessageTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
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

public class RoomUsersIQHandle extends IQHandler
{
  private IQHandlerInfo info;
  private String ROOM_XMLNS = "http://zalmevel.com.cn/ecology/room/users";
  /**
   * The constructor replaces this default of 1000 with the property, which also defaults to
   * "1000". A non-numeric property value makes parseInt throw during construction.
   */
  private int maxUserCountOfDepartment = 1000;

  public RoomUsersIQHandle()
  {
    super("RoomUsersIQHandle");
    this.info = new IQHandlerInfo("query", this.ROOM_XMLNS);
    this.maxUserCountOfDepartment = Integer.parseInt(JiveGlobals.getProperty("department.maxUserCount", "1000"));
  }

  /**
   * On a database error it logs and returns the ids read so far, possibly none, which yields an
   * empty users list rather than an error.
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
        ids.add(rs.getString(1));
      }
    } catch (Exception e) {
      Log.error("Exception in RoomUsersIQHandle", e);
    } finally {
      DbConnectionManager.closeConnection(rs, pstmt, con);
    }
    return ids;
  }

  public IQHandlerInfo getInfo()
  {
    return this.info;
  }

  /**
   * Returns null, so that no reply is sent at all, for non-get requests or a missing or empty
   * roomid. The users element is added to the IQ root element, not inside a query element.
   */
  private IQ createResultIQ(IQ packet) {
    IQ result = null;
    if (packet.getType() == IQ.Type.get) {
      String roomId = packet.getElement().element("query").elementText("roomid");
      if ((roomId != null) && (!roomId.isEmpty())) {
        result = IQ.createResultIQ(packet);
        Element resultEle = result.getElement();
        int count = 0;
        Element usersEle = resultEle.addElement("users");
        for (String loginId : getRoomUserLoginids(roomId)) {
          Element userEle = usersEle.addElement("user");
          userEle.addAttribute("loginid", loginId);
          count++;
          // The check runs after the user is added, so with a limit of 1000 the 1000th user is
          // added and then the loop stops. A limit of zero or less still lets one user through.
          // Which users are cut depends on HashSet iteration order.
          if (count >= this.maxUserCountOfDepartment) {
            Log.warn("=====Once get room user data is too much[" + 
              packet.getFrom().getNode().toLowerCase() + "]");
            break;
          }
        }
      }
    }
    return result;
  }

  public IQ handleIQ(IQ packet) throws UnauthorizedException {
    ConcurrentMessageProcessPool.getInstance().submitTask(new RoomUsersIQTask(packet));
    return null;
  }

  private class RoomUsersIQTask implements IConcurrentMessageTask {
    private IQ packet;

    RoomUsersIQTask(IQ packet) {
      this.packet = packet;
    }

    public void run() {
      IQ reply = RoomUsersIQHandle.this.createResultIQ(this.packet);
      if (reply != null) {
        // The session is found by the sender's full JID; if it is gone or closed, the reply is
        // silently dropped.
        ClientSession session = RoomUsersIQHandle.this.sessionManager.getSession(this.packet.getFrom());
        if ((session != null) && (!session.isClosed())) {
          session.process(reply);
        }
      }
      // Drops the packet reference once the task has finished.
      this.packet = null;
    }
  }
}
