/*
 * Serves XMPP queries about the chat rooms the sender has joined. A get reads the sender's rooms
 * from ofMucRoomUsers joined with ofmucroom, optionally narrowed to one room id, and returns them
 * as room elements; for mobile clients it also adds each room's member login ids. A set records,
 * through RoomGetLastTimeManager, the last message time the sender has seen in a room and returns
 * an empty result. The sender is always taken from the node of the packet's from address, never
 * from the query.
 */
package com.zalmevel.messager.room;

import com.zalmevel.PacketUtil;
import com.zalmevel.RoomGetLastTimeManager;
import com.zalmevel.room.RoomUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.util.Log;
import org.xmpp.packet.IQ;

/**
 * 群组和个人的群讨论组，获取讨论组和更新最后消息所在位置
 * 
 */
public class RoomIQHandle extends IQHandler {

	private IQHandlerInfo info;
	private String ROOM_XMLNS = "http://jabber.org/protocol/muc/room";

	public RoomIQHandle() {
		super("RoomIQHandle");
		info = new IQHandlerInfo("query", ROOM_XMLNS);
	}
	
	public IQHandlerInfo getInfo() {
		return info;
	}
	
	/**
	 * Takes the internal room name (Room.getId), not naturalName; on error it logs and returns the
	 * ids read so far, possibly none.
	 */
	private List<String> getRoomUserLoginids(String roomid) {
		
		List<String> ids = new ArrayList<String>();
		
		//jdbc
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
		}catch (Exception e) {
			Log.error("Exception in RoomIQHandle", e);
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		
		return ids;
	}
	
	//加入房间时，记录的是LoginID
	private List<Room> getRooms(String loginId, String roomId) {
		
		List<Room> roomList = new ArrayList<Room>();
		
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// Membership rows store the login id, so the sender's node is matched directly against
		// a.loginid; rows come back with the smallest jointime first.
		String sqlstr = "SELECT roomname,jointime,naturalName,b.description,subject,roomID FROM ofMucRoomUsers a,ofmucroom b WHERE a.loginid=? AND a.roomname=b.name ORDER BY jointime";
		// A non-empty roomId adds a second placeholder that restricts the result to that one room.
		if (roomId != null && !roomId.isEmpty())
			sqlstr = "SELECT roomname,jointime,naturalName,b.description,subject,roomId FROM ofMucRoomUsers a,ofmucroom b WHERE a.loginid=? AND a.roomname=b.name AND a.roomname=? ORDER BY jointime";
		
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(sqlstr);
			pstmt.setString(1, loginId);
			if (roomId != null && !roomId.isEmpty())
				pstmt.setString(2, roomId);
			
			rs = pstmt.executeQuery();
			while (rs.next()) {
				Room room = new Room();
				// id holds ofMucRoomUsers.roomname and name holds naturalName, the same mapping
				// that Room.read uses.
				room.setId(rs.getString(1));
				room.setJointime(rs.getLong(2));
				room.setName(rs.getString(3));
				room.setDescription(rs.getString(4));
				room.setSubject(rs.getString(5));
				room.setNum(RoomUtil.getRoomNum(rs.getString(6)));
				// Rooms with a null or empty naturalName are dropped.
				if (room.getName() != null && !room.getName().isEmpty())
					roomList.add(room);
			}
		}catch (Exception e) {
			Log.error("Exception in RoomIQHandle", e);
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		
		return roomList;
	}
	
	/**
	 * 插入或更新房间最后一条信息的时间
	 * @param roomName
	 * @param loginId
	 * @param lastTime
	 */
	private void updateRecord(String roomName, String loginId, String lastTime) {
		
		// The argument order here is loginId, roomName, lastTime, unlike this method's own
		// parameters.
		RoomGetLastTimeManager.getInstance().setValue(loginId, roomName, lastTime);
	}
	
	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		
		String loginId = packet.getFrom().getNode();
		IQ reply = IQ.createResultIQ(packet);
		
		if (packet.getType() == IQ.Type.get) {
			Element queryEle = packet.getElement().element("query");
			Namespace ns = queryEle.getNamespace();
			String roomId = queryEle.elementText("roomid");
			List<Room> rooms = getRooms(loginId,roomId);
			Element roomsEle = reply.getElement().addElement("rooms");
			// Declares the query's namespace on the rooms element.
			roomsEle.add(ns);
			
			// Member lists cost one query per room, so they are built only for mobile clients.
			boolean isMobileClient = PacketUtil.isMobileClient(packet);
			
			for(Room room : rooms) {
				Element roomitemEle = roomsEle.addElement("room");
				roomitemEle.addAttribute("name", room.getName());
				roomitemEle.addAttribute("id", room.getId());
				roomitemEle.addAttribute("num", room.getNum());
				roomitemEle.addAttribute("jointime", room.getJointime()+"");
				if ("group".equals(room.getDescription()))
					roomitemEle.addAttribute("type", "group");
				else
					roomitemEle.addAttribute("type", "room");
				// Uses getSubject, so a room without a stored subject shows the part of its name
				// before "|||".
				roomitemEle.addAttribute("subject",room.getSubject());
				if (isMobileClient) {
					Element users = roomitemEle.addElement("users");
					for (String username : getRoomUserLoginids(room.getId())) {
						Element user = users.addElement("user");
						user.addAttribute("loginid", username);
					}
					
				}
			}
		}
		else if (packet.getType() == IQ.Type.set){
			Element queryEle = packet.getElement().element("query");
			// The room id is trimmed and lower-cased before it is stored; lasttime is passed on as
			// received, without parsing.
			String roomid = queryEle.elementText("roomid").trim().toLowerCase();
			String lasttime = queryEle.elementText("lasttime");
			updateRecord(roomid,loginId,lasttime);
		}
		
		return reply;
	}
}
