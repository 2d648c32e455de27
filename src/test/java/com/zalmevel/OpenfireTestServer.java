package com.zalmevel;

import java.io.File;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.XMPPServer;

import stub.openfire.OpenfireLauncher;

/**
 * One real Openfire with the packaged plugin for all tests of the JVM, started by the same launcher
 * as the start command.
 */
public final class OpenfireTestServer {

	public static final String DOMAIN = "localhost";

	private static boolean started;

	private OpenfireTestServer() {
	}

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		OpenfireLauncher.start(new File("target/openfire-test-home"));
		long deadline = System.currentTimeMillis() + 60000;
		while (XMPPServer.getInstance().getPluginManager().getPlugin("emessage") == null || !isListening(5222)) {
			if (System.currentTimeMillis() > deadline) {
				throw new IllegalStateException("Openfire did not load the plugin and open 5222");
			}
			Thread.sleep(200);
		}
		started = true;
	}

	private static boolean isListening(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Runs one statement with its values against the shared database.
	 */
	public static int sql(String sql, Object... values) throws Exception {
		try (Connection con = DbConnectionManager.getConnection(); PreparedStatement pstmt = con.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				pstmt.setObject(i + 1, values[i]);
			}
			return pstmt.executeUpdate();
		}
	}
}
