/*
 * Serves a file for a GET request in one of two ways. A path parameter is handed straight to
 * DownloadUtil. Otherwise the type parameter selects a DownloadType, whose getDownloadFile(id)
 * supplies the file path and name. doDownloadFinish runs only when DownloadUtil reports success
 * for that second kind of download.
 */
package com.zalmevel.messager.offline;

import com.zalmevel.download.DownloadUtil;
import com.zalmevel.upload.base.IDownloadFile;
import com.zalmevel.upload.core.DownloadType;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件下载：按path下载离线文件，或按type与id下载群组共享文件（1）和离线文件（2）
 */
public class OfflineDownload extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger Log = LoggerFactory.getLogger(OfflineDownload.class);

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            String path = request.getParameter("path");
            if (path != null) {
                DownloadUtil.downloadFile(request, response, path);
                return;
            }
            IDownloadFile file = DownloadType.getInstance(request.getParameter("type")).getDownloadFile(request.getParameter("id"));
            // A missing file, or a file without a path, gets a 404 response before any download is
            // attempted.
            if (file == null || file.getFilePath() == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            if (DownloadUtil.downloadFile(request, response, file.getFilePath(), file.getFileName())) {
                file.doDownloadFinish();
            }
        } catch (Exception e) {
            Log.error("=====Exception in OfflineDownload", e);
            // Once the response is committed its status can no longer change, so errors raised
            // after streaming has started are only logged.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }
    }
}
