/*
 * Builds filesystem paths for uploads under a root directory taken from the server.file.path
 * property, or from a default under the server home's plugins folder when that property is null or
 * empty. Temporary uploads go under root/upload/temp/ named loginId_digest_size, and finished
 * files go under root/upload/file/ named digest_size, so the same content sent by different users
 * ends up with one final name. The property is read again on every call, while the default is
 * computed once when the class loads.
 */
package com.zalmevel.upload.core;

import java.io.File;

import org.jivesoftware.util.JiveGlobals;

public class UploadFilePathUtil {

    /**
     * Set once in the static initializer; it always ends with a separator.
     */
    private static final String DEFAULT_SERVER_FILE_PATH;
    private static final String SPLIT_STRING = "_";


    static {
        DEFAULT_SERVER_FILE_PATH = createDefaultServerFilePath();
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private UploadFilePathUtil() {
    }

    /**
     * With root "/data/" on Unix, loginId "u1", digest "abc" and size "42", this gives
     * "/data/upload/temp/u1_abc_42"; passing true also creates the temp directory if it is
     * missing.
     */
    public static String getTempUploadFilePath(String loginId, String fileDigest, String fileSize) {
        return getServerFilePath(getServerTempFileDir(true), getServerTempFileName(loginId, fileDigest, fileSize));
    }

    public static String getUploadFilePath(String fileDigest, String fileSize) {
        return getServerFilePath(getServerFileDir(true), getServerFileName(fileDigest, fileSize));
    }

    public static String getServerTempFileName(String loginId, String fileDigest, String fileSize) {
        StringBuilder sb = new StringBuilder();
        sb.append(loginId).append(SPLIT_STRING);
        sb.append(fileDigest).append(SPLIT_STRING);
        sb.append(fileSize);

        return sb.toString();
    }

    public static String getServerFileName(String fileDigest, String fileSize) {
        StringBuilder sb = new StringBuilder();
        sb.append(fileDigest).append(SPLIT_STRING);
        sb.append(fileSize);

        return sb.toString();
    }

    /**
     * Plain concatenation, so dir must already end with a separator, which both directory methods
     * guarantee.
     */
    public static String getServerFilePath(String dir, String fileName) {
        return dir + fileName;
    }

    public static String getServerTempFileDir(boolean mkdir) {
        String serverFilePath = JiveGlobals.getProperty("server.file.path");
        if (serverFilePath == null || serverFilePath.isEmpty()) {
            serverFilePath = DEFAULT_SERVER_FILE_PATH;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(serverFilePath);
        // Adds the separator only when it is missing, so "/data" and "/data/" both give
        // "/data/upload/temp/".
        if (!serverFilePath.endsWith(File.separator)) {
            sb.append(File.separator);
        }
        //temp文件夹为上传文件的缓存文件夹
        sb.append("upload").append(File.separator).append("temp").append(File.separator);
        //上传文件缓存文件夹的地址
        String dirPath = sb.toString();
        // With mkdir false nothing touches the disk and only the string is built.
        if (mkdir) {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        return dirPath;
    }

    /**
     * Same steps as getServerTempFileDir but ends in "file" instead of "temp"; with root "/data"
     * it gives "/data/upload/file/".
     */
    public static String getServerFileDir(boolean mkdir) {
        String serverFilePath = JiveGlobals.getProperty("server.file.path");
        if (serverFilePath == null || serverFilePath.isEmpty()) {
            serverFilePath = DEFAULT_SERVER_FILE_PATH;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(serverFilePath);
        if (!serverFilePath.endsWith(File.separator)) {
            sb.append(File.separator);
        }
        //file文件夹用于存放上传成功的文件
        sb.append("upload").append(File.separator).append("file").append(File.separator);
        //获取记录文件夹的地址
        String dirPath = sb.toString();
        if (mkdir) {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        return dirPath;
    }

    /**
     * Each segment is followed by File.separator, so the result ends with a separator, as the
     * directory methods expect.
     */
    private static String createDefaultServerFilePath() {
        StringBuilder sb = new StringBuilder();
        sb.append(JiveGlobals.getHomeDirectory()).append(File.separator);
        sb.append("plugins").append(File.separator);
        sb.append("emessage").append(File.separator);
        sb.append("web").append(File.separator);
        return sb.toString();
    }
}
