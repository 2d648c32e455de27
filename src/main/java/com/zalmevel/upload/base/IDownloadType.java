/*
 * Finds a downloadable file by id within one download category.
 */
package com.zalmevel.upload.base;

public interface IDownloadType {
	/**
	 * 依据id获取IDownloadFile
	 */
	IDownloadFile getDownloadFile(String id);
}
