/*
 * Each accepted connection is served on its own thread. This code closes the socket only when
 * reading the six strings or processing the connection throws; otherwise nothing here closes it.
 */
package stub.openfire;

import com.zalmevel.upload.core.FileUploaderManager;
import com.zalmevel.upload.core.UploadType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in (stubs/openfire) for the file upload port that the OA's own server build provides
 * (stock Openfire 4.2.0 has none). It listens on property xmpp.fileupload.port (default 7778),
 * reads six strings from each connection (login id, upload type code, file digest, file size,
 * to, file name) and hands the streams to the plugin's FileUploader.
 */
public class FileUploadPort implements Runnable {

	private static final Logger Log = LoggerFactory.getLogger(FileUploadPort.class);

	private final ServerSocket serverSocket;

	private FileUploadPort(ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
	}

	public static void start() throws IOException {
		int port = JiveGlobals.getIntProperty("xmpp.fileupload.port", 7778);
		Thread thread = new Thread(new FileUploadPort(new ServerSocket(port)), "FileUploadPort-" + port);
		thread.setDaemon(true);
		thread.start();
		Log.info("File upload port listening on " + port);
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				new Thread(() -> serve(socket), "FileUploadConnection").start();
			} catch (IOException e) {
				Log.error("File upload port accept failed", e);
			}
		}
	}

	private void serve(Socket socket) {
		try {
			DataInputStream is = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream os = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			String loginId = is.readUTF();
			String type = is.readUTF();
			String fileDigest = is.readUTF();
			String fileSize = is.readUTF();
			String to = is.readUTF();
			String fileName = is.readUTF();
			FileUploaderManager.getInstance().getFileUploader(loginId, UploadType.getInstance(type), fileDigest, fileSize)
					.processConnection(is, os, to, fileName);
		} catch (Exception e) {
			Log.error("File upload failed", e);
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}
}
