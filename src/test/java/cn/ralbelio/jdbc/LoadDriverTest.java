/*
 * Drives LoadDriver from URL to committed rows against a GBLoadServer run by the StandInService
 * rule. Rows go in through a prepared INSERT and are checked in the part files the server appends
 * to on commit. The tests cover batching and failover to a host from hostList, auto-commit, and
 * refusal of foreign URLs, unreachable hosts, unknown tables and non-insert statements. Each test
 * starts the service itself with the nodes it needs down, and the Timeout rule ends a test that
 * blocks on a socket.
 */
package cn.ralbelio.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import gbload.StandInService;

public class LoadDriverTest {

	@Rule
	public StandInService service = new StandInService();

	@Rule
	public Timeout timeout = Timeout.seconds(20);

	/**
	 * Merges the committed files of parts n1 to n3 and sorts the lines, so only the set of rows is
	 * compared, not which part holds a row or in what order.
	 */
	private List<String> committedLines() throws Exception {
		List<String> lines = new ArrayList<String>();
		for (int node = 1; node <= 3; node++) {
			String text = new String(service.committed("test.orders_n" + node), "utf-8");
			// Splitting an empty string on newline yields one empty element, so a part with no
			// rows is skipped here.
			if (text.length() > 0) {
				lines.addAll(Arrays.asList(text.split("\n")));
			}
		}
		Collections.sort(lines);
		return lines;
	}

	@Test
	public void loadsRowsThroughDriverManagerWithFailOver() throws Exception {
		service.start("127.0.0.3");
		// The test relies on loading LoadDriver to register it, so DriverManager can find it for
		// the jdbc:gbase URL.
		Class.forName("cn.ralbelio.jdbc.LoadDriver");
		Connection conn = DriverManager.getConnection("jdbc:gbase://127.0.0.3:" + service.port()
				+ "/test?failoverEnable=true&hostList=127.0.0.1", "user", "pw");
		conn.setAutoCommit(false);
		// The irregular spacing in the SQL must still be accepted.
		PreparedStatement ps = conn.prepareStatement("insert  into orders (id, name, amount) values (?, ?,?)");
		for (int id = 1; id <= 4; id++) {
			ps.setInt(1, id);
			ps.setString(2, "a|b");
			// The DECIMAL null is written as \N, and "a|b" comes out as 'a\|b'.
			ps.setNull(3, Types.DECIMAL);
			ps.addBatch();
		}
		// Each batched row reports an update count of 1.
		assertArrayEquals(new int[] { 1, 1, 1, 1 }, ps.executeBatch());
		ps.setInt(1, 5);
		ps.setString(2, "c");
		ps.setBigDecimal(3, new BigDecimal("2.50"));
		assertEquals(1, ps.executeUpdate());
		conn.commit();

		ps.setInt(1, 6);
		ps.executeUpdate();
		// Row 6 is rolled back, so the commit after it writes nothing, and the expected lines stop
		// at id 5.
		conn.rollback();
		conn.commit();
		ps.close();
		conn.close();

		List<String> expected = new ArrayList<String>();
		for (int id = 1; id <= 4; id++) {
			expected.add("'" + id + "'|'a\\|b'|\\N");
		}
		expected.add("'5'|'c'|'2.50'");
		assertEquals(expected, committedLines());
	}

	@Test
	public void commitsEachExecuteInAutoCommitMode() throws Exception {
		// An empty down list leaves every configured node listening.
		service.start("");
		// A new JDBC connection starts in auto-commit mode, so executeUpdate alone must make the
		// row appear in the part file.
		Connection conn = new LoadDriver().connect("jdbc:gbase://127.0.0.1:" + service.port() + "/test", new Properties());
		PreparedStatement ps = conn.prepareStatement("INSERT INTO orders VALUES (?, ?, ?)");
		ps.setLong(1, 9);
		ps.setObject(2, null);
		ps.setDouble(3, 0.5);
		ps.executeUpdate();
		// setObject with null gives \N, and the double 0.5 is written as its decimal text.
		assertEquals(Arrays.asList("'9'|\\N|'0.5'"), committedLines());
		conn.close();
	}

	@Test
	public void refusesOtherUrlsUnreachableHostsAndOtherStatements() throws Exception {
		LoadDriver driver = new LoadDriver();
		Properties info = new Properties();
		// Under the JDBC contract a driver returns null for a URL it does not handle, which lets
		// DriverManager try other drivers.
		assertNull(driver.connect("jdbc:mysql://127.0.0.1/test", info));
		assertFalse(driver.acceptsURL("jdbc:mysql://127.0.0.1/test"));

		service.start("");
		try {
			driver.connect("jdbc:gbase://127.0.0.4:" + service.port() + "/test", info);
			fail("nothing listens there");
		} catch (SQLException e) {
			assertEquals("08001", e.getSQLState());
		}
		Connection conn = driver.connect("jdbc:gbase://127.0.0.1:" + service.port() + "/test", info);
		// An unknown table and a SELECT must both be refused as early as prepareStatement.
		for (String sql : new String[] { "INSERT INTO nosuch (a) VALUES (?)", "SELECT id FROM orders" }) {
			try {
				conn.prepareStatement(sql);
				fail(sql);
			} catch (SQLException e) {
				// expected
			}
		}
		conn.close();
	}
}
