/*
 * Reports whether the sender resource of a packet equals mobile in any letter case. A sender
 * without a resource counts as not mobile.
 */
package com.zalmevel;

import org.xmpp.packet.Packet;

/**
 * 依据发送方的resource判断包是否来自移动端
 */
public class PacketUtil {

	private PacketUtil() {
	}

	public static boolean isMobileClient(Packet packet) {
		String resource = packet.getFrom().getResource();
		return resource != null && "mobile".equals(resource.toLowerCase());
	}
}
