/*
 * Stand-in for the database vendor's JDBC message table, which is not available here. It holds
 * only the texts that cn.ralbelio.jdbc.LoadDriver asks for.
 */
package com.gbase.jdbc;

public class Messages {

	public static String getString(String key) {
		if ("NonRegisteringDriver.17".equals(key)) {
			return "Could not reach the load service: ";
		} else if ("NonRegisteringDriver.18".equals(key)) {
			return ". Check the hosts, the port and that the service runs.";
		}
		return key;
	}
}
