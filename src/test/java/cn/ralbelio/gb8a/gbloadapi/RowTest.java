/*
 * Checks how Row renders rows as text, and that its begin, append and end calls must come in that
 * order or throw GBLoadException.
 */
package cn.ralbelio.gb8a.gbloadapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Test;

public class RowTest {

	private interface Call {
		void run() throws GBLoadException;
	}

	private static void assertFails(Call call) {
		try {
			call.run();
			fail("call out of order");
		} catch (GBLoadException e) {
			// expected
		}
	}

	@Test
	public void writesQuotedEscapedCellsAndKeepsTheCallOrder() throws Exception {
		Statement stmt = new Statement("test", "orders", Collections.<String> emptyList(), null);
		stmt.setTableMetadata(new TableMetadata());
		final Row row = new Row(stmt);
		row.beginRow();
		row.appendValue("a|b'c\\d\r\ne");
		row.appendNull();
		row.appendValue("");
		row.endRow();
		row.beginRow();
		row.appendValue("x");
		row.endRow();
		// Each cell is single-quoted with |, ', \, CR and LF escaped by a backslash; null becomes
		// an unquoted \N, and every row ends in a newline.
		assertEquals("'a\\|b\\'c\\\\d\\r\\ne'|\\N|''\n'x'\n", row.toString());

		// Outside a row, endRow and appendValue fail; inside one, beginRow fails.
		assertFails(row::endRow);
		assertFails(() -> row.appendValue("y"));
		row.beginRow();
		assertFails(row::beginRow);
	}
}
