/*
 * Answers roominfo1 queries synchronously on the calling thread. A get from a room member returns
 * the room's files where isnew is null, wrapped as roomfile, roomid and files, with sizes
 * formatted in KB or MB. Any other type with no roomid deletes by fileid and replies with
 * internal_server_error only if the delete threw. Non-mobile clients are logged as an error but
 * still get a normal reply.
 */
package com.zalmevel.messager.room;

import com.zalmevel.PacketUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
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
import org.xmpp.packet.PacketError;

public class RoomInfoIQHandle1 extends IQHandler {

	private IQHandlerInfo info;
	private String ROOMINFO_XMLNS = "http://zalmevel.com.cn/ecology/roominfo1";

	public RoomInfoIQHandle1() {
		super("RoomInfoIQHandle1");
		info = new IQHandlerInfo("query", ROOMINFO_XMLNS);
	}

	public IQHandlerInfo getInfo() {
		return info;
	}

	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		if (!PacketUtil.isMobileClient(packet)) {
			Log.error("=====RoomInfoIQHandle1 is deprecated, please upgrade client[" + packet.getFrom().getNode() + "]");
		}
		IQ reply = IQ.createResultIQ(packet);
		if (packet.getType() == IQ.Type.get) {
			String roomid = packet.getElement().element("query").elementText("roomid");
			if (!Room.isRoomUser(roomid, packet.getFrom().getNode())) {
				reply.setChildElement(packet.getChildElement().createCopy());
				reply.setError(PacketError.Condition.forbidden);
				return reply;
			}
			List<RoomFile> roomfiles = getRoomFiles(roomid);
			Element iqAccount = reply.getElement();
			// The roomfile element takes the namespace of the incoming query element, so clients
			// see the roominfo1 namespace on it.
			Element roomfilesEle = iqAccount.addElement("roomfile");
			Namespace ns = packet.getElement().element("query").getNamespace();
			roomfilesEle.add(ns);
			Element roomidEle = roomfilesEle.addElement("roomid");
			roomidEle.addText(roomid);
			Element filesEle = roomfilesEle.addElement("files");
			for (RoomFile rf : roomfiles) {
				Element fileEle = filesEle.addElement("file");
				fileEle.addAttribute("loginid", rf.getLoginid());
				fileEle.addAttribute("fileid", rf.getFileid());
				fileEle.addAttribute("filename", rf.getFilename());
				fileEle.addAttribute("filesize", rf.getFileSize());
				fileEle.addAttribute("createtime", rf.getCreatetime());
				fileEle.addAttribute("fileuploadername", rf.getFileuploadername());
			}
		} else {
			String roomid = packet.getElement().element("query").elementText("roomid");
			if (roomid == null || roomid.isEmpty()) {
				String fileid = packet.getElement().element("query").elementText("fileid");
				// deleteRoomFile reports success even when no row matched, so the error is set
				// only when the database call threw.
				if (!deleteRoomFile(fileid, packet.getFrom().getNode())) {
					reply.setError(PacketError.Condition.internal_server_error);
				}
			}
		}
		return reply;
	}

	/**
	 * The delete is limited to rows with isnew null or not '1', in rooms where loginid is a user.
	 * It returns false only on an exception.
	 */
	private boolean deleteRoomFile(String fileid, String loginid) {
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("DELETE FROM ofMucRoomFiles WHERE imagefileid=? AND (isnew IS NULL OR isnew<>'1') AND roomid IN (SELECT roomname FROM ofMucRoomUsers WHERE loginid=?)");
			pstmt.setString(1, fileid);
			pstmt.setString(2, loginid);
			pstmt.execute();
			return true;
		} catch (Exception e) {
			Log.error("Exception in RoomInfoIQHandle1", e);
			return false;
		} finally {
			DbConnectionManager.closeConnection(pstmt, con);
		}
	}

	private List<RoomFile> getRoomFiles(String roomid) {
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<RoomFile> roomFiles = new ArrayList<RoomFile>();
		if (!roomid.isEmpty()) {
			try {
				con = DbConnectionManager.getConnection();
				// Unlike RoomInfoIQHandle, this query inner-joins imagefile and requires isnew to
				// be null. Files without an imagefile row, or with any isnew value, are therefore
				// left out.
				pstmt = con.prepareStatement("SELECT a.imagefileid,b.imagefilename,b.filesize,a.createtime,a.lastname,a.loginid FROM (SELECT c.*,d.lastname FROM ofmucroomfiles c,HrmResource d WHERE c.loginid=LOWER(d.loginid) AND c.isnew is null) a,imagefile b WHERE a.imagefileid=b.imagefileid AND a.roomid=? ORDER BY a.id DESC");
				pstmt.setString(1, roomid);
				rs = pstmt.executeQuery();
				while (rs.next()) {
					RoomFile rf = new RoomFile();
					rf.setFileid(rs.getString(1));
					rf.setFilename(rs.getString(2));
					DecimalFormat fnum = new DecimalFormat("##0.00");
					// getFloat yields 0 for a null size, which gives "0.00KB". For example,
					// 3145728 bytes is 3072 KB, which is over 1024, so the size becomes "3.00MB".
					// 512000 bytes is 500 KB and becomes "500.00KB".
					float kbSize = rs.getFloat(3) / 1024;
					if (kbSize > 1024) {
						rf.setFileSize(fnum.format(kbSize / 1024) + "MB");
					} else {
						rf.setFileSize(fnum.format(kbSize) + "KB");
					}
					rf.setCreatetime(rs.getString(4));
					rf.setFileuploadername(rs.getString(5));
					rf.setLoginid(rs.getString(6));
					roomFiles.add(rf);
				}
			} catch (Exception e) {
				Log.error("Exception in RoomInfoIQHandle1", e);
			} finally {
				DbConnectionManager.closeConnection(rs, pstmt, con);
			}
		}
		return roomFiles;
	}
}
