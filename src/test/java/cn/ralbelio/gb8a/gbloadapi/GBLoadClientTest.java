/*
 * Tests GBLoadClient, Statement, Row and SockUtil against a service that a JUnit rule starts for
 * each test. The service serves a three-node cluster on loopback addresses, and start is given a
 * host that must not answer in the tests that need one. Most tests connect, start a load, send
 * rows built by row, and compare the bytes the service stored per table part with the concatenated
 * toString of the rows sent there. node repeats the client's hash routing so each test can predict
 * which part a row reaches. inAnotherThread runs calls that could leave a lock held, so that a
 * hang fails the test instead of stalling it.
 */
package cn.ralbelio.gb8a.gbloadapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import gbload.StandInService;

public class GBLoadClientTest {

	private static final List<String> NO_COLUMNS = Collections.<String> emptyList();

	@Rule
	public StandInService service = new StandInService();

	/**
	 * The timeout ends any test that stays blocked for 20 seconds.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(20);

	/**
	 * A new client for each test method, since JUnit creates a fresh instance per test.
	 */
	private final GBLoadClient client = new GBLoadClient();

	/**
	 * Builds one Row with a cell per argument, passing a Java null through appendNull instead of
	 * as text.
	 */
	private static Row row(Statement stmt, String... cells) throws GBLoadException {
		Row row = new Row(stmt);
		row.beginRow();
		for (String cell : cells) {
			if (cell == null) {
				row.appendNull();
			} else {
				row.appendValue(cell);
			}
		}
		row.endRow();
		return row;
	}

	/** The node index (part n<index+1>) that the stand-in's hash table gives a hash value. */
	private static int node(String hashValue) {
		// CRC32 of the value picks a bucket in the cluster hash table, and the bucket modulo 3
		// picks the node; bucket 7, for example, gives node 1, which is part n2.
		return (int) (SockUtil.CRC32(hashValue.getBytes()) % GBLoadClient.clusterHashTableSize) % 3;
	}

	/** A row whose hash value falls to the given node. */
	private static Row rowOn(Statement stmt, int node) throws GBLoadException {
		// Counts up from 0 until an id's hash reaches the asked node, so the loop ends only when
		// some id maps there.
		int id = 0;
		while (node("" + id) != node) {
			id++;
		}
		return row(stmt, "" + id, "x", "1");
	}

	/**
	 * Runs a call in a thread of its own, so that a lock it keeps blocks the calls after it.
	 * 
	 * @return what the call returned or threw
	 */
	private static Object inAnotherThread(Callable<?> call) throws InterruptedException {
		AtomicReference<Object> outcome = new AtomicReference<Object>();
		Thread thread = new Thread(() -> {
			try {
				outcome.set(call.call());
			} catch (Exception e) {
				outcome.set(e);
			}
		});
		// A daemon thread cannot keep the JVM alive if the call stays blocked after the join gives
		// up.
		thread.setDaemon(true);
		thread.start();
		// Waits at most 5 seconds; a thread still alive after that is treated as blocked on a
		// lock.
		thread.join(5000);
		assertFalse("blocked by a lock that an earlier call kept", thread.isAlive());
		// Holds whatever the call returned, or the exception it threw, so callers can assert on
		// either.
		return outcome.get();
	}

	private String committed(String table, int node) throws Exception {
		// Reads the bytes committed to part n<node+1> of test.<table> and decodes them as UTF-8.
		return new String(service.committed("test." + table + "_n" + (node + 1)), "utf-8");
	}

	private Statement connectAndStart(String table, List<String> columns) throws Exception {
		client.connect("127.0.0.1", service.port(), "user", "pw");
		return client.startLoad("test", table, columns);
	}

	@Test
	public void connectReachesTheClusterThroughAnyHostThatAnswers() throws Exception {
		service.start("127.0.0.3");
		assertEquals(0, client.connect("127.0.0.3;127.0.0.1", service.port(), "user", "pw"));
		assertEquals(3, client.getClusterNodeMap().size());
		assertEquals("n3", client.getClusterNodeMap().get(2).dpname);
		assertEquals(0, client.getClusterNodeMap().get(2).State);
		assertEquals(GBLoadClient.clusterHashTableSize, client.getClusterHashTable().size());
		assertEquals(0, client.disconnect());
		try {
			// When neither host answers, connect throws instead of returning an error code.
			new GBLoadClient().connect("127.0.0.3;127.0.0.4", service.port(), "user", "pw");
			fail("no host answers");
		} catch (GBLoadException e) {
			// expected
		}
	}

