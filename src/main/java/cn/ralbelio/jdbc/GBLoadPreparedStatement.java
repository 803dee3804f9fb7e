/*
 * Turns JDBC parameter setting and execution into rows of one load Statement. Setters store each
 * parameter as text in values, and row() copies that array into a new Row, writing a null element
 * as NULL. executeUpdate sends one such Row at once, while addBatch keeps Rows in batch until
 * executeBatch sends them with one addRows call. After either send, the statement commits the load
 * itself if the owning connection is in auto-commit mode. Non-zero return codes and load-API
 * exceptions all surface as SQLException through GBLoadConnection's helpers.
 */
package cn.ralbelio.jdbc;

import cn.ralbelio.gb8a.gbloadapi.GBLoadException;
import cn.ralbelio.gb8a.gbloadapi.Row;
import cn.ralbelio.gb8a.gbloadapi.Statement;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * A prepared INSERT on a GBLoadConnection: each row of parameters becomes one Row of the load
 * Statement started for it.
 */
class GBLoadPreparedStatement implements PreparedStatement {

	/**
	 * Read only for its auto-commit flag.
	 */
	private final GBLoadConnection connection;
	/**
	 * The load started by GBLoadConnection.prepareStatement for this INSERT; it receives every
	 * row, commits under auto-commit, and is released by close.
	 */
	private final Statement statement;
	// one text per ?, null for NULL
	private final String[] values;
	/**
	 * Rows already built by addBatch, in call order; executeBatch empties it whether or not the
	 * send succeeds.
	 */
	private final List<Row> batch = new ArrayList<Row>();
	/**
	 * Only set and reported by isClosed; no other method checks it.
	 */
	private boolean closed = false;

	GBLoadPreparedStatement(GBLoadConnection connection, Statement statement, int parameterCount) {
		this.connection = connection;
		this.statement = statement;
		// The size is the number of '?' marks in the SQL, which fixes how many cells every row
		// gets.
		this.values = new String[parameterCount];
	}

	private void set(int parameterIndex, Object x) throws SQLException {
		// Indexes are 1-based, as in JDBC; with 3 parameters, index 0 or 4 is rejected and 1 to 3
		// map to slots 0 to 2.
		if (parameterIndex < 1 || parameterIndex > values.length) {
			throw new SQLException("no parameter " + parameterIndex);
		}
		// Values go as toString text, so setInt(1, 5) stores "5", setBoolean(2, true) stores
		// "true" and setDouble(3, 3.5) stores "3.5".
		values[parameterIndex - 1] = x == null ? null : x.toString();
	}

	/**
	 * Builds a Row from the current values without clearing them, so a parameter that is not set
	 * again before the next row keeps its old value.
	 */
	private Row row() throws SQLException {
		try {
			Row row = new Row(statement);
			// The row must be opened with beginRow before cells are appended and closed with
			// endRow afterwards.
			row.beginRow();
			// Cells go in parameter order, one per '?', so cell n is the nth placeholder.
			for (String value : values) {
				if (value == null) {
					row.appendNull();
				} else {
					row.appendValue(value);
				}
			}
			row.endRow();
			return row;
		} catch (GBLoadException e) {
			throw GBLoadConnection.error(e);
		}
	}

	/**
	 * Commits through the load Statement, not the client, after a successful send; a non-zero code
	 * throws as "commit failed".
	 */
	private void commitIfAuto() throws SQLException, IOException, GBLoadException {
		if (connection.getAutoCommit()) {
			GBLoadConnection.check(statement.commit(), "commit");
		}
	}

	public void addBatch() throws SQLException {
		// The Row is built now, so later setter calls do not change a row that is already batched.
		batch.add(row());
	}

	public void clearBatch() throws SQLException {
		// Drops batched rows that were never sent; parameters stay as set.
		batch.clear();
	}

	public void clearParameters() throws SQLException {
		// Resets every slot to null, so a row built now without new setter calls loads all NULLs.
		Arrays.fill(values, null);
	}

