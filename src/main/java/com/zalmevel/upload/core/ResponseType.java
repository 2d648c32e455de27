/*
 * Builds the short replies written to the uploading client as <r type='code' value='...'/>. The
 * progress constants fill value with the temp file's current length, so 1048576 gives <r type='4'
 * value='1048576'/> for CONTINUE_SEND_DATA.
 */
package com.zalmevel.upload.core;

public enum ResponseType {
	START_SEND_DATA("1") {
		public String getResponseString(FileUploader fileUploader) {
			return getResponseXML(String.valueOf(fileUploader.getTempFileSize()));
		}
	}, 
	FINISH("2"), 
	UPDATE_PROGRESS("3") {
		public String getResponseString(FileUploader fileUploader) {
			return getResponseXML(String.valueOf(fileUploader.getTempFileSize()));
		}
	}, 
	/**
	 * 当文件上传达到一定大小时，返回数据给客户端表示上传进度的同时，通知客户端重新开始获取数据
	 */
	CONTINUE_SEND_DATA("4") {
		public String getResponseString(FileUploader fileUploader) {
			return getResponseXML(String.valueOf(fileUploader.getTempFileSize()));
		}
	};

	private String type;
	ResponseType(String type) {
		this.type = type;
	}
	
	/**
	 * FINISH keeps this empty value, so FileUploader passes the file id to getResponseXML
	 * directly.
	 */
	public String getResponseString(FileUploader fileUploader) {
		return getResponseXML("");
	}
	
	public String getResponseXML(String value) {
		StringBuilder sb = new StringBuilder();
		sb.append("<r type='").append(type).append("' value='").append(value).append("'/>");
		return sb.toString();
	}
}
