/*
 * Stand-in for the database vendor's JDBC string helpers, which are not available here. It holds
 * only the call that cn.ralbelio.jdbc.LoadDriver makes.
 */
package com.gbase.jdbc;

public class StringUtils {

	public static boolean startsWithIgnoreCase(String s, String prefix) {
		return s.regionMatches(true, 0, prefix, 0, prefix.length());
	}
}
