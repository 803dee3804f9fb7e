import cn.ralbelio.gb8a.gbloadapi.GBLoadClient;
import cn.ralbelio.gb8a.gbloadapi.Row;
import cn.ralbelio.gb8a.gbloadapi.Statement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads three rows into test.orders through the load service: java ... LoadExample.java [host] [port]
 */
public class LoadExample {

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8585;

		GBLoadClient client = new GBLoadClient();
		client.connect(host, port, "user", "password");
		Statement stmt = client.startLoad("test", "orders", Arrays.asList("id", "name", "amount"));

		// Each inner array must have one cell per column named in startLoad, because a row with
		// another count is kept as an error row instead of being loaded.
		String[][] orders = { { "1", "apple", "3.50" }, { "2", "pear|plum", "4" }, { "3", "cherry", null } };
		List<Row> rows = new ArrayList<Row>();
		for (String[] order : orders) {
			Row row = new Row(stmt);
			row.beginRow();
			for (String cell : order) {
				if (cell == null) {
					row.appendNull();
				} else {
					row.appendValue(cell);
				}
			}
			row.endRow();
			rows.add(row);
		}
		stmt.addRows(rows);
		client.commit();
		System.out.println("loaded " + rows.size() + " rows, error rows: " + stmt.getDataErrorCount());

		// Release comes before disconnect; GBLoadConnection.close keeps the same order.
		client.release();
		client.disconnect();
	}
}
