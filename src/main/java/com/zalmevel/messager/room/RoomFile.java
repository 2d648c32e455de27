/*
 * A mutable bean describing a file in a room. All fields are strings with plain getters and
 * setters, so nothing checks their format.
 */
package com.zalmevel.messager.room;

/**
 * 房间中的文件：旧文件取自imagefile，新文件（isNew为1）经上传端口上传
 */
public class RoomFile {

	private String id;
	private String isNew;
	private String fileid;
	private String filename;
	private String fileSize;
	private String createtime;
	private String fileuploadername;
	private String loginid;

	/**
	 * isNew is compared with the string "1", so null or any other value, including "true", means
	 * the file is not new.
	 */
	public boolean isNewType() {
		return "1".equals(isNew);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIsNew() {
		return isNew;
	}

	public void setIsNew(String isNew) {
		this.isNew = isNew;
	}

	public String getFileid() {
		return fileid;
	}

	public void setFileid(String fileid) {
		this.fileid = fileid;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public String getFileuploadername() {
		return fileuploadername;
	}

	public void setFileuploadername(String fileuploadername) {
		this.fileuploadername = fileuploadername;
	}

	public String getLoginid() {
		return loginid;
	}

	public void setLoginid(String loginid) {
		this.loginid = loginid;
	}
}
