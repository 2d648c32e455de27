/*
 * Receives one file over socket streams into a temp file, resuming from the temp file's current
 * length. It then checks the length and MD5, moves the file to its final path and runs the upload
 * type's finish step. Only one connection writes at a time: a compare-and-set flag picks the
 * writer, and later connections wait in a queue and get progress replies. When the writer closes,
 * the next queued connection is run. After a successful store, queued connections see isExists and
 * just get FINISH with the file id; the manager creates instances and drops them once stored.
 */
package com.zalmevel.upload.core;

import com.zalmevel.upload.base.IDownloadFile;
import com.zalmevel.upload.base.IUploadType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.codec.digest.DigestUtils;
import org.jivesoftware.util.JiveGlobals;

public class FileUploader {
	/**
	 * Each socket read fills at most 10240 bytes, which are written to the temp file and flushed
	 * at once.
	 */
	private static final int BUFFER_SIZE = 1024 * 10;
	
	/**
	 * 当文件上传到这一大小时，回调一次用户方法并反馈上传进度给当前用户
	 */
	public static final int DEFAULT_CALLBACK_BUFFER_SIZE = 1024 * 1024;
	
	/**
	 * Read once at class load from the server property. With the default, a CONTINUE reply goes
	 * out after each 1048576 bytes received, counted from zero on each connection.
	 */
	public static final int CALLBACK_BUFFER_SIZE = JiveGlobals.getIntProperty("server.fileupload.buffersize", DEFAULT_CALLBACK_BUFFER_SIZE);
	
	private String loginId;
	private IUploadType uploadType;
	/**
	 * True when the final file is on disk. It is set after a successful upload, so connections
	 * still queued get FINISH straight away instead of resending data.
	 */
	private boolean isExists;
	private File file;
	/**
	 * Null for uploaders built for an already stored file; only the upload branch uses it.
	 */
	private File tempFile;
	private UploadFile uploadFile;
	
	/**
	 * Lets just one connection at a time write into the temp file. It is taken by compare-and-set
	 * and released in doFinishProcessUploadFile.
	 */
	private AtomicBoolean isProcessingUploadFile = new AtomicBoolean(false);
	/**
	 * Connections that arrived while another was writing. They are handled first in, first out,
	 * and get progress updates while they wait.
	 */
	private List<FileUploadConnection> pendingConnections = new CopyOnWriteArrayList<FileUploadConnection>();
	
	FileUploader(String loginId, IUploadType uploadType, String fileDigest, String fileSize, boolean isExists, File file, File tempFile) {
		this.file = file;
		this.tempFile = tempFile;
		this.loginId = loginId;
		this.uploadType = uploadType;
		this.isExists = isExists;
		this.uploadFile = new UploadFile(fileDigest, fileSize, UploadFilePathUtil.getServerFileName(fileDigest, fileSize));
	}
	
	/**
	 * 负责文件上传处理
	 * @param is java Socket InputStream
	 * @param os java Socket OutputStream
	 * @param to 接收方
	 * @param fileName 文件名Name
	 * @throws IOException
	 * @throws NoSuchAlgorithmException MD5逻辑
	 */
	public void processConnection(final DataInputStream is, final DataOutputStream os, final String to, final String fileName) throws Exception {
			// A stored file needs no data: the upload is recorded, the type's finish step runs and
			// FINISH goes out with the new id. The finally block still closes the streams and
			// frees the slot.
			if(isExists()) { 
				try {
					getUploadFile().save();
					IDownloadFile downFile = getUploadType().doFinish(this, to, fileName);
					writeFinish(os, downFile.getFileId());
				} finally {
					doFinishProcessUploadFile(is, os);
				}
			} else if(canStartProcessUploadFile()) {
				boolean isFinish = false;
				try {
					// Any failure while receiving still closes this connection and frees the slot
					// before the exception leaves, so a queued connection can carry on appending.
					isFinish = doUploadFile(is, os);
				} catch(Exception ex) {
					doFinishProcessUploadFile(is, os);
					throw ex;
				}
				
				if(isFinish) {
					// A wrong length or MD5 deletes the temp file, so the next attempt starts from
					// zero bytes.
					if(!checkTempFileValid()) {
						tempFile.delete();
						doFinishProcessUploadFile(is, os);
						throw new IOException("=====Check temp file fail:" + tempFile.getPath());
					}
					// The rename's return value is not read; the existence check below decides
					// success.
					tempFile.renameTo(file);
					if(!file.exists()) {
						doFinishProcessUploadFile(is, os);
						throw new IOException("=====Create file fail:" + file.getPath());
					}
					try {
						getUploadFile().save();
						IDownloadFile downFile = getUploadType().doFinish(this, to, fileName);
						// Once stored, the manager drops this uploader. Later requests for the
						// same digest and size then find the final file and get a fresh uploader
						// marked as existing.
						FileUploaderManager.getInstance().removeFileUploader(loginId, uploadType, getUploadFile().getFileDigest(), getUploadFile().getFileSize());
						setExists(true);
						writeFinish(os, downFile.getFileId());
					} catch(Exception ex) {
						doFinishProcessUploadFile(is, os);
						throw ex;
					}
				}
				
				// Reached on success, and also when the stream ended before the declared size. In
				// that case the temp file stays for the next connection to append to.
				doFinishProcessUploadFile(is, os);
			} else {
				// Another connection holds the slot, so this one waits in the queue.
				addNewConnection(new FileUploadConnection(is, os, to, fileName));
			}
	}
	
