/*
 * Contract for a downloadable file: its id, path and name, plus a callback when a download
 * completes.
 */
package com.zalmevel.upload.base;

public interface IDownloadFile {
	/**
	 * 获取文件的ID
	 */
	String getFileId();
	
	/**
	 * 文件路径
	 */
	String getFilePath();
	
	/**
	 * 文件名
	 */
	String getFileName();
	
	/**
	 * 文件下载完成后调用
	 */
	void doDownloadFinish();
}
