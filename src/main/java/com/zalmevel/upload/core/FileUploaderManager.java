/*
 * Keeps one shared FileUploader per in-progress upload, keyed by the server temp file name built
 * from login id, digest and size. Repeat connections for the same upload therefore join the same
 * queue and temp file.
 */
package com.zalmevel.upload.core;

import com.zalmevel.upload.base.IUploadType;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileUploaderManager {
	private static final FileUploaderManager INSTANCE = new FileUploaderManager();
	
	private final Map<String, FileUploader> fileUploaders = new ConcurrentHashMap<String, FileUploader>();
	
	private FileUploaderManager() {}
	
	public static FileUploaderManager getInstance() {
		return INSTANCE;
	}
	
	/**
	 * A file already on disk gets a new, unshared uploader marked as existing; the map is
	 * consulted only otherwise. The upload type is not part of the key, so the first uploader's
	 * type stays for later connections.
	 */
	public FileUploader getFileUploader(String loginId, IUploadType uploadType, String fileDigest, String fileSize) {
		File file = new File(UploadFilePathUtil.getUploadFilePath(fileDigest, fileSize));
		if(file.exists()) {
			return new FileUploader(loginId, uploadType, fileDigest, fileSize, true, file, null);
		}
		
		
		FileUploader fileUploader = fileUploaders.get(UploadFilePathUtil.getServerTempFileName(loginId, fileDigest, fileSize));
		if(fileUploader == null) { //FileUploader is not exists, create now
			fileUploader = createNewFileUploader(loginId, uploadType, fileDigest, fileSize, file);
		}
		
		return fileUploader;	
	}
	
	public FileUploader removeFileUploader(String loginId, IUploadType uploadType, String fileDigest, String fileSize) {
		return fileUploaders.remove(UploadFilePathUtil.getServerTempFileName(loginId, fileDigest, fileSize));
	}
	
	/**
	 * The synchronized re-check means two threads missing the map at once still end up with one
	 * uploader and one temp file.
	 */
	private synchronized FileUploader createNewFileUploader(String loginId, IUploadType uploadType, String fileDigest, String fileSize, File file) {
		String fileName = UploadFilePathUtil.getServerTempFileName(loginId, fileDigest, fileSize);
		FileUploader fileUploader = fileUploaders.get(fileName);
		if(fileUploader == null) { //FileUploader is not exists, create now
			fileUploader = new FileUploader(loginId, uploadType, fileDigest, fileSize, false, file, new File(UploadFilePathUtil.getTempUploadFilePath(loginId, fileDigest, fileSize)));
			fileUploaders.put(fileName, fileUploader);
		}
		
		return fileUploader;
	}
}
