/*
 * Plain holder pairing a room user's login id with a join time.
 */
package com.zalmevel.messager.room;

public class RoomUser {

	public RoomUser() {

	}

	public String loginid = "";

	public long jointime = 0;

}
