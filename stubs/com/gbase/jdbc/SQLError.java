/*
 * Stand-in for the database vendor's JDBC error factory, which is not available here. It holds
 * only the call that cn.ralbelio.jdbc.LoadDriver makes.
 */
package com.gbase.jdbc;

import java.sql.SQLException;

public class SQLError {

	public static SQLException createSQLException(String message, String sqlState, Object interceptor) {
		return new SQLException(message, sqlState);
	}
}
