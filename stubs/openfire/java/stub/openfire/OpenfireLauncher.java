/*
 * Every start first wipes the given home directory, so no database or plugin from an earlier run
 * survives.
 */
package stub.openfire;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Comparator;
import java.util.stream.Stream;

import org.jivesoftware.openfire.XMPPServer;

/**
 * Stand-in (stubs/openfire) for the start-up of the Openfire distribution: lays out a fresh Openfire
 * home from stubs/openfire/home, creates the database that Openfire and the OA share (Openfire's
 * tables and properties from stubs/openfire, the OA's from stubs/oa), deploys target/emessage.jar
 * as plugins/emessage.jar, starts a real Openfire 4.2.0 and then the upload port stand-in.
 */
public class OpenfireLauncher {

	public static void main(String[] args) throws Exception {
		start(new File(args.length > 0 ? args[0] : "target/openfire-home"));
	}

	public static XMPPServer start(File home) throws Exception {
		home = home.getCanonicalFile();
		deleteTree(home.toPath());
		copyTree(new File("stubs/openfire/home").toPath(), home.toPath());
		createDatabase(home);
		Files.copy(new File("target/emessage.jar").toPath(), new File(home, "plugins/emessage.jar").toPath());
		System.setProperty("openfireHome", home.getPath());
		XMPPServer server = new XMPPServer();
		FileUploadPort.start();
		return server;
	}

	/**
	 * The database is created with lower-case identifiers before any table exists; the setting
	 * stays with the database.
	 */
	private static void createDatabase(File home) throws Exception {
		String url = "jdbc:hsqldb:" + new File(home, "embedded-db").getPath() + File.separator + "openfire";
		try (Connection con = DriverManager.getConnection(url + ";sql.lowercase_ident=true", "sa", "")) {
			runScript(con, "stubs/openfire/openfire_hsqldb.sql");
			runScript(con, "stubs/oa/oa_hsqldb.sql");
			try (Statement stmt = con.createStatement()) {
				stmt.execute(readScript("stubs/oa/HrmResource_UpdatePassword.sql"));
			}
			try (PreparedStatement pstmt = con.prepareStatement("INSERT INTO ofProperty (name, propValue) VALUES (?, ?)")) {
				pstmt.setString(1, "jdbcProvider.connectionString");
				pstmt.setString(2, url);
				pstmt.executeUpdate();
			}
		}
	}

	/**
	 * Runs the statements of a script; each ends with ';' at the end of a line.
	 */
	private static void runScript(Connection con, String path) throws Exception {
		try (Statement stmt = con.createStatement()) {
			// Splits only where a semicolon is followed by optional whitespace and a line break,
			// so a semicolon inside a line stays part of its statement.
			for (String sql : readScript(path).split(";\\s*\\n")) {
				if (!sql.trim().isEmpty()) {
					stmt.execute(sql);
				}
			}
		}
	}

	private static String readScript(String path) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().startsWith("--")) {
				sb.append(line).append('\n');
			}
		}
		return sb.toString();
	}

	private static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private static void deleteTree(Path root) throws IOException {
		if (Files.exists(root)) {
			try (Stream<Path> paths = Files.walk(root)) {
				// Deletes in reverse path order so that files go before their directories. Failed
				// deletions are ignored.
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}
}
