/*
 * Static database helpers for the ofPopInfo table: one query reads a user's entries sent before a
 * given time, and two deletes remove entries by a single id or by a comma-separated id list. Every
 * method borrows a connection from DbConnectionManager and returns it in finally. SQL errors are
 * logged and never thrown to the caller.
 */
package com.zalmevel.messager.popinfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.util.Log;

public class PopinfoHandle {
    /**
     * Returns the rows whose sendtime is strictly below time and whose loginid matches exactly. If
     * reading fails midway, the rows collected so far are returned; an early failure yields an
     * empty list.
     */
    public static List<Popinfo> getPopinfos(String loginid, long time) {
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<Popinfo> popinfos = new ArrayList<Popinfo>();
        String sqlstr = "select * from ofPopInfo where loginid = ? and sendtime < ?";
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sqlstr);
            pstmt.setString(1, loginid);
            pstmt.setLong(2, time);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                Popinfo pi = new Popinfo();
                pi.id = rs.getInt("id");
                pi.infotitle = rs.getString("infotitle");
                pi.infosubject = rs.getString("infosubject");
                pi.infourl = rs.getString("infourl");

                popinfos.add(pi);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.error("Exception in PopinfoHandle", e);
            return popinfos;
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return popinfos;
    }

    /**
     * Deletes at most one row; an id with no matching row is not an error, and nothing is reported
     * back.
     */
    public static void removePopinfo(long id) {
        Connection con = null;
        PreparedStatement pstmt = null;
        String sqlstr = "delete from ofPopInfo where id=?";
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sqlstr);
            pstmt.setLong(1, id);
            pstmt.execute();
        } catch (Exception e) {
            Log.error("Exception in PopinfoHandle", e);
        } finally {
            DbConnectionManager.closeConnection(pstmt, con);
        }
    }

    /**
     * 删除多条记录
     *
     * @param ids 待删除的记录id,多个id以英文,逗号分隔,不含空格
     */
    public static void removePopinfos(String ids) {
        // A null or empty list returns before any connection is taken.
        if (ids == null || ids.isEmpty()) {
            return;
        }

        Connection con = null;
        PreparedStatement pstmt = null;
        // one bound parameter per id
        String[] idArray = ids.split(",");
        // Builds one placeholder per id, so 3,7,9 becomes IN (?,?,?) bound to 3, 7 and 9. Spaces
        // around ids are trimmed, and split drops trailing empty entries, so 3,7, still gives two
        // ids.
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < idArray.length; i++) {
            if (i > 0) {
                placeholders.append(',');
            }
            placeholders.append('?');
        }
        String sqlstr = "DELETE FROM ofPopInfo WHERE id IN (" + placeholders + ")";
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sqlstr);
            for (int i = 0; i < idArray.length; i++) {
                // A non-numeric or empty entry, as in 3,,7, throws before execute, so nothing at
                // all is deleted and the error is only logged.
                pstmt.setLong(i + 1, Long.parseLong(idArray[i].trim()));
            }
            pstmt.execute();
        } catch (Exception e) {
            Log.error("Exception in PopinfoHandle", e);
        } finally {
            DbConnectionManager.closeConnection(pstmt, con);
        }
    }
}
