/*
 * Room is a value object for a multi-user chat room, plus static helpers that read rooms from the
 * ofMucRoom table. getRoomCount and read share the same searchRoomNum filter, which getCountSQL
 * and getSQL build into a placeholder list that setParams binds in order. isRoomUser checks
 * membership in ofMucRoomUsers, and operation routes a delete request to remove, which destroys
 * the live room through the Openfire multi-user chat service. The name field may hold a subject
 * and an admin login id joined by "|||", which getSubject and getAdminLoginId split apart.
 */
package com.zalmevel.messager.room;

import com.zalmevel.UserComInfo;
import com.zalmevel.UserComInfoManager;
import com.zalmevel.room.RoomUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Room {

private static final Logger Log = LoggerFactory.getLogger(Room.class);
	
	/**
	 * These fields start as empty strings, so getSubject, getAdminLoginId and getAdminName can
	 * call indexOf on name without a null check unless a caller sets null.
	 */
	private String id="";
	private String num;
	private String name="";
	/**
	 * Filled only from ofMucRoomUsers.jointime in RoomIQHandle; rooms built by read(ResultSet)
	 * leave it 0.
	 */
	private long jointime;
	private String description;
	private String subject;
	private int count;
	
	public Room(){
		super();
		num = "";
	}

    public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
    
    public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getJointime() {
		return jointime;
	}

	public void setJointime(long jointime) {
		this.jointime = jointime;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getSubject() {
		// Falls back to the text before "|||" only when no subject is stored; for name
		// "Sales|||jdoe" with a null subject this returns "Sales". If the separator is at index 0
		// or absent, the stored subject is returned, possibly null or empty.
		if (subject == null || subject.isEmpty()) {
			int index = getName().indexOf("|||");
			if (index > 0)
				return getName().substring(0, index);
		}
		return subject;
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
    public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
    
    public String getAdminLoginId() {
    	// Takes everything after the three-character separator, so "Sales|||jdoe" gives "jdoe"; a
    	// name without "|||" gives "".
    	int index = getName().indexOf("|||");
    	if (index >= 0)
    		return getName().substring(index + 3);
    	return "";
    }
    
    public String getAdminName() {
    	// Returns the matching user's lastname, or "" when there is no admin login id or no user
    	// matches.
    	UserComInfo user = UserComInfoManager.getInstance().getUserbyloginid(getAdminLoginId());
    	if (user != null)
    		return user.lastname;
    	return "";
    }

    public boolean isGroup(){
    	// A room counts as a group only when its description is exactly "group"; null or any other
    	// text means an ordinary room.
    	if ("group".equals(getDescription()))
    		return true;
    	return false;
    }

	public static int getRoomCount(Map<String, String> params) {
    	Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int count = 0;
        try {
            con = DbConnectionManager.getConnection();
            if (params != null && !params.isEmpty()) {
            	List<String> paramValues = new ArrayList<String>();
                pstmt = con.prepareStatement(getCountSQL(params, paramValues));
                setParams(pstmt, paramValues);
            } else {
                // COUNT(name) counts every ofMucRoom row whose name is not null.
                pstmt = con.prepareStatement("SELECT COUNT(name) FROM ofMucRoom");
            }
            rs = pstmt.executeQuery();

            if (rs.next()) {
              count = rs.getInt(1);
            }
        }catch (SQLException e) {
            // On error the count stays 0, so callers cannot tell a failure from an empty table.
            Log.error("=====Read room count error", e);
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return count;
    }

    public static Collection<Room> read(int startIndex, int numResults, Map<String, String> params) {
        List<Room> rooms = new ArrayList<Room>();
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            int count = 0;
            List<String> paramValues = new ArrayList<String>();
            // The first page uses a forward-only statement. Later pages use a scrollable one that
            // is limited and then scrolled past startIndex rows; for example, startIndex 40 makes
            // the loop begin at the 41st row.
            if (startIndex == 0) {
                pstmt = con.prepareStatement(getSQL(params, paramValues));
                setParams(pstmt, paramValues);
                DbConnectionManager.setFetchSize(pstmt, 100);
                rs = pstmt.executeQuery();
            } else {
                pstmt = DbConnectionManager.createScrollablePreparedStatement(con, getSQL(params, paramValues));
                setParams(pstmt, paramValues);
                DbConnectionManager.limitRowsAndFetchSize(pstmt, startIndex, numResults);
                rs = pstmt.executeQuery();
                DbConnectionManager.scrollResultSet(rs, startIndex);
            }

            // count advances even for rows that read(rs) rejects, so a page can hold fewer than
            // numResults rooms.
            while (rs.next() && count<numResults) {
            	Room room = read(rs);
            	if (room != null)
            		rooms.add(room);
            	count++;
            }

        } catch (SQLException e) {
            // Errors are logged, and whatever rooms were read so far are returned.
            Log.error("=====Read room list error", e);
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return rooms;
    }
    
    /**
     * 是否群组成员
     */
    public static boolean isRoomUser(String roomName, String loginId) {
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement("SELECT loginid FROM ofMucRoomUsers WHERE roomname=? AND loginid=?");
            pstmt.setString(1, roomName);
            pstmt.setString(2, loginId);
            rs = pstmt.executeQuery();
            // True when at least one row matches; the finally block still closes resources after
            // this value is computed.
            return rs.next();
        } catch (SQLException e) {
            Log.error("=====Read room user error", e);
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return false;
    }

    public static boolean operation(String operation, String roomName, String adminLoginId){
    	// Only "delete" is acted on; any other operation returns false without touching the room.
    	if ("delete".equals(operation))
    		return remove(roomName, adminLoginId);
    	else
    		return false;
    }
    
    /**
     * Called only from getRoomCount with a non-empty map, so params is not null here. This filter
     * has to match the one in getSQL for counts and pages to describe the same rows.
     */
    private static String getCountSQL(Map<String, String> params, List<String> paramValues) {
    	StringBuilder sb = new StringBuilder();
        sb.append("SELECT COUNT(a.name) FROM ofMucRoom a");

        boolean hasWhere = false;
        String searchRoomNum = params.get("searchRoomNum");
        if (searchRoomNum != null) {
        	searchRoomNum = searchRoomNum.trim();
        	if (!searchRoomNum.isEmpty()) {
        		String roomId = RoomUtil.getRoomId(searchRoomNum);
        		// If RoomUtil gives no room id for the search text, the raw text is compared with
        		// roomID instead.
        		if (roomId.isEmpty())
        			roomId = searchRoomNum;
        		
        		// hasWhere is always false here, so " WHERE" is appended; the AND branch would
        		// matter only if another filter came before this one.
        		if (hasWhere == false) {
                	sb.append(" WHERE");
                	hasWhere = true;
                }else {
                	sb.append(" AND");
                }
        		
        		//相等搜索
        		sb.append(" a.roomID=?");
        		paramValues.add(roomId);
        	}
        	
        }
        
        return sb.toString();
	}

    private static String getSQL(Map<String, String> params, List<String> paramValues) {
    	StringBuilder sb = new StringBuilder();
        sb.append("SELECT a.naturalName,a.name,a.roomID,a.subject,a.description FROM ofMucRoom a");

        if (params != null && !params.isEmpty()) {
            boolean hasWhere = false;
            
            String searchRoomNum = params.get("searchRoomNum");
            if (searchRoomNum != null) {
            	searchRoomNum = searchRoomNum.trim();
            	if (!searchRoomNum.isEmpty()) {
            		String roomId = RoomUtil.getRoomId(searchRoomNum);
            		if (roomId.isEmpty())
            			roomId = searchRoomNum;
            		
            		if (hasWhere == false) {
                    	sb.append(" WHERE");
                    	hasWhere = true;
                    }else {
                    	sb.append(" AND");
                    }

            		//相等搜索
            		sb.append(" a.roomID=?");
            		paramValues.add(roomId);
            	}
            	
            }
            
        }
        
        // Ordering by roomID gives a stable row order, which the startIndex paging in read relies
        // on.
        sb.append(" ORDER BY a.roomID");
        return sb.toString();
    }

    /**
     * Placeholders are 1-based and bound in list order, so values must be added to paramValues in
     * the same order as their "?" marks appear in the SQL.
     */
    private static void setParams(PreparedStatement pstmt, List<String> paramValues) throws SQLException {
    	int i = 0;
    	for (String paramValue : paramValues) {
    		pstmt.setString(++i, paramValue);
        }
    }
    
     /**
     * Reads a room from the specified result set. The result set should have the following fields:
     * <ol>
     *      <li>naturalName
     *      <li>name
     *      <li>roomId
     *      <li>subject
     *      <li>description
     * </ol> 
     *
     * @param rs the result set to read the room from. 
     * @return the room object from the specified result set, or null if naturalName is empty.
     * @throws SQLException if an error occurs.
     */
    private static Room read(ResultSet rs) throws SQLException {
        // Column positions follow getSQL's select list: naturalName becomes the room name, the
        // internal name becomes the id, and roomID is turned into num by RoomUtil.getRoomNum.
        Room room = new Room();
        room.setName(rs.getString(1));
        if (room.getName() == null || room.getName().isEmpty()) {
        	return null;
        }
        room.setId(rs.getString(2));
        room.setNum(RoomUtil.getRoomNum(rs.getString(3)));
        room.setSubject(rs.getString(4));
        room.setDescription(rs.getString(5));
        return room;
    }
    
    private static boolean remove(String roomName, String adminLoginId) {
        if (roomName == null || roomName.isEmpty())
        	return false;
        org.jivesoftware.openfire.muc.MultiUserChatManager mucManager = XMPPServer.getInstance().getMultiUserChatManager();
        // The room is looked up only in the chat service with id 1; a room that is not found there
        // returns false.
        org.jivesoftware.openfire.muc.MultiUserChatService mucService = mucManager.getMultiUserChatService(1l);
        org.jivesoftware.openfire.muc.MUCRoom chatRoom = mucService.getChatRoom(roomName);
        if (chatRoom == null)
        	return false;
        // Destroys the room with no alternate room and an empty reason, then reports success.
        chatRoom.destroyRoom(null, "");
    	return true;
    }
}
