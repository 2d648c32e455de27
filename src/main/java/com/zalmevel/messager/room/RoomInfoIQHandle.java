/*
 * Answers room-file queries in the roominfo namespace away from the IQ thread. handleIQ passes
 * each packet to a pool task, and the task builds the reply with createResultIQ and sends it to
 * the sender's session itself. A get from a room member lists the room's files, either all at once
 * or as one page with a total count. Any other type deletes one file, either through RoomShareFile
 * or by a SQL delete limited to rooms the sender belongs to. The database helpers log and swallow
 * their exceptions, so they return an empty list or zero instead of failing.
 */
package com.zalmevel.messager.room;

import com.zalmevel.concurrent.ConcurrentMessageProcessPool;
import com.zalmevel.concurrent.IConcurrentMessageTask;
import com.zalmevel.upload.core.RoomShareFile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.session.ClientSession;
import org.jivesoftware.util.Log;
import org.xmpp.packet.IQ;
import org.xmpp.packet.PacketError;

public class RoomInfoIQHandle extends IQHandler {

	private IQHandlerInfo info;
	private String ROOMINFO_XMLNS = "http://zalmevel.com.cn/ecology/roominfo";

	public RoomInfoIQHandle() {
		super("RoomInfoIQHandle");
		info = new IQHandlerInfo("query", ROOMINFO_XMLNS);
	}

	public IQHandlerInfo getInfo() {
		return info;
	}