	public long getTempFileSize() {
		return tempFile.length();
	}	
	
	private boolean canStartProcessUploadFile() {
		return isProcessingUploadFile.compareAndSet(false, true);
	}
	
	/**
	 * Order matters: streams close and the flag clears before the queue is drained, so the next
	 * connection's compare-and-set can succeed. That connection then runs on this same thread.
	 */
	private void doFinishProcessUploadFile(DataInputStream is, DataOutputStream os) throws Exception {
		closeStream(is, os);
		isProcessingUploadFile.set(false);
		processNextConnection();
	}
	
	private void closeStream(DataInputStream is, DataOutputStream os) {
		try {
			os.flush();
			os.close();
		} catch (IOException ignored) {
		} finally {
			try {
				is.close();
			} catch (IOException ignored) {		}
		}
	}
	
	/**
	 * Returns true once the bytes on disk reach the declared size, and false if the client closes
	 * the stream first. Example: declared 3145728 with a 1048576-byte temp file. START reports
	 * 1048576, CONTINUE reports 2097152 after another 1048576 bytes, and the loop stops at 3145728
	 * with no CONTINUE for that last chunk.
	 */
	private boolean doUploadFile(DataInputStream is, DataOutputStream os) throws IOException {
		boolean isFinish = false;
		int read = 0;
		long callbackRead = 0;
		long fileWritedSize = 0; 
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		// Throws NumberFormatException if the declared size is not a decimal number.
		long totalFileSize = Long.parseLong(getUploadFile().getFileSize());
		byte[] buf = new byte[BUFFER_SIZE];

		try {
			bis = new BufferedInputStream(is);
			if (tempFile.exists()) {
				fileWritedSize = tempFile.length();
				// Appending to an existing temp file lets an interrupted upload resume at its
				// current length.
				bos = new BufferedOutputStream(new FileOutputStream(tempFile, true));
			} else {
				bos = new BufferedOutputStream(new FileOutputStream(tempFile, false));
			}

			// Tells the client which offset to send from: the temp file's current length.
			writeStartSendData(os);
			while ((read = bis.read(buf)) != -1) {
				bos.write(buf, 0, read);
				// Flushing each chunk keeps tempFile.length(), which progress replies report,
				// equal to the bytes received.
				bos.flush();
				fileWritedSize += read;
				callbackRead += read;
				
				// If one read carries more than the declared size, the extra bytes are written
				// too, and the length check afterwards rejects the file.
				if (fileWritedSize >= totalFileSize) {
					isFinish = true;
					break;
				} else if (callbackRead >= CALLBACK_BUFFER_SIZE) {
					writeContinueSendData(os);
					callbackRead = 0; //Reset even continue to read data
					updateProgresss();
				}
			}
			
			return isFinish;
		} finally {
			if (bos != null) {
				try { bos.flush(); bos.close();  } catch (Exception ignored) {}
			}
		}
	}
	
	
	/**
	 * Both the exact length and the lower-case MD5 hex must match. The comparison is
	 * case-sensitive, so an upper-case stored digest never matches.
	 */
	private boolean checkTempFileValid() throws NoSuchAlgorithmException, IOException {
		if(tempFile.length() == Long.parseLong(getUploadFile().getFileSize())) {
			BufferedInputStream bis = null;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(tempFile);
				bis = new BufferedInputStream(fis);
				String md5 = DigestUtils.md5Hex(bis).toLowerCase();
				return getUploadFile().getFileDigest().equals(md5);
			} finally {
				if(bis != null) {
					try {  bis.close(); fis.close();} catch (Exception ignored) {}
				}
			}
			
		}
		