	public int[] executeBatch() throws SQLException {
		try {
			// The whole batch goes in one addRows call; a non-zero code throws before any commit.
			GBLoadConnection.check(statement.addRows(batch), "load");
			commitIfAuto();
			// The count is taken before the finally block clears the batch; three rows give {1, 1,
			// 1}, and an empty batch gives an empty array.
			int[] counts = new int[batch.size()];
			Arrays.fill(counts, 1);
			return counts;
		} catch (IOException | GBLoadException e) {
			throw GBLoadConnection.error(e);
		} finally {
			// Runs on failure too, so rows of a failed batch are dropped and must be added again.
			batch.clear();
		}
	}

	public int executeUpdate() throws SQLException {
		try {
			// row() runs first and can throw SQLException from the load API before anything is
			// sent.
			GBLoadConnection.check(statement.addRow(row()), "load");
			commitIfAuto();
			// Reports 1 once the row is accepted; rows the load keeps as error rows are still
			// counted here.
			return 1;
		} catch (IOException | GBLoadException e) {
			throw GBLoadConnection.error(e);
		}
	}

	public void close() throws SQLException {
		try {
			// Releases only this load Statement; the client connection stays open.
			statement.release();
		} catch (GBLoadException e) {
			throw GBLoadConnection.error(e);
		} finally {
			// Set even if release throws, so isClosed reports true after any close attempt.
			closed = true;
		}
	}

	public boolean isClosed() throws SQLException {
		return closed;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Checks this object first, so unwrap(PreparedStatement.class) returns this, while
		// unwrap(Statement.class) of the load API returns the wrapped load Statement.
		return GBLoadConnection.unwrap(iface, this, statement);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Checks the same two objects as unwrap, so the two methods agree.
		return iface.isInstance(this) || iface.isInstance(statement);
	}

	/**
	 * The SQL type is ignored, since any null parameter is written as NULL.
	 */
	public void setNull(int parameterIndex, int sqlType) throws SQLException { set(parameterIndex, null); }
	public void setString(int parameterIndex, String x) throws SQLException { set(parameterIndex, x); }
	/**
	 * Primitive arguments are boxed before set, so they are stored in their wrapper's toString
	 * form.
	 */
	public void setBoolean(int parameterIndex, boolean x) throws SQLException { set(parameterIndex, x); }
	public void setByte(int parameterIndex, byte x) throws SQLException { set(parameterIndex, x); }
	public void setShort(int parameterIndex, short x) throws SQLException { set(parameterIndex, x); }
	public void setInt(int parameterIndex, int x) throws SQLException { set(parameterIndex, x); }
	public void setLong(int parameterIndex, long x) throws SQLException { set(parameterIndex, x); }
	public void setFloat(int parameterIndex, float x) throws SQLException { set(parameterIndex, x); }
	public void setDouble(int parameterIndex, double x) throws SQLException { set(parameterIndex, x); }
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException { set(parameterIndex, x); }
	public void setDate(int parameterIndex, Date x) throws SQLException { set(parameterIndex, x); }
	public void setTime(int parameterIndex, Time x) throws SQLException { set(parameterIndex, x); }
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException { set(parameterIndex, x); }
	/**
	 * Any object is accepted and stored as its toString text.
	 */
	public void setObject(int parameterIndex, Object x) throws SQLException { set(parameterIndex, x); }

