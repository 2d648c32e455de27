/*
 * Classifies a client session by the resource of its address. Any resource other than mobile,
 * including no resource at all, counts as PC, because isPCClient is just the negation of
 * isMobileClient.
 */
package com.zalmevel;

import org.jivesoftware.openfire.session.ClientSession;

/**
 * 区分PC端与移动端会话：移动端的resource为mobile（不区分大小写）
 */
public class SessionUtil {

	private SessionUtil() {
	}

	public static boolean isMobileClient(ClientSession session) {
		String resource = session.getAddress().getResource();
		return resource != null && "mobile".equals(resource.toLowerCase());
	}

	public static boolean isPCClient(ClientSession session) {
		return !isMobileClient(session);
	}
}
