/*
 * Maps between room IDs and padded room numbers, and extracts a room owner's login ID from a
 * room's natural name. ROOM_NUM_FORMAT is computed once when the class is initialised, using a
 * configured length and a database query, so first use of the class touches the database.
 */
package com.zalmevel.room;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.muc.MUCRoom;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.Log;
import org.xmpp.packet.JID;

public class RoomUtil {

    private static final String ROOM_NUM_FORMAT = getRoomNumFormat();
    
    private RoomUtil()
    {
        
    }
    
    public static JID getRoomOwnerJIDByNaturalName(String naturalName){
        return getJIDByLoginId(getRoomOwnerLoginIdByNaturalName(naturalName));
    }
    
    public static JID getJIDByLoginId(String ownerLoginId)
    {
        // The domain is read before the null check, so the server instance is needed even when the
        // result is null.
        String xmppDomain = XMPPServer.getInstance().getServerInfo().getXMPPDomain();
        if (ownerLoginId == null || ownerLoginId.isEmpty()) {
            return null;
        }
        return new JID(ownerLoginId, xmppDomain, "", false);
    }
    
    public static String getRoomOwnerLoginId(String roomName){
        // Looks the room up in the "conference" service, and a missing room yields "" rather than
        // null.
        MUCRoom room = XMPPServer.getInstance().getMultiUserChatManager().getMultiUserChatService("conference").getChatRoom(roomName);
        return room == null ? "" : getRoomOwnerLoginIdByNaturalName(room.getNaturalLanguageName());
    }
    
    public static String getRoomOwnerLoginIdByNaturalName(String naturalName){
        if (naturalName != null) {
            // The owner ID is everything after the first "|||": "Team|||u123" gives "u123". A null
            // name or one without the marker gives "".
            int index = naturalName.indexOf("|||");
            if (index >= 0) {
                return naturalName.substring(index + 3);
            }
        }
        return "";
    }
    
    //房间ID生成房间号
    public static String getRoomNum(String roomId) {
        // Assuming a length of 7, "42" becomes "0000042". A non-numeric ID throws
        // NumberFormatException to the caller.
        return String.format(ROOM_NUM_FORMAT, Integer.parseInt(roomId));
    }
    
    //房间号获取房间ID
    public static String getRoomId(String roomNum) {
        String roomId = null;
        try {
            // Parsing drops the padding, so "0000042" gives "42". Text that is not a number gives
            // "".
            roomId = String.valueOf(Integer.parseInt(roomNum));
        } catch (NumberFormatException e) {
            roomId = "";
        }
        return roomId;
    }
    
    //房间号格式,长度取配置值与最大房间ID长度中的较大者
    private static String getRoomNumFormat() {
        // The configured length, 7 by default, grows to the digit count of the largest room ID: a
        // maximum of 12345678 gives "%08d".
        int roomNumLength = JiveGlobals.getIntProperty("room.num.length", 7);
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement("SELECT MAX(roomID) FROM ofmucroom");
            rs = pstmt.executeQuery();
            if (rs.next()) {
                // On an empty table MAX returns NULL, so the length call throws, the error is
                // logged, and the configured length is kept.
                roomNumLength = Math.max(roomNumLength, rs.getString(1).length());
            }
        } catch (Exception e) {
            Log.error("=====Exception in RoomUtil", e);
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return "%0" + roomNumLength + "d";
    }
}
