/*
 * Builds text rows for loading: each cell is wrapped in single quotes with special characters
 * escaped, cells are joined by a delimiter, nulls are written as \N, and endRow ends a row with a
 * newline. beginRow, the append calls and endRow must come in that order. Rows accumulate in one
 * buffer until reset, and getBytes or length give its encoded form. The raw value of the cell at
 * the statement's hash column index is kept for getHashColumnValue.
 */
package cn.ralbelio.gb8a.gbloadapi;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class Row {
	private final static Logger logger = Logger.getLogger(Row.class);
	private char m_delimiter = '|';
	private StringBuilder m_data;
	private int m_cols;
	private String m_encoding = "utf-8";
	private String m_hashColumnValue;
	/**
	 * Stays -1 unless set from a Statement; m_cols never equals -1, so no cell is recorded in that
	 * case.
	 */
	private int m_hashColumnIndex = -1;
	private boolean m_hasBegin;

	private Row() {
		reset();
	}
	
	/**
	 * Takes the hash column index from the statement so appendValue can capture that cell's value.
	 */
	public Row(Statement stmt) {
		this();
		m_hashColumnIndex = stmt.getHashColumnIndex();
	}

	public String getHashColumnValue()
	{
		return m_hashColumnValue;
	}
	
	/**
	 * Clears every buffered row, not only the current one, and leaves the delimiter and encoding
	 * unchanged.
	 */
	public void reset() {
		m_cols = 0;
		m_hashColumnValue = null;
		m_hasBegin = false;
		m_data = new StringBuilder(2048);
	}

	public void setDelimiter(char delimiter) {
		m_delimiter = delimiter;
	}

	public char getDelimiter() {
		return m_delimiter;
	}

	/**
	 * Resets the column count so the row's first cell gets no leading delimiter; a second call
	 * before endRow throws.
	 */
	public void beginRow() throws GBLoadException {
		if (m_hasBegin) {
			throw new GBLoadException("call beginRow duplicated.");
		}
		m_cols = 0;
		m_hasBegin = true;
	}

	public void endRow() throws GBLoadException {
		if (!m_hasBegin) {
			throw new GBLoadException("should call beginRow firstly.");
		}
		m_data.append("\n");
		m_hasBegin = false;
	}

	/**
	 * Append a cell into this row.
	 * 
	 * @param val
	 * @throws GBLoadException
	 */
	public void appendValue(String val) throws GBLoadException {
		if (!m_hasBegin) {
			throw new GBLoadException("method Row.beginRow has not been called.");
		}
		// For cells a|b and x with delimiter |, the row text becomes 'a\|b'|'x'. A null val makes
		// convert throw NullPointerException.
		if (m_cols > 0) {
			m_data.append(m_delimiter);
		}
		m_data.append('\'');
		m_data.append(convert(val));
		m_data.append('\'');
		// The raw value, not the escaped one, is kept as the hash column value.
		if (m_cols == m_hashColumnIndex) {
			m_hashColumnValue = val;
		}
		m_cols++;
	}

	/**
	 * set this cell to be null, written as \N. if first column is null, the
	 * row text is like below: <code>\N|1</code>
	 */
	public void appendNull() {
		if (m_cols > 0) {
			m_data.append(m_delimiter);
		}
		// Written without quotes, unlike the cells from appendValue.
		m_data.append("\\N");
		m_cols++;
	}

	@Override
	public String toString() {
		return m_data.toString();
	}

	/*
	 * Row text encoded with this row's encoding.
	 */
	public byte[] getBytes() throws UnsupportedEncodingException {
		return m_data.toString().getBytes(m_encoding);
	}

	/**
	 * Get length of this row.
	 * 
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public int length() throws UnsupportedEncodingException {
		int rv = -1;
		try {
			// Counts bytes in the chosen encoding, not chars: the row 'é' plus its newline is 5
			// bytes in utf-8.
			rv = m_data.toString().getBytes(m_encoding).length;
		} catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage());
			throw e;
		}
		return rv;
	}

	/**
	 * Escapes \r, \n, quote, backslash and the delimiter with a backslash.
	 * @param val
	 * @return
	 */
	private String convert(String val) {
		// An empty cell is returned unchanged and is written as ''.
		if(val.length() <= 0)
		{
			return val;
		}
		StringBuffer str = new StringBuffer(val);
		LinkedList<Character> list = new LinkedList<Character>();
		for (int i = 0; i < str.length(); i++) {
			if ('\r' == str.charAt(i)) {
				list.add('\\');
				list.add('r');
			} else if ('\n' == str.charAt(i)) {
				list.add('\\');
				list.add('n');
			} else if ('\'' == str.charAt(i)) {
				list.add('\\');
				list.add('\'');
			} else if ('\\' == str.charAt(i)) {
				list.add('\\');
				list.add('\\');
			} else if (m_delimiter == str.charAt(i)) {
				list.add('\\');
				list.add(m_delimiter);
			} else {
				list.add(str.charAt(i));
			}

		}
		str.delete(0, str.length());
		for (int i = 0; i < list.size(); i++) {
			str.append(list.get(i));
		}
		return str.toString();
	}

	public String getEncoding() {
		return m_encoding;
	}

	/**
	 * Affects getBytes and length; an unknown encoding name makes both throw
	 * UnsupportedEncodingException.
	 */
	public void setEncoding(String m_encoding) {
		this.m_encoding = m_encoding;
	}
}