	@Test
	public void loadsEachHashedRowIntoThePartItsBucketPicks() throws Exception {
		service.start("");
		Statement stmt = connectAndStart("orders", NO_COLUMNS);
		StringBuilder[] expected = { new StringBuilder(), new StringBuilder(), new StringBuilder() };
		List<Row> rows = new ArrayList<Row>();
		for (int id = 0; id < 8; id++) {
			// Each null amount goes through appendNull, and each node's expected text is the rows
			// that hash to it, in send order.
			rows.add(row(stmt, "" + id, "name " + id, null));
			expected[node("" + id)].append(rows.get(id));
		}
		// The quote in "it's" checks that a quote inside a cell comes through in the row's own
		// text form.
		Row last = row(stmt, "8", "it's", "1.5");
		expected[node("8")].append(last);

		assertEquals(0, stmt.addRows(rows));
		assertEquals(0, stmt.addRow(last));
		assertEquals(0, client.commit());
		for (int node = 0; node < 3; node++) {
			assertEquals(expected[node].toString(), committed("orders", node));
		}
		client.release();
		client.disconnect();
	}

	@Test
	public void spreadsRowsOfATableWithoutHashColumnOverTheParts() throws Exception {
		service.start("");
		Statement stmt = connectAndStart("events", NO_COLUMNS);
		List<Row> rows = new ArrayList<Row>();
		for (int i = 0; i < 6; i++) {
			rows.add(row(stmt, "2026-12-14 10:0" + i, "event " + i));
		}
		assertEquals(0, stmt.addRows(rows));
		assertEquals(0, client.commit());
		for (int node = 0; node < 3; node++) {
			// Without a hash column, rows go to the parts in turn, so node 0 gets rows 0 and 3,
			// node 1 rows 1 and 4, and node 2 rows 2 and 5.
			assertEquals(rows.get(node).toString() + rows.get(node + 3), committed("events", node));
		}
	}

	@Test
	public void rollbackWritesNothing() throws Exception {
		service.start("");
		Statement stmt = connectAndStart("orders", Arrays.asList("id", "name", "amount"));
		assertEquals(0, stmt.addRows(Arrays.asList(row(stmt, "1", "a", "2"), row(stmt, "2", "b", "3"))));
		// The commit after rollback finds nothing pending, so every part stays empty.
		assertEquals(0, client.rollback());
		assertEquals(0, client.commit());
		for (int node = 0; node < 3; node++) {
			assertEquals("", committed("orders", node));
		}
	}

	@Test
	public void keepsRowsWithAWrongCellCountAsErrorRowsUntilCleared() throws Exception {
		service.start("");
		Statement stmt = connectAndStart("orders", Arrays.asList("id", "name", "amount"));
		Row bad = row(stmt, "1", "no amount");
		// A row with two cells where three columns were named is still accepted with code 0, but
		// it is counted as an error row instead of being loaded.
		assertEquals(0, stmt.addRow(bad));
		assertEquals(1, stmt.getDataErrorCount());
		// The argument 10 allows more rows than the one error row, so the content is exactly that
		// row's text.
		assertEquals(bad.toString(), stmt.getDataErrorContent(10));
		assertEquals(0, stmt.clearErrorData());
		assertEquals(0, stmt.getDataErrorCount());
	}

	@Test
	public void loadsTheDownNodesPartThroughItsCopy() throws Exception {
		service.start("127.0.0.3");
		Statement stmt = connectAndStart("orders", Arrays.asList("id", "name", "amount"));
		StringBuilder expected = new StringBuilder();
		// Only ids that hash to node 2 are sent, until two of them have been.
		for (int id = 0, sent = 0; sent < 2; id++) {
			if (node("" + id) == 2) {
				Row row = row(stmt, "" + id, "x", "1");
				assertEquals(0, stmt.addRow(row));
				expected.append(row);
				sent++;
			}
		}
		assertEquals(0, client.commit());
		assertEquals(expected.toString(), committed("orders", 2));
	}

