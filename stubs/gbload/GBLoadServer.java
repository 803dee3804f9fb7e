/*
 * Stand-in for the clustered database's load service, which cannot be had here. It speaks the
 * wire protocol that GBLoadClient, Statement and SockUtil write and read: every node that is up
 * listens on its own loopback address, committed rows are appended to one file per table part,
 * and error rows are kept in memory until EDEL. Settings (a properties file, see
 * stubs/gbload.properties): port, nodes, down, data, table.<db>.<table>, hash.<db>.<table>.
 */
package gbload;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class GBLoadServer {

	private static final int HASH_BUCKETS = 65536;
	// Row text is kept byte for byte, whatever the client's encoding.
	private static final java.nio.charset.Charset BYTES = StandardCharsets.ISO_8859_1;

	private final Properties settings;
	private final List<String> nodes;
	private final List<String> down;
	private final File data;
	private int port;
	private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
	private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
	private final AtomicLong lastSessionId = new AtomicLong();
	private final Map<Long, Session> sessions = new ConcurrentHashMap<Long, Session>();
	// part file name (db.table_dpname) -> its error rows
	private final Map<String, List<String>> errorRows = new HashMap<String, List<String>>();

	private static class Session {
		String part;
		int cells;
		List<String> pending = new ArrayList<String>();
	}

	public GBLoadServer(Properties settings) {
		this.settings = settings;
		nodes = list(settings.getProperty("nodes", "127.0.0.1"));
		down = list(settings.getProperty("down", ""));
		data = new File(settings.getProperty("data", "."));
		port = Integer.parseInt(settings.getProperty("port", "0").trim());
	}

	private static List<String> list(String value) {
		List<String> items = new ArrayList<String>();
		for (String item : value.split(",")) {
			if (item.trim().length() > 0) {
				items.add(item.trim());
			}
		}
		return items;
	}

	/**
	 * Opens a listener on each node that is up, all on one port (port 0: the first free one).
	 * 
	 * @return the port
	 */
	public int start() throws IOException {
		data.mkdirs();
		for (String ip : nodes) {
			if (down.contains(ip)) {
				continue;
			}
			final ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName(ip));
			port = listener.getLocalPort();
			listeners.add(listener);
			new Thread(() -> accept(listener), "gbload-" + ip).start();
		}
		return port;
	}

	public void close() throws IOException {
		for (ServerSocket listener : listeners) {
			listener.close();
		}
	}

	/** Takes a node down as a crash would: its listener and its open connections close. */
	public void down(String ip) throws IOException {
		for (ServerSocket listener : listeners) {
			if (listener.getInetAddress().getHostAddress().equals(ip)) {
				listener.close();
			}
		}
		for (Socket sock : connections) {
			if (sock.getLocalAddress().getHostAddress().equals(ip)) {
				sock.close();
			}
		}
	}

	private void accept(ServerSocket listener) {
		try {
			while (true) {
				final Socket sock = listener.accept();
				connections.add(sock);
				Thread t = new Thread(() -> serve(sock));
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// the listener was closed
		}
	}

	private void serve(Socket sock) {
		List<Long> opened = new ArrayList<Long>();
		try {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			while (true) {
				byte[] command = new byte[4];
				in.readFully(command);
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				if (!answer(new String(command, StandardCharsets.US_ASCII), ByteBuffer.wrap(body), out, opened)) {
					break;
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			sessions.keySet().removeAll(opened);
			connections.remove(sock);
			try {
				sock.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}

	/**
	 * Answers one message.
	 * 
	 * @return false when the connection is to be closed
	 */
	private boolean answer(String command, ByteBuffer body, OutputStream out, List<Long> opened) throws IOException {
		String text = new String(body.array(), BYTES);
		switch (command) {
		case "NLST":
			StringBuilder list = new StringBuilder();
			for (int i = 0; i < nodes.size(); i++) {
				list.append(i > 0 ? "," : "").append(nodes.get(i)).append(",n").append(i + 1).append(",")
						.append(down.contains(nodes.get(i)) ? 0 : 1);
			}
			reply(out, "NACK", list.toString().getBytes(BYTES));
			return true;
		case "HTAB":
			ByteBuffer table = ByteBuffer.allocate(HASH_BUCKETS * 8);
			for (int b = 0; b < HASH_BUCKETS; b++) {
				table.putInt(b).putInt(b % nodes.size());
			}
			reply(out, "HACK", table.array());
			return true;
		case "TSTA":
			reply(out, "TSAK", tableState(text));
			return true;
		case "TMET":
			reply(out, "TACK", tableMetadata(text));
			return true;
		case "PREP":
			long id = prepare(text);
			if (id > 0) {
				opened.add(id);
			}
			reply(out, "PACK", ByteBuffer.allocate(12).putLong(id).putInt(id > 0 ? 0 : 1).array());
			return true;
		case "DATA":
			Session session = sessions.get(body.getLong());
			body.getInt();
			if (session != null) {
				receive(session, text.substring(12));
			}
			status(out, "DACK", session == null ? 1 : 0);
			return true;
		case "COMT":
			status(out, "CACK", commit(sessions.get(body.getLong())));
			return true;
		case "ROLK":
			session = sessions.get(body.getLong());
			if (session != null) {
				session.pending.clear();
			}
			status(out, "RACK", session == null ? 1 : 0);
			return true;
		case "CEDT":
			status(out, "CEAK", errors(partFile(text)).size());
			return true;
		case "ECNT":
			List<String> rows = errors(partFile(text.substring(0, text.length() - 5)));
			rows = rows.subList(0, Math.min(rows.size(), body.getInt(body.limit() - 4)));
			StringBuilder content = new StringBuilder();
			for (String row : rows) {
				content.append(row);
			}
			byte[] bytes = content.toString().getBytes(BYTES);
			reply(out, "ECAK", ByteBuffer.allocate(4 + bytes.length).putInt(rows.size()).put(bytes).array());
			return true;
		case "EDEL":
			errors(partFile(text)).clear();
			status(out, "EDAK", 0);
			return true;
		case "EXIT":
			status(out, "EACK", 0);
			return false;
		default:
			return false;
		}
	}

	private static void reply(OutputStream out, String command, byte[] body) throws IOException {
		DataOutputStream frame = new DataOutputStream(out);
		frame.write(command.getBytes(StandardCharsets.US_ASCII));
		frame.writeInt(body.length);
		frame.write(body);
		frame.flush();
	}

	private static void status(OutputStream out, String command, int status) throws IOException {
		reply(out, command, ByteBuffer.allocate(4).putInt(status).array());
	}

	/**
	 * @return the columns of the configured table "db,table", or null
	 */
	private List<String> columns(String db, String table) {
		String columns = settings.getProperty("table." + db + "." + table);
		return columns == null ? null : list(columns);
	}

	/**
	 * Part i of a table lies on node i and, with several nodes, a copy on node (i+1) % count; a
	 * copy is usable (state 0) when its node is up.
	 */
	private byte[] tableState(String dbTable) {
		String[] names = dbTable.split(",", 2);
		ByteBuffer state = ByteBuffer.allocate(nodes.size() * 2 * 32);
		if (names.length == 2 && columns(names[0], names[1]) != null) {
			for (int i = 0; i < nodes.size(); i++) {
				for (int holder : nodes.size() > 1 ? new int[] { i, (i + 1) % nodes.size() } : new int[] { i }) {
					state.putInt(holder).put(("n" + (i + 1) + ",").getBytes(BYTES));
					state.putInt(down.contains(nodes.get(holder)) ? 1 : 0);
				}
			}
		}
		return Arrays.copyOf(state.array(), state.position());
	}

	private byte[] tableMetadata(String dbTable) {
		String[] names = dbTable.split(",", 2);
		String hash = names.length == 2 ? settings.getProperty("hash." + names[0] + "." + names[1]) : null;
		if (hash == null) {
			return new byte[0];
		}
		byte[] name = (hash.trim() + ",").getBytes(BYTES);
		int index = columns(names[0], names[1]).indexOf(hash.trim());
		return ByteBuffer.allocate(name.length + 4).put(name).putInt(index).array();
	}

	/**
	 * @param part
	 *            "db,table_dpname"
	 * @return the part's file name, db.table_dpname, or null for a part that is not configured
	 */
	private String partFile(String part) {
		String[] names = part.split(",", 2);
		int cut = names.length == 2 ? names[1].lastIndexOf('_') : -1;
		if (cut < 0 || columns(names[0], names[1].substring(0, cut)) == null) {
			return null;
		}
		String dpname = names[1].substring(cut + 1);
		for (int i = 0; i < nodes.size(); i++) {
			if (dpname.equals("n" + (i + 1))) {
				return names[0] + "." + names[1];
			}
		}
		return null;
	}

	/**
	 * @param prep
	 *            "db,table_dpname,1[,col,...]"
	 * @return the new session's id, or 0 for an unknown part
	 */
	private long prepare(String prep) {
		String[] fields = prep.split(",");
		String part = fields.length < 3 ? null : partFile(fields[0] + "," + fields[1]);
		if (part == null) {
			return 0;
		}
		Session session = new Session();
		session.part = part;
		session.cells = fields.length > 3 ? fields.length - 3
				: columns(fields[0], fields[1].substring(0, fields[1].lastIndexOf('_'))).size();
		long id = lastSessionId.incrementAndGet();
		sessions.put(id, session);
		return id;
	}

	/**
	 * A raw newline ends a row; cells are split by the delimiters that no backslash escapes.
	 */
	private void receive(Session session, String text) {
		for (String row : text.split("\n")) {
			int cells = 1;
			for (int i = 0; i < row.length(); i++) {
				if (row.charAt(i) == '\\') {
					i++;
				} else if (row.charAt(i) == '|') {
					cells++;
				}
			}
			if (cells == session.cells) {
				session.pending.add(row + "\n");
			} else {
				errors(session.part).add(row + "\n");
			}
		}
	}

	private List<String> errors(String part) {
		synchronized (errorRows) {
			List<String> rows = errorRows.get(part);
			if (rows == null) {
				rows = java.util.Collections.synchronizedList(new ArrayList<String>());
				errorRows.put(part, rows);
			}
			return rows;
		}
	}

	private synchronized int commit(Session session) throws IOException {
		if (session == null) {
			return 1;
		}
		try (OutputStream file = new FileOutputStream(new File(data, session.part), true)) {
			for (String row : session.pending) {
				file.write(row.getBytes(BYTES));
			}
		}
		System.out.println("committed " + session.pending.size() + " rows to " + session.part);
		session.pending.clear();
		return 0;
	}

	public static void main(String[] args) throws IOException {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			settings.load(in);
		}
		GBLoadServer server = new GBLoadServer(settings);
		System.out.println("load service listening on port " + server.start() + " of " + server.nodes
				+ ", down: " + server.down);
	}
}
