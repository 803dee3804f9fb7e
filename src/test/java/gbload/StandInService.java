/*
 * Wraps GBLoadServer as a JUnit rule. A test calls start with the nodes to mark down, then uses
 * port and committed, and the rule closes the listeners and removes the data folder after the
 * test. start must come before port, down or committed. A test that never calls start leaves after
 * with nothing to do.
 */
package gbload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.rules.ExternalResource;

/**
 * Runs the stand-in load service of stubs/gbload.properties on a free port, with its data in a
 * new folder, for one test.
 */
public class StandInService extends ExternalResource {

	private File data;
	private GBLoadServer server;
	private int port;

	/**
	 * @param down
	 *            the addresses of the nodes that are down, comma-separated
	 */
	public void start(String down) throws IOException {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream("stubs/gbload.properties")) {
			settings.load(in);
		}
		data = Files.createTempDirectory("gbload").toFile();
		// Port 0 makes the server take a free port for its first listener and reuse that port for
		// every other node. data and down replace the values read from the file.
		settings.setProperty("port", "0");
		settings.setProperty("data", data.getPath());
		settings.setProperty("down", down);
		server = new GBLoadServer(settings);
		port = server.start();
	}

	/** Takes a node down as a crash would: its open connections close. */
	public void down(String ip) throws IOException {
		server.down(ip);
	}

	public int port() {
		return port;
	}

	/**
	 * @return the bytes committed to a table part's file (db.table_dpname), none if it has no file
	 */
	public byte[] committed(String part) throws IOException {
		File file = new File(data, part);
		return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
	}

	@Override
	protected void after() {
		// start was never called, so there is neither a server nor a data folder.
		if (server == null) {
			return;
		}
		try {
			server.close();
			// File.delete removes only an empty folder, so the part files are deleted first.
			for (File file : data.listFiles()) {
				file.delete();
			}
			data.delete();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