		return false;
	}
	
	/**
	 * The check after the add covers a writer that finished between the caller's compare-and-set
	 * and this add. Without it, the connection would wait with nothing to start it.
	 */
	private void addNewConnection(FileUploadConnection connection) throws Exception {
		pendingConnections.add(connection);
		if(!isProcessingUploadFile()) {
			processNextConnection();
		}
	}
	
	/**
	 * Checks once without the lock, then again under it. The taken connection goes through
	 * processConnection, which queues it again if another thread won the slot meanwhile.
	 */
	private void processNextConnection() throws Exception {
		if(pendingConnections.isEmpty() || isProcessingUploadFile()) {
			return;
		}
		
		synchronized(pendingConnections) {
			if(!pendingConnections.isEmpty() && !isProcessingUploadFile()) {
				FileUploadConnection connection = pendingConnections.remove(0);
				processConnection(connection.getIs(), connection.getOs(), connection.getTo(), connection.getFileName());
			}
		}
	}
	
	private boolean isProcessingUploadFile() {
		return isProcessingUploadFile.get();
	}
	
	/**
	 * Each waiting connection gets an UPDATE_PROGRESS reply, and a failed write drops that
	 * connection. The list's iterator walks a snapshot, so removing inside the loop is allowed.
	 */
	private void updateProgresss() {
		if(pendingConnections.isEmpty()) {
			return;
		}
		
		Iterator<FileUploadConnection> iterator = pendingConnections.iterator();
		while(iterator.hasNext()) {
			FileUploadConnection connection = iterator.next();
			try {
				writeUpdateProgress(connection.getOs());
			} catch (IOException ignored) {
				//Might is disconnect by client
				pendingConnections.remove(connection);
			}
		}
	}
	
	/**
	 * FINISH carries the stored file's id, not the temp file size.
	 */
	private void writeFinish(DataOutputStream os, String fileId) throws IOException {
		os.writeUTF(ResponseType.FINISH.getResponseXML(fileId));
		os.flush();
	}
	
	private void writeUpdateProgress(DataOutputStream os) throws IOException {
		os.writeUTF(ResponseType.UPDATE_PROGRESS.getResponseString(this));
		os.flush();
	}
	
	private void writeStartSendData(DataOutputStream os) throws IOException {
		os.writeUTF(ResponseType.START_SEND_DATA.getResponseString(this));
		os.flush();
	}
	
	private void writeContinueSendData(DataOutputStream os) throws IOException {
		os.writeUTF(ResponseType.CONTINUE_SEND_DATA.getResponseString(this));
		os.flush();
	}
	
	public String getLoginId() {
		return loginId;
	}
	
	public IUploadType getUploadType() {
		return uploadType;
	}
	
	public boolean isExists() {
		return isExists;
	}
	
	private void setExists(boolean isExists) {
		this.isExists = isExists;
	}
	
	public UploadFile getUploadFile() {
		return uploadFile;
	}
	
	/**
	 * Holds the streams and arguments of a queued connection until the slot frees.
	 */
	private class FileUploadConnection {
		private DataInputStream is;
		private DataOutputStream os;
		private String  to;
		private String  fileName;
		
		FileUploadConnection(DataInputStream is, DataOutputStream os, String to, String fileName) {
			this.is = is;
			this.os = os;
			this.to = to;
			this.fileName = fileName;
		}
		
		public DataInputStream getIs() {
			return is;
		}
		public DataOutputStream getOs() {
			return os;
		}
		public String getTo() {
			return to;
		}
		public String getFileName() {
			return fileName;
		}
	}
}
