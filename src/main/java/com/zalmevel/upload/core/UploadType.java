/*
 * Maps upload type codes to the step that runs once an upload finishes. Code "1" builds a
 * RoomShareFile from the uploader's login id, the target, the file name and the upload file, then
 * saves it. Code "2" builds an OfflineFile from the same data, saves it and then calls sendMsg.
 * Each returns the created record as an IDownloadFile.
 */
package com.zalmevel.upload.core;

import com.zalmevel.upload.base.IDownloadFile;
import com.zalmevel.upload.base.IUploadType;

import java.util.EnumSet;
import java.util.Set;

public enum UploadType implements IUploadType {

	ROOM_SHARE("1") {
		@Override
		public IDownloadFile doFinish(FileUploader fileUploader, String to, String fileName) {
			RoomShareFile roomShareFile = new RoomShareFile(fileUploader.getLoginId(), to, fileName, fileUploader.getUploadFile());
			roomShareFile.save();
			return roomShareFile;
		}
	},

	OFFLINE_FILE("2") {
		@Override
		public IDownloadFile doFinish(FileUploader fileUploader, String to, String fileName) {
			OfflineFile offlineFile = new OfflineFile(fileUploader.getLoginId(), to, fileName, fileUploader.getUploadFile());
			offlineFile.save();
			offlineFile.sendMsg();
			return offlineFile;
		}
	};

	/**
	 * A cached set of every constant, scanned by getInstance.
	 */
	private static Set<UploadType> allValues = EnumSet.allOf(UploadType.class);

	private String type;

	UploadType(String type) {
		this.type = type;
	}

	/**
	 * A linear scan by code; an unknown code, or null (since equals(null) is false), throws a
	 * RuntimeException instead of returning null.
	 */
	public static UploadType getInstance(String type) {
		for (UploadType value : allValues) {
			if (value.type.equals(type)) {
				return value;
			}
		}
		throw new RuntimeException("[" + type + "] is a invalid UploadType");
	}

	@Override
	public IDownloadFile doFinish(FileUploader fileUploader, String to, String fileName) {
		return null;
	}

}
