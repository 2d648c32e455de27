/*
 * Maps a download type code from a request to the lookup that finds the matching downloadable
 * file. Code "1" delegates to RoomShareFile.read and code "2" to OfflineFile.read.
 */
package com.zalmevel.upload.core;

import com.zalmevel.upload.base.IDownloadFile;
import com.zalmevel.upload.base.IDownloadType;

import java.util.EnumSet;
import java.util.Set;

public enum DownloadType implements IDownloadType {
	/**
	 * 聊天窗口发送的文件
	 */
	ROOM_SHARE("1") { 
		public IDownloadFile getDownloadFile(String id) {
			return RoomShareFile.read(id);
		}
	},
	
	/**
	 * 离线文件
	 */
	OFFLINE_FILE("2") { 
		public IDownloadFile getDownloadFile(String id) {
			return OfflineFile.read(id);
		}
	};
	
	private static Set<DownloadType> allValues = EnumSet.allOf(DownloadType.class);
	
	private String type;
	DownloadType(String type) {
		this.type = type;
	}
	
	/**
	 * Searches linearly by code. An unknown or null code throws RuntimeException rather than
	 * returning null.
	 */
	public static DownloadType getInstance(String type) {
		for(DownloadType value : allValues) {
			if(value.type.equals(type)) {
				return value;
			}
		}
		
		throw new RuntimeException("[" + type + "] is a invalid DownloadType");
	}
}
