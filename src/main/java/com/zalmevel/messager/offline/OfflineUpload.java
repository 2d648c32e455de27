/*
 * Receives multipart uploads over GET or POST, stores each uploaded file under a per-sender
 * directory below the offline file root, and answers the HTTP client with the plain text success
 * or fail. For every file part it works out a file path or download link, then queues a
 * SendMsgTask on the shared ConcurrentMessageProcessPool, which later calls sendMsg. sendMsg
 * notifies the sender's own sessions through each connected component, then delivers an
 * offlinefile message to the recipient's PC client session or to the offline store. Form fields
 * are read in request order, so from, to and totalSize only apply to file parts that follow them.
 */
package com.zalmevel.messager.offline;

import com.zalmevel.SessionUtil;
import com.zalmevel.concurrent.ConcurrentMessageProcessPool;
import com.zalmevel.concurrent.IConcurrentMessageTask;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.session.ClientSession;
import org.jivesoftware.openfire.session.ComponentSession;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

/**
 * 类OfflineUpload.java的实现描述：离线模式 上传文件
 */
@SuppressWarnings("unused")
public class OfflineUpload extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger Log = LoggerFactory.getLogger(OfflineUpload.class);
    private static final String SUCCESS = "success";
	private static final String FAIL = "fail";
    /**
     * Separates the Base64 payload from the timestamp in the body that sendMsg routes to
     * components.
     */
    private static final String TIME_FLAG = "|[|(time)|]|";

    public OfflineUpload() {
        super();
    }

    /**
     * Processes incoming <tt>GET</tt> requests.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    /**
     * Processes incoming <tt>POST</tt> requests.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        request.setCharacterEncoding("UTF-8");
        String home = JiveGlobals.getHomeDirectory();
        // Repository for parts the multipart parser does not keep in memory; it is created on
        // first use.
        String uploadTempPath = home + File.separator + "plugins" + File.separator + "emessage" + File.separator + "web"
                + File.separator + "offline" + File.separator + "temp" + File.separator;
        File tempPath = new File(uploadTempPath);
        if (!tempPath.exists()) {
            tempPath.mkdirs();
        }
        response.reset();
        response.setCharacterEncoding("UTF-8");
		PrintWriter pw = response.getWriter();
		try {
            File tempfile = new File(uploadTempPath);
            // Creates a new instance of a new DiskFileItemFactory
            DiskFileItemFactory diskFileItemFactory = new DiskFileItemFactory();
            // Parts up to 102400 bytes stay in memory; larger ones are spooled to the temp
            // directory set as the repository.
            diskFileItemFactory.setSizeThreshold(102400);
            diskFileItemFactory.setRepository(tempfile);
            ServletFileUpload sfu = new ServletFileUpload(diskFileItemFactory);
            List<FileItem> fileItems = sfu.parseRequest(request);
			if (fileItems != null) {
	    		String from = null;
	    		String to = null;
	    		String filepath = null;
                String fileType = "file"; // 文件类型file-普通文件,doc-文档
				String fileTotalLength = "";
                for (FileItem item : fileItems) {
	    			String fieldName = item.getFieldName();
                    if ("from".equals(fieldName)) {
	    				from = URLDecoder.decode(item.getString(), "UTF-8");
                    } else if ("to".equals(item.getFieldName())) {
	    				to = URLDecoder.decode(item.getString(), "UTF-8");
	    			}else if("totalSize".equals(fieldName)){
						fileTotalLength = URLDecoder.decode(item.getString(), "UTF-8");
					}
					// Only file parts have a non-null name, so plain form fields skip the storage
					// branch.
					String fileName = item.getName();
					if (fileName != null) {
                        // server.file.path selects the storage root; when it is unset or blank,
                        // the root falls back to the plugin web directory under the home
                        // directory.
                        String serverpath = JiveGlobals.getProperty("server.file.path");
                        filepath = "plugins/emessage/offline/file/" + from + File.separator + fileName;
						if (serverpath == null || serverpath.trim().equals("")) {
                            serverpath = home + File.separator + "plugins" + File.separator + "emessage"
                                    + File.separator + "web";
						}
                        final String UPLOAD_PATH = serverpath + File.separator + "offline" + File.separator + "file"
                                + File.separator + from + File.separator;
                        String tmpUploadPath = UPLOAD_PATH;
                        // Separators are normalized to the platform's own: on Unix every backslash
                        // becomes a slash, and on Windows every slash becomes a backslash.
                        if (File.separator.contains("/")) {
                            tmpUploadPath = tmpUploadPath.replace("\\", "/");
                        } else {
                            tmpUploadPath = tmpUploadPath.replace("/", "\\");
                        }
                        String baseUploadPath = serverpath + File.separator + "offline" + File.separator + "file";
                        if (File.separator.contains("/")) {
                            baseUploadPath = baseUploadPath.replace("\\", "/");
                        } else {
                            baseUploadPath = baseUploadPath.replace("/", "\\");
                        }
                        File baseDir = new File(baseUploadPath);
                        File uploadPath = new File(tmpUploadPath);
                        // The sender value becomes a directory name, so a from such as ../x that
                        // resolves outside offline/file is rejected, and the whole request answers
                        // fail.
                        if (!isInside(baseDir, uploadPath)) {
                            throw new IOException("Invalid upload path: " + from);
                        }
                        if (!uploadPath.exists()) {
                            uploadPath.mkdirs();
                        }

                        // Only the last path segment of the client-supplied name is kept, and the
                        // canonical check below rejects any name that still resolves outside the
                        // sender directory.
                        fileName = FilenameUtils.getName(fileName);
                        File savedFile = new File(tmpUploadPath, fileName);
                        if (!isInside(uploadPath, savedFile)) {
                            throw new IOException("Invalid file name: " + fileName);
                        }
						item.write(savedFile);
                        // A from containing a slash marks a folder upload. With from alice/docs
                        // the message is sent as alice, the type becomes doc and fileName becomes
                        // docs, while the file itself has already been written under
                        // offline/file/alice/docs.
                        int index = from.indexOf("/");
                        if (index > -1) {
                            // 文件夹
                            String[] pathParts = from.split("/");
                            from = from.substring(0, index);
                            fileType = "doc";
                            fileName = pathParts[1];
                            String homeUnixPath = home.replace("\\", "/");
                            // The raw property is read again because serverpath has already been
                            // defaulted; with no property set, the path is an absolute
                            // slash-separated path under the home directory.
                            if (JiveGlobals.getProperty("server.file.path") == null || JiveGlobals.getProperty("server.file.path").trim().equals("")) {
                                filepath = homeUnixPath + "/" + "plugins/emessage/web/offline/file/" + from + "/" + fileName;
                            } else {
                                filepath = serverpath + File.separator + "offline" + File.separator + "file"
                                        + File.separator + from + File.separator + fileName;
                            }
						}else {
                            // Ordinary files get a download link whose path parameter is the
                            // URL-encoded absolute location of the saved file.
                            if (!(serverpath == null || serverpath.trim().equals("")))
                                filepath = "plugins/emessage/offline/download?path="
                                        + URLEncoder.encode(tmpUploadPath + fileName, "UTF-8");
						}
						// A message is queued only when sender, recipient and path are all known,
						// so a file part that arrives before the to field is stored but not
						// announced.
						if(from != null && to != null && filepath != null && savedFile != null){
							// Without a totalSize field the saved file's length is used, so a
							// 2048-byte upload reports 2048.
							if("".equals(fileTotalLength)){
								fileTotalLength = savedFile.length()+"";
							}
                            // Collapses every pair of backslashes into a single backslash.
                            filepath = filepath.replace("\\\\", "\\");
                            ConcurrentMessageProcessPool.getInstance().submitTask(
                                    new SendMsgTask(from, to, filepath, fileType, fileTotalLength, fileName));
						}
					}
				}
			}
			// Success is reported once every part has been handled, even when no file part was
			// present; any exception, including a rejected path, reports fail instead.
			pw.print(SUCCESS);
		} catch (Exception e) {
            Log.error("=====Exception in OfflineUpload", e);
			pw.print(FAIL);
		} finally{
			pw.flush();
			pw.close();
		}
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The appended
     * separator keeps a sibling such as /data/file2 from passing as inside /data/file, and the
     * base directory itself never counts as inside.
     */
    private static boolean isInside(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return targetPath.startsWith(basePath);
    }

    /**
     * 发送离线传文件通知
     *
     * @param from 发送者
     * @param to 接收者
     * @param filepath 文件存储路径
     * @param fileTotalLength 附件总大小
     * @return void 返回类型
     */
    private void sendMsg(String from, String to, String filepath, String fileType, String fileTotalLength, String fileName)
            throws UnsupportedEncodingException {
        Collection<ComponentSession> componentSessions = XMPPServer.getInstance().getSessionManager()
                .getComponentSessions();
        // The sender notification is built only when at least one component session is connected;
        // otherwise only the recipient message below is sent.
        if (componentSessions != null && !componentSessions.isEmpty()) {
            Collection<ClientSession> sessions = XMPPServer.getInstance().getSessionManager().getSessions(from);
            if (sessions != null) {
                for (ClientSession session : sessions) {
                    // Each of the sender's sessions gets one message object whose to address is
                    // overwritten for every component, routing a copy to the recipient's name at
                    // that component's domain.
                    Message sessionMsg = new Message();
                    String offlineXml = "<offlinefile filename=\"";
                    offlineXml += StringUtils.escapeForXML(fileName);
                    offlineXml += "\"></offlinefile>";
                    String basestr = Base64.getEncoder().encodeToString(offlineXml.getBytes("UTF-8"));
                    // The body is the Base64 of the offlinefile element with the XML-escaped file
                    // name, then TIME_FLAG, then the local time as yyyy-MM-dd HH:mm:ss.
                    sessionMsg.setBody(basestr + TIME_FLAG
                            + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    sessionMsg.setFrom(session.getAddress());
                    JID forwardto = null;
                    for (ComponentSession componentSession : componentSessions) {
                        forwardto = new JID(to + "@" + componentSession.getAddress().getDomain());
                        sessionMsg.setTo(forwardto);
                        XMPPServer.getInstance().getRoutingTable().routePacket(forwardto, sessionMsg, false);
					}
				}
			}
		}
		Message msg = new Message();
        // The recipient message always comes from the sender's bare JID on the configured
        // xmpp.domain, whichever session uploaded the file.
        msg.setFrom(new JID(from, JiveGlobals.getProperty("xmpp.domain"), null));
        // The body has the form offlinefile:size|name|path|type, e.g.
        // offlinefile:2048|a.txt|<link>|file.
        msg.setBody("offlinefile:" + fileTotalLength + "|" + fileName + "|"
                + filepath + "|" + fileType);
		Collection<ClientSession> sessions = XMPPServer.getInstance().getSessionManager().getSessions(to);
        boolean isSent = false;
        if (sessions != null) {
			for (ClientSession session : sessions) {
                // Only the first PC client session of the recipient receives it; other kinds of
                // session are not addressed.
                if (SessionUtil.isPCClient(session)) {
                    msg.setTo(session.getAddress());
                    XMPPServer.getInstance().getRoutingTable().routePacket(msg.getTo(), msg, false);
                    isSent = true;
					break;
				}
			}
		}
        // With no PC session online, the message is addressed to the recipient's bare JID and kept
        // in the offline message store.
        if (!isSent) {
            msg.setTo(new JID(to, JiveGlobals.getProperty("xmpp.domain"), null));
            XMPPServer.getInstance().getOfflineMessageStore().addMessage(msg);
        }
    }

    /**
     * This is an inner class rather than a static one because it calls the instance method
     * sendMsg; an UnsupportedEncodingException is printed and not rethrown.
     */
    private class SendMsgTask implements IConcurrentMessageTask {
        private String from;
        private String to;
        private String filepath;
        private String fileType;
        private String fileTotalLength;
        private String fileName;

        SendMsgTask(String from, String to, String filepath, String fileType, String fileTotalLength, String fileName) {
            this.from = from;
            this.to = to;
            this.filepath = filepath;
            this.fileType = fileType;
            this.fileTotalLength = fileTotalLength;
            this.fileName = fileName;
        }

        public void run() {
            try {
                sendMsg(from, to, filepath, fileType, fileTotalLength, fileName);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
}