	@Test
	public void sendsARowInItsOwnEncoding() throws Exception {
		service.start("");
		Statement stmt = connectAndStart("orders", Arrays.asList("id", "name", "amount"));
		Row row = new Row(stmt);
		row.setEncoding("GBK");
		row.beginRow();
		row.appendValue("1");
		row.appendValue("\u4e2d\u6587");
		row.appendValue("2");
		row.endRow();
		assertEquals(0, stmt.addRow(row));
		assertEquals(0, client.commit());
		// Compares the committed bytes with the GBK bytes of the quoted, '|'-separated line, which
		// shows the row was sent in its own encoding and not as UTF-8.
		assertEquals(Arrays.toString("'1'|'\u4e2d\u6587'|'2'\n".getBytes("GBK")),
				Arrays.toString(service.committed("test.orders_n" + (node("1") + 1))));
	}

	@Test(expected = GBLoadException.class)
	public void startLoadOfAnUnknownTableFails() throws Exception {
		service.start("");
		// The test passes only if startLoad throws GBLoadException for a table the service does
		// not know.
		connectAndStart("nosuch", NO_COLUMNS);
	}

	@Test
	public void aFailedCommitOrRollbackLeavesTheStatementListFree() throws Exception {
		service.start("");
		Statement stmt = connectAndStart("orders", NO_COLUMNS);
		// released but still listed: commit and rollback throw on it
		stmt.release(false);
		// Each call runs in its own thread, so if a failed commit kept the statement-list lock,
		// the next call would block and inAnotherThread would fail.
		assertTrue(inAnotherThread(client::commit) instanceof GBLoadException);
		assertTrue(inAnotherThread(client::rollback) instanceof GBLoadException);
		assertEquals(null, inAnotherThread(() -> {
			client.release();
			return null;
		}));
	}

	@Test
	public void aNodeThatGoesDownMidLoadLeavesNoSessionLocked() throws Exception {
		service.start("");
		Statement stmt = connectAndStart("orders", NO_COLUMNS);
		// One row is placed on node 0 and one on node 2, so that the commit reaches a node that is
		// still up and one that has gone down.
		Row first = rowOn(stmt, 0);
		Row third = rowOn(stmt, 2);
		assertEquals(0, stmt.addRow(first));
		assertEquals(0, stmt.addRow(third));
		service.down("127.0.0.3");
		// the first node takes its COMT, the third refuses it
		assertEquals(-1, inAnotherThread(client::commit));
		assertEquals(-1, inAnotherThread(() -> stmt.addRows(Arrays.asList(third))));
		// ROLK goes to the first node, then fails on the third
		assertTrue(inAnotherThread(stmt::rollback) instanceof IOException);
	}

	@Test(expected = GBLoadException.class)
	public void readBytesFailsWhenTheStreamEndsEarly() throws Exception {
		// The listener, the client socket and the accepted peer are all closed when the block
		// ends, even after the expected exception.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
				Socket sock = new Socket(listener.getInetAddress(), listener.getLocalPort());
				Socket peer = listener.accept()) {
			// The peer sends 2 bytes and closes, so a read of 4 bytes meets end of stream and must
			// throw GBLoadException.
			peer.getOutputStream().write("PA".getBytes());
			peer.close();
			SockUtil.readBytes(sock, 4);
		}
	}

	@Test
	public void validTablePartPrefersTheAskedNodeElseTheLowestUsable() {
		// Parts are added in two opposite orders, which checks that the choice does not depend on
		// insertion order.
		for (int[] order : new int[][] { { 2, 1, 0 }, { 0, 1, 2 } }) {
			SockUtil.TableState state = new SockUtil.TableState();
			for (int node : order) {
				SockUtil.TableState.TablePartState part = new SockUtil.TableState.TablePartState();
				part.dpname = "n3";
				part.nodeIndex = node;
				// Node 1 gets state 1, which the assertions below treat as not usable.
				part.state = node == 1 ? 1 : 0;
				state.addTablePart(part);
			}
			assertEquals(2, state.getValidTablePart("n3", 2).nodeIndex);
			// Node 1 is not usable, so the lowest usable node, 0, is returned instead.
			assertEquals(0, state.getValidTablePart("n3", 1).nodeIndex);
			// No part is named n1, so the lookup returns null.
			assertNull(state.getValidTablePart("n1", 0));
		}
	}
}
