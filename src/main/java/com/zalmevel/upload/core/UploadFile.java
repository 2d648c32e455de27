/*
 * Maps rows of the ofuploadfiles table, each holding a digest, a size and a relative path, to
 * objects and back. The three-argument constructor first looks up a row with the same digest and
 * size, so that save inserts only when no match was found and otherwise returns the id it already
 * has. read loads one row by id, readNotHandleUploadFiles lists rows that no offline file and no
 * new room file points to, and remove deletes a row by id. Each method opens its own connection
 * and closes it in finally, and any exception is logged rather than thrown.
 */
package com.zalmevel.upload.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.database.DbConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadFile {

    private static final Logger Log = LoggerFactory.getLogger(UploadFile.class);

    /**
     * Null until it is read from an existing row or set from the key generated by save; save and
     * remove both treat null or empty as not yet stored.
     */
    private String id;
    private String fileDigest;
    private String fileSize;
    private String filePath;

    /**
     * The fields are assigned before readId runs because its query binds the digest and size; when
     * no row matches, id stays null and a later save will insert.
     */
    UploadFile(String fileDigest, String fileSize, String filePath) {
        this.fileDigest = fileDigest;
        this.fileSize = fileSize;
        this.filePath = filePath;
        //在数据库中取出这个文件的id赋值给UploadFile
        readId();
    }

    /**
     * Used by the static loaders, which fill the fields through the private setters.
     */
    UploadFile() {
    }

    /**
     * 读未处理过的上传文件.
     * 即既未被离线文件引用、也未被有效的群组共享文件引用的上传文件.
     * @return 未处理过的上传文件列表
     */
    public static List<UploadFile> readNotHandleUploadFiles() {
        List<UploadFile> uploadFiles = new ArrayList<UploadFile>();
        ResultSet rs = null;
        Connection con = null;
        PreparedStatement pstmt = null;

        try {
            con = DbConnectionManager.getConnection();
            // A row qualifies only when its id is in no ofofflinefiles row and in no
            // ofmucroomfiles row with isnew='1'; room-file rows with any other isnew value do not
            // keep it out of the list.
            pstmt = con.prepareStatement("SELECT filedigest,filesize,filepath FROM "
                        + "ofuploadfiles WHERE id NOT IN(SELECT DISTINCT fileid FROM "
                        + "ofofflinefiles) AND id NOT IN(SELECT DISTINCT imagefileid"
                        + " FROM ofmucroomfiles WHERE isnew='1')");
            rs = pstmt.executeQuery();

            while (rs.next()) {
                UploadFile uploadFile = new UploadFile();
                uploadFile.setFileDigest(rs.getString("filedigest"));
                uploadFile.setFileSize(rs.getString("filesize"));
                uploadFile.setFilePath(rs.getString("filepath"));

                uploadFiles.add(uploadFile);
            }

        } catch (Exception e) {
            // The returned list is never null: on failure it holds the rows added before the
            // exception, possibly none.
            Log.error("=====Exception in UploadFile", e);
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }

        return uploadFiles;
    }

    /**
     * 读取文件详细情况.
     * @param id 文件的id
     * @return 文件信息
     */
    public static UploadFile read(String id) {
        // Stays null when no row has this id or the query fails, so callers must check for null.
        UploadFile uploadFile = null;
        ResultSet rs = null;
        Connection con = null;
        PreparedStatement pstmt = null;

        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement("SELECT filedigest,filesize,filepath FROM ofuploadfiles WHERE id=?");
            pstmt.setString(1, id);
            rs = pstmt.executeQuery();

            if (rs.next()) {
                uploadFile = new UploadFile();
                // The id comes from the argument rather than from the result set, since the query
                // does not select it.
                uploadFile.setId(id);
                uploadFile.setFileDigest(rs.getString("filedigest"));
                uploadFile.setFileSize(rs.getString("filesize"));
                uploadFile.setFilePath(rs.getString("filepath"));  //这里不包含文件绝对路径
            }

        } catch (Exception e) {
            Log.error("=====Exception in UploadFile", e);
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }

        return uploadFile;
    }

    /**
     * 上传文件信息入库.
     * @return 上传文件id
     */
    public String save() {
        // 文件已经入库则不再重复入库，构造时会先去查询ofuploadfiles表，如果有这个文件，就不再入库。
        if (getId() == null || getId().isEmpty()) {
            ResultSet rs = null;
            Connection con = null;
            PreparedStatement pstmt = null;

            try {
                con = DbConnectionManager.getConnection();
                // The column-name array asks the driver to return the generated id column, which
                // is read from getGeneratedKeys below.
                pstmt = con.prepareStatement("INSERT INTO ofuploadfiles(filedigest,filesize,"
                        + "filepath) VALUES(?,?,?)", new String[] {"id"});
                pstmt.setString(1, this.getFileDigest());
                pstmt.setString(2, this.getFileSize());
                pstmt.setString(3, this.getFilePath());
                pstmt.execute();
                rs = pstmt.getGeneratedKeys();

                // If no key comes back, or the insert throws, id stays null and save returns null.
                if (rs.next()) {
                    this.setId(rs.getString(1));
                }

            } catch (Exception e) {
                Log.error("=====Exception in UploadFile", e);
            } finally {
                DbConnectionManager.closeConnection(rs, pstmt, con);
            }
        }
        // Returns either the id found at construction, with no SQL run, or the newly generated
        // key.
        return getId();
    }

    private void readId() {
        ResultSet rs = null;
        Connection con = null;
        PreparedStatement pstmt = null;

        try {
            con = DbConnectionManager.getConnection();
            // Matching uses digest and size together and ignores the path, so the same content
            // under another path reuses the existing row; if several rows match, only the first
            // row returned is used.
            pstmt = con.prepareStatement("SELECT id FROM ofuploadfiles WHERE filedigest=? AND filesize=?");
            pstmt.setString(1, this.getFileDigest());
            pstmt.setString(2, this.getFileSize());

            rs = pstmt.executeQuery();

            if (rs.next()) {
                this.setId(rs.getString(1));
            }

        } catch (Exception e) {
            Log.error("=====Exception in UploadFile", e);
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
    }

    /**
     * 删除文件信息.
     */
    public void remove() {
        // An unsaved object, with a null or empty id, runs no SQL at all.
        if (getId() != null && !getId().isEmpty()) {
            Connection con = null;
            PreparedStatement pstmt = null;

            try {
                con = DbConnectionManager.getConnection();
                pstmt = con.prepareStatement("DELETE FROM ofuploadfiles WHERE id=?");
                pstmt.setString(1, getId());
                pstmt.execute();

            } catch (Exception e) {
                Log.error("=====Exception in UploadFile", e);
            } finally {
                // No ResultSet is opened here, so only the statement and connection are closed.
                DbConnectionManager.closeConnection(pstmt, con);
            }
        }
    }

    public String getId() {
        return id;
    }

    /**
     * The setters are private, so only this class's constructor and loaders change an object's
     * state.
     */
    private void setId(String id) {
        this.id = id;
    }

    public String getFileDigest() {
        return fileDigest;
    }

    private void setFileDigest(String fileDigest) {
        this.fileDigest = fileDigest;
    }

    public String getFileSize() {
        return fileSize;
    }

    private void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    private void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