	/**
	 * Every other PreparedStatement method throws SQLFeatureNotSupportedException, including
	 * execute, executeQuery and the stream, LOB and Calendar setters.
	 */
	public void addBatch(String sql) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void cancel() throws SQLException { throw GBLoadConnection.unsupported(); }
	public void clearWarnings() throws SQLException { throw GBLoadConnection.unsupported(); }
	public void closeOnCompletion() throws SQLException { throw GBLoadConnection.unsupported(); }
	public boolean execute() throws SQLException { throw GBLoadConnection.unsupported(); }
	public boolean execute(String sql) throws SQLException { throw GBLoadConnection.unsupported(); }
	public boolean execute(String sql, String[] columnNames) throws SQLException { throw GBLoadConnection.unsupported(); }
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException { throw GBLoadConnection.unsupported(); }
	public boolean execute(String sql, int[] columnIndexes) throws SQLException { throw GBLoadConnection.unsupported(); }
	public ResultSet executeQuery() throws SQLException { throw GBLoadConnection.unsupported(); }
	public ResultSet executeQuery(String sql) throws SQLException { throw GBLoadConnection.unsupported(); }
	public int executeUpdate(String sql) throws SQLException { throw GBLoadConnection.unsupported(); }
	public int executeUpdate(String sql, String[] columnNames) throws SQLException { throw GBLoadConnection.unsupported(); }
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException { throw GBLoadConnection.unsupported(); }
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException { throw GBLoadConnection.unsupported(); }
	public Connection getConnection() throws SQLException { throw GBLoadConnection.unsupported(); }
	public int getFetchDirection() throws SQLException { throw GBLoadConnection.unsupported(); }
	public int getFetchSize() throws SQLException { throw GBLoadConnection.unsupported(); }
	public ResultSet getGeneratedKeys() throws SQLException { throw GBLoadConnection.unsupported(); }
	public int getMaxFieldSize() throws SQLException { throw GBLoadConnection.unsupported(); }
	public int getMaxRows() throws SQLException { throw GBLoadConnection.unsupported(); }
	public ResultSetMetaData getMetaData() throws SQLException { throw GBLoadConnection.unsupported(); }
	public boolean getMoreResults() throws SQLException { throw GBLoadConnection.unsupported(); }
	public boolean getMoreResults(int current) throws SQLException { throw GBLoadConnection.unsupported(); }
	public ParameterMetaData getParameterMetaData() throws SQLException { throw GBLoadConnection.unsupported(); }
	public int getQueryTimeout() throws SQLException { throw GBLoadConnection.unsupported(); }
	public ResultSet getResultSet() throws SQLException { throw GBLoadConnection.unsupported(); }
	public int getResultSetConcurrency() throws SQLException { throw GBLoadConnection.unsupported(); }
	public int getResultSetHoldability() throws SQLException { throw GBLoadConnection.unsupported(); }
	public int getResultSetType() throws SQLException { throw GBLoadConnection.unsupported(); }
	public int getUpdateCount() throws SQLException { throw GBLoadConnection.unsupported(); }
	public SQLWarning getWarnings() throws SQLException { throw GBLoadConnection.unsupported(); }
	public boolean isCloseOnCompletion() throws SQLException { throw GBLoadConnection.unsupported(); }
	public boolean isPoolable() throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setArray(int parameterIndex, Array x) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setBlob(int parameterIndex, Blob x) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setBlob(int parameterIndex, InputStream x) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setBytes(int parameterIndex, byte[] x) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setCharacterStream(int parameterIndex, Reader x) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setClob(int parameterIndex, Clob x) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setClob(int parameterIndex, Reader x) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setClob(int parameterIndex, Reader x, long length) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setCursorName(String name) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setEscapeProcessing(boolean enable) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setFetchDirection(int direction) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setFetchSize(int rows) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setMaxFieldSize(int max) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setMaxRows(int max) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setNClob(int parameterIndex, NClob x) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setNClob(int parameterIndex, Reader x) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setNClob(int parameterIndex, Reader x, long length) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setNString(int parameterIndex, String x) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setPoolable(boolean enable) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setQueryTimeout(int seconds) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setRef(int parameterIndex, Ref x) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setRowId(int parameterIndex, RowId x) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setURL(int parameterIndex, URL x) throws SQLException { throw GBLoadConnection.unsupported(); }
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException { throw GBLoadConnection.unsupported(); }
}
