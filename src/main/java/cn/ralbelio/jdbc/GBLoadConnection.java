/*
 * Lets JDBC code load rows through a GBLoadClient, but only by parameterised single-table INSERTs.
 * prepareStatement matches the SQL against a regex, starts a load on the client for the named
 * table, and wraps the resulting load Statement in a GBLoadPreparedStatement sized by the number
 * of '?' marks. Every statement of one connection shares the one client, so commit, rollback and
 * close act on all loads at once. Statements read getAutoCommit after each execute to decide
 * whether to commit. Failures arrive either as nonzero return codes, turned into SQLException by
 * check, or as GBLoadException and IOException, wrapped by error; every other Connection feature
 * throws SQLFeatureNotSupportedException.
 */
package cn.ralbelio.jdbc;

import cn.ralbelio.gb8a.gbloadapi.GBLoadClient;
import cn.ralbelio.gb8a.gbloadapi.GBLoadException;

import java.io.IOException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A JDBC connection over one GBLoadClient. It only loads rows, through prepared statements of
 * the form INSERT INTO table [(col, ...)] VALUES (?, ...); commit and rollback act on all of
 * them.
 */
public class GBLoadConnection implements Connection {

	/**
	 * Group 1 is the table, group 2 the optional text inside the column parentheses, and group 3
	 * the '?' list; for "insert into orders (id, name) values (?, ?);" they are orders, "id, name"
	 * and "?, ?". \w+ admits no dot, so a qualified name such as db.orders does not match.
	 */
	private static final Pattern INSERT = Pattern.compile(
			"\\s*INSERT\\s+INTO\\s+(\\w+)\\s*(?:\\(([^)]*)\\))?\\s*VALUES\\s*\\((\\s*\\?\\s*(?:,\\s*\\?\\s*)*)\\)\\s*;?\\s*",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Owned by this connection: close releases and disconnects it, and every prepared statement
	 * starts its load on it.
	 */
	private final GBLoadClient client;
	/**
	 * Database name passed to every startLoad and returned as the catalog.
	 */
	private final String db;
	/**
	 * Starts true as JDBC expects, so each executeUpdate or executeBatch commits unless the caller
	 * turns this off.
	 */
	private boolean autoCommit = true;
	private boolean closed = false;

	/**
	 * Private, so instances come only from getInstance after connect has returned without
	 * throwing.
	 */
	private GBLoadConnection(GBLoadClient client, String db) {
		this.client = client;
		this.db = db;
	}

	/**
	 * Connects a new GBLoadClient to the first host of the ';'-separated list that answers.
	 */
	public static Connection getInstance(String hosts, int port, Properties props, String db, String url)
			throws SQLException, GBLoadException {
		GBLoadClient client = new GBLoadClient();
		// Credentials come from the "user" and "password" properties; if connect throws, no
		// connection object is created.
		client.connect(hosts, port, props.getProperty("user"), props.getProperty("password"));
		return new GBLoadConnection(client, db);
	}

	static SQLFeatureNotSupportedException unsupported() {
		return new SQLFeatureNotSupportedException("not supported by the load driver");
	}

	/**
	 * Keeps the cause's message as the SQLException message and the cause itself for the stack
	 * trace.
	 */
	static SQLException error(Exception e) {
		return new SQLException(e.getMessage(), e);
	}

	/**
	 * Every client call that reports by code passes through here; 0 is success, and any other
	 * value, e.g. -1 from commit, becomes "commit failed: -1".
	 */
	static void check(int rv, String what) throws SQLException {
		if (rv != 0) {
			throw new SQLException(what + " failed: " + rv);
		}
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		Matcher m = INSERT.matcher(sql);
		if (!m.matches()) {
			// matches() must cover the whole string, so trailing SQL after the VALUES list or a
			// second statement is rejected here.
			throw new SQLException("only INSERT INTO table [(col, ...)] VALUES (?, ...) can be loaded: " + sql);
		}
		List<String> columns = new ArrayList<String>();
		// With no column list, an empty list is passed to startLoad.
		if (m.group(2) != null) {
			// Names are split on commas and trimmed, so "id , name" gives id and name.
			for (String column : m.group(2).split(",")) {
				columns.add(column.trim());
			}
		}
		try {
			cn.ralbelio.gb8a.gbloadapi.Statement statement = client.startLoad(db, m.group(1), columns);
			// A null Statement from startLoad is turned into an exception here, so a
			// GBLoadPreparedStatement never holds a null Statement.
			if (statement == null) {
				throw new SQLException("prepare of the load failed: " + sql);
			}
			// The parameter count is the number of comma-separated parts of group 3, so "?, ?, ?"
			// gives 3.
			return new GBLoadPreparedStatement(this, statement, m.group(3).split(",").length);
		} catch (GBLoadException e) {
			throw error(e);
		}
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// Switching from manual to automatic commits the pending work first, as JDBC requires;
		// setting false or setting the same value commits nothing.
		if (autoCommit && !this.autoCommit) {
			commit();
		}
		this.autoCommit = autoCommit;
	}

	public boolean getAutoCommit() throws SQLException {
		return autoCommit;
	}

	public void commit() throws SQLException {
		try {
			// Commits through the client, so rows loaded by every statement of this connection are
			// committed together.
			check(client.commit(), "commit");
		} catch (IOException | GBLoadException e) {
			throw error(e);
		}
	}

	public void rollback() throws SQLException {
		try {
			// Like commit, this acts on the client and so undoes the uncommitted rows of all
			// statements.
			check(client.rollback(), "rollback");
		} catch (IOException | GBLoadException e) {
			throw error(e);
		}
	}

	public void close() throws SQLException {
		// Repeated close calls return here without touching the client again.
		if (closed) {
			return;
		}
		try {
			client.release();
			client.disconnect();
		} catch (IOException | GBLoadException e) {
			throw error(e);
		} finally {
			// Set even when release or disconnect throws, so a failed close still counts as closed
			// and is not retried.
			closed = true;
		}
	}

	public boolean isClosed() throws SQLException {
		return closed;
	}

	public String getCatalog() throws SQLException {
		// The database given at creation; setCatalog is unsupported, so this never changes.
		return db;
	}

	/**
	 * Wrapper.unwrap of a JDBC object over the object it wraps.
	 */
	static <T> T unwrap(Class<T> iface, Object jdbcObject, Object wrapped) throws SQLException {
		// This object is checked before the wrapped one, so unwrap(Connection.class) returns the
		// connection itself and unwrap(GBLoadClient.class) returns the client.
		for (Object candidate : new Object[] { jdbcObject, wrapped }) {
			if (iface.isInstance(candidate)) {
				return iface.cast(candidate);
			}
		}
		throw new SQLException("not a wrapper for " + iface.getName());
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return unwrap(iface, this, client);
	}

	/**
	 * Checks the same two objects as unwrap, so isWrapperFor is true exactly when unwrap would
	 * succeed.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this) || iface.isInstance(client);
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		// The interface allows only SQLClientInfoException here, so unsupported() cannot be used;
		// the null map means no property failures are listed.
		throw new SQLClientInfoException("not supported by the load driver", null);
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		throw new SQLClientInfoException("not supported by the load driver", null);
	}

	/**
	 * Every remaining Connection method throws SQLFeatureNotSupportedException, including
	 * createStatement and the prepareStatement overloads that take options.
	 */
	public void abort(Executor executor) throws SQLException { throw unsupported(); }
	public void clearWarnings() throws SQLException { throw unsupported(); }
	public Array createArrayOf(String name, Object[] elements) throws SQLException { throw unsupported(); }
	public Blob createBlob() throws SQLException { throw unsupported(); }
	public Clob createClob() throws SQLException { throw unsupported(); }
	public NClob createNClob() throws SQLException { throw unsupported(); }
	public SQLXML createSQLXML() throws SQLException { throw unsupported(); }
	public Statement createStatement() throws SQLException { throw unsupported(); }
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException { throw unsupported(); }
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw unsupported(); }
	public Struct createStruct(String name, Object[] elements) throws SQLException { throw unsupported(); }
	public Properties getClientInfo() throws SQLException { throw unsupported(); }
	public String getClientInfo(String name) throws SQLException { throw unsupported(); }
	public int getHoldability() throws SQLException { throw unsupported(); }
	public DatabaseMetaData getMetaData() throws SQLException { throw unsupported(); }
	public int getNetworkTimeout() throws SQLException { throw unsupported(); }
	public String getSchema() throws SQLException { throw unsupported(); }
	public int getTransactionIsolation() throws SQLException { throw unsupported(); }
	public Map<String, Class<?>> getTypeMap() throws SQLException { throw unsupported(); }
	public SQLWarning getWarnings() throws SQLException { throw unsupported(); }
	public boolean isReadOnly() throws SQLException { throw unsupported(); }
	public boolean isValid(int timeout) throws SQLException { throw unsupported(); }
	public String nativeSQL(String sql) throws SQLException { throw unsupported(); }
	public CallableStatement prepareCall(String sql) throws SQLException { throw unsupported(); }
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { throw unsupported(); }
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw unsupported(); }
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { throw unsupported(); }
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { throw unsupported(); }
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { throw unsupported(); }
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw unsupported(); }
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw unsupported(); }
	public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw unsupported(); }
	public void rollback(Savepoint savepoint) throws SQLException { throw unsupported(); }
	public void setCatalog(String name) throws SQLException { throw unsupported(); }
	public void setHoldability(int holdability) throws SQLException { throw unsupported(); }
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw unsupported(); }
	public void setReadOnly(boolean enable) throws SQLException { throw unsupported(); }
	public Savepoint setSavepoint() throws SQLException { throw unsupported(); }
	public Savepoint setSavepoint(String name) throws SQLException { throw unsupported(); }
	public void setSchema(String name) throws SQLException { throw unsupported(); }
	public void setTransactionIsolation(int level) throws SQLException { throw unsupported(); }
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
}