	/**
	 * Always returns null because the reply is delivered later by RoomInfoIQHandleTask, not by the
	 * caller.
	 */
	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		ConcurrentMessageProcessPool.getInstance().submitTask(new RoomInfoIQHandleTask(packet));
		return null;
	}

	private class RoomInfoIQHandleTask implements IConcurrentMessageTask {

		private IQ packet;

		RoomInfoIQHandleTask(IQ packet) {
			this.packet = packet;
		}

		public void run() {
			IQ reply = createResultIQ(packet);
			if (reply != null) {
				// The session is looked up by the sender's full JID when the task runs, so a reply
				// to a session that has closed in the meantime is dropped.
				ClientSession session = sessionManager.getSession(packet.getFrom());
				if (session != null && !session.isClosed()) {
					session.process(reply);
				}
			}
			packet = null;
		}
	}

	/**
	 * An empty or null fileId does nothing. Rows where isnew is '1' are never touched here, and if
	 * no row matches, the delete silently removes nothing.
	 */
	private void deleteRoomFile(String fileId, String loginId) {
		if (null == fileId || fileId.isEmpty()) {
			return;
		}
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("DELETE FROM ofMucRoomFiles WHERE imagefileid=? AND (isnew IS NULL OR isnew<>'1') AND roomid IN (SELECT roomname FROM ofMucRoomUsers WHERE loginid=?)");
			pstmt.setString(1, fileId);
			pstmt.setString(2, loginId);
			pstmt.execute();
		} catch (Exception e) {
			Log.error("=====Exception in RoomInfoIQHandle", e);
		} finally {
			DbConnectionManager.closeConnection(pstmt, con);
		}
	}

	/**
	 * Returns every file of the room, newest first by id, or an empty list on blank input or any
	 * error.
	 */
	private List<RoomFile> getRoomFiles(String roomId) {
		List<RoomFile> roomFiles = new ArrayList<RoomFile>();
		if (null == roomId || roomId.isEmpty()) {
			return roomFiles;
		}
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			// The inner join with HrmResource keeps only files whose loginid equals a lowercased
			// HrmResource loginid. The left joins keep files that have no imagefile or
			// ofuploadfiles row, leaving those columns null.
			pstmt = con.prepareStatement("SELECT a.imagefileid,b.imagefilename,b.filesize,a.createtime,a.lastname,a.loginid,a.isnew,a.filename,c.filesize,a.id FROM (SELECT c.*,d.lastname FROM ofmucroomfiles c,HrmResource d WHERE c.loginid=LOWER(d.loginid)) a LEFT JOIN imagefile b ON a.imagefileid=b.imagefileid LEFT JOIN ofuploadfiles c ON a.imagefileid=c.id WHERE a.roomid=? ORDER BY a.id DESC");
			pstmt.setString(1, roomId);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				roomFiles.add(readRoomFile(rs));
			}
		} catch (Exception e) {
			Log.error("=====Exception in RoomInfoIQHandle", e);
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return roomFiles;
	}

	/**
	 * Uses the same joins and filters as the listing queries, so the total agrees with the rows
	 * that paging can reach. It returns 0 on blank input or error.
	 */
	private long getRoomFileCount(String roomId) {
		
		long count = 0;
		
		if (null == roomId || roomId.isEmpty()) {
			return count;
		}
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("SELECT COUNT(a.id) FROM (SELECT c.*,d.lastname FROM ofmucroomfiles c,HrmResource d WHERE c.loginid=LOWER(d.loginid)) a LEFT JOIN imagefile b ON a.imagefileid=b.imagefileid LEFT JOIN ofuploadfiles c ON a.imagefileid=c.id WHERE a.roomid=?");
			pstmt.setString(1, roomId);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				count = rs.getLong(1);
			}
		}
		catch (Exception e) {
			Log.error("=====Exception in RoomInfoIQHandle", e);
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return count;
	}
	
	/**
	 * An offset of 0 uses a plain statement with only a fetch size. Any other offset uses a
	 * scrollable statement that is row-limited and then scrolled forward to startIndex. Only
	 * SQLException is caught here, so other exceptions reach the pool task.
	 */
	private List<RoomFile> getRoomFiles(String roomId, int startIndex, int numResults) {
		
		List<RoomFile> roomFiles = new ArrayList<RoomFile>(numResults);
		if (null == roomId || roomId.isEmpty()) {
			return roomFiles;
		}
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			if (startIndex == 0) {
				pstmt = con.prepareStatement(
						"SELECT a.imagefileid,b.imagefilename,b.filesize,a.createtime,a.lastname,a.loginid,a.isnew,a.filename,c.filesize,a.id FROM (SELECT c.*,d.lastname FROM ofmucroomfiles c,HrmResource d WHERE c.loginid=LOWER(d.loginid)) a LEFT JOIN imagefile b ON a.imagefileid=b.imagefileid LEFT JOIN ofuploadfiles c ON a.imagefileid=c.id WHERE a.roomid=? ORDER BY a.id DESC");
				pstmt.setString(1, roomId);
				DbConnectionManager.setFetchSize(pstmt, numResults);
				rs = pstmt.executeQuery();
			}
			else {
				pstmt = DbConnectionManager
						.createScrollablePreparedStatement(con,
								"SELECT a.imagefileid,b.imagefilename,b.filesize,a.createtime,a.lastname,a.loginid,a.isnew,a.filename,c.filesize,a.id FROM (SELECT c.*,d.lastname FROM ofmucroomfiles c,HrmResource d WHERE c.loginid=LOWER(d.loginid)) a LEFT JOIN imagefile b ON a.imagefileid=b.imagefileid LEFT JOIN ofuploadfiles c ON a.imagefileid=c.id WHERE a.roomid=? ORDER BY a.id DESC");
				pstmt.setString(1, roomId);
				DbConnectionManager.limitRowsAndFetchSize(pstmt, startIndex, numResults);
				rs = pstmt.executeQuery();
				DbConnectionManager.scrollResultSet(rs, startIndex);
			}
			
			int count = 0;
			// The counter stops reading after numResults rows, whatever the result set still
			// holds.
			while (rs.next() && count < numResults) {
				roomFiles.add(readRoomFile(rs));
				count++;
			}
		}
		catch (SQLException e) {
			Log.error("=====Exception in RoomInfoIQHandle", e);
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return roomFiles;
	}

	/**
	 * setIsNew must run before isNewType is asked. When isNewType reports true, the name and size
	 * come from columns 8 (ofmucroomfiles) and 9 (ofuploadfiles); otherwise they come from
	 * imagefile columns 2 and 3.
	 */
	private RoomFile readRoomFile(ResultSet rs) throws SQLException {
		RoomFile rf = new RoomFile();

		rf.setIsNew(rs.getString(7));
		rf.setFileid(rs.getString(1));
		if (rf.isNewType()) {
			rf.setFilename(rs.getString(8));
			rf.setFileSize(rs.getString(9));
		} else {
			rf.setFilename(rs.getString(2));
			rf.setFileSize(rs.getString(3));
		}
		rf.setCreatetime(rs.getString(4));
		rf.setFileuploadername(rs.getString(5));
		rf.setLoginid(rs.getString(6));
		rf.setId(rs.getString(10));
		return rf;
	}

	private IQ createResultIQ(IQ packet) {
		IQ reply = IQ.createResultIQ(packet);
		if (packet.getType() == IQ.Type.get) {
			// Non-members get a forbidden error that carries a copy of their query, and no files.
			if (!Room.isRoomUser(packet.getElement().element("query").elementText("roomid"), packet.getFrom().getNode())) {
				reply.setChildElement(packet.getChildElement().createCopy());
				reply.setError(PacketError.Condition.forbidden);
				return reply;
			}
			String start = packet.getElement().element("query").elementText("start");
			String count = packet.getElement().element("query").elementText("perPage");
			List<RoomFile> roomFiles = null;
			Element ele = reply.getElement();
			// If start or perPage is missing, the whole list is returned and no fileSumCount
			// element is added.
			if (null == start || null == count) {
				roomFiles = getRoomFiles(packet.getElement().element("query").elementText("roomid"));
			} else {

				String roomId = packet.getElement().element("query").elementText("roomid");
				long fileSumCount = getRoomFileCount(roomId);
				Element fileSumCountEle = ele.addElement("fileSumCount");
				fileSumCountEle.addAttribute("value", "" + fileSumCount);
				// For example, a total of 25 with start 20 and perPage 10 trims numResults to 5
				// and reads rows 20 to 24. A start of 25 or more returns only the total.
				if (fileSumCount > 0) { //总数为0退出
					int startIndex = Integer.parseInt(start);
					int numResults = Integer.parseInt(count);
					if (startIndex < fileSumCount) { //起始第一个在范围内继续
						
						if (startIndex + numResults > fileSumCount) { //结尾不够条数
							numResults = (int) (fileSumCount - startIndex);
						}
						roomFiles = getRoomFiles(roomId, startIndex, numResults);
					}
				}
			}
			// roomFiles stays null when the total is 0 or the start is out of range, so the reply
			// then holds only fileSumCount.
			if (null != roomFiles) {
				for (RoomFile rf : roomFiles) {
					Element fileEle = ele.addElement("file");
					fileEle.addAttribute("id", rf.getId());
					fileEle.addAttribute("isnew", rf.getIsNew());
					fileEle.addAttribute("loginid", rf.getLoginid());
					fileEle.addAttribute("fileid", rf.getFileid());
					fileEle.addAttribute("filename", rf.getFilename());
					fileEle.addAttribute("filesize", rf.getFileSize());
					fileEle.addAttribute("createtime", rf.getCreatetime());
					fileEle.addAttribute("fileuploadername", rf.getFileuploadername());
				}
			}
		} else {
			// Deletion runs only when roomid is absent or empty. A non-empty id goes to
			// RoomShareFile.remove, and otherwise fileid goes to the SQL delete. Either way the
			// reply is an empty result whatever the outcome.
			String roomid = packet.getElement().element("query").elementText("roomid");
			if (roomid == null || "".equals(roomid)) {
				String id = packet.getElement().element("query").elementText("id");
				if (null != id && !id.isEmpty()) {
					RoomShareFile.remove(id, packet.getFrom().getNode());
				}
				else {
					deleteRoomFile(packet.getElement().element("query").elementText("fileid"), packet.getFrom().getNode());
				}
			}
		}
		return reply;
	}

}
