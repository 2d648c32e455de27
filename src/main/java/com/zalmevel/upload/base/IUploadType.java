package com.zalmevel.upload.base;

import com.zalmevel.upload.core.FileUploader;

/**
 * 表示一种文件上传的类型
 */
public interface IUploadType {
	/**
	 * 文件已经上传完成，处理后续的业务逻辑
	 */
	IDownloadFile doFinish(FileUploader uploader, String to, String fileName);
}
