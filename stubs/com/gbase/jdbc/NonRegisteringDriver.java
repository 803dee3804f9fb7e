/*
 * Stand-in for the database vendor's JDBC class of this name, which is not available here. It
 * holds only what cn.ralbelio.jdbc.LoadDriver calls: the parsing of a
 * jdbc:gbase://host[:port][/db][?key=value&key=value] URL into properties.
 */
package com.gbase.jdbc;

import java.sql.DriverPropertyInfo;
import java.util.Properties;

public class NonRegisteringDriver {

	private static final String URL_PREFIX = "jdbc:gbase://";

	/**
	 * @return null unless the URL starts with jdbc:gbase://; else the defaults' entries plus
	 *         HOST, PORT and DBNAME where the URL gives them, and each query key=value.
	 */
	public Properties parseURL(String url, Properties defaults) {
		if (url == null || !StringUtils.startsWithIgnoreCase(url, URL_PREFIX)) {
			return null;
		}
		Properties props = new Properties();
		if (defaults != null) {
			props.putAll(defaults);
		}
		String rest = url.substring(URL_PREFIX.length());
		int query = rest.indexOf('?');
		if (query >= 0) {
			for (String pair : rest.substring(query + 1).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					props.setProperty(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
			rest = rest.substring(0, query);
		}
		int slash = rest.indexOf('/');
		if (slash >= 0) {
			if (slash + 1 < rest.length()) {
				props.setProperty("DBNAME", rest.substring(slash + 1));
			}
			rest = rest.substring(0, slash);
		}
		int colon = rest.indexOf(':');
		if (colon >= 0) {
			props.setProperty("PORT", rest.substring(colon + 1));
			rest = rest.substring(0, colon);
		}
		if (rest.length() > 0) {
			props.setProperty("HOST", rest);
		}
		return props;
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		Properties props = parseURL(url, info);
		String[] names = { "HOST", "PORT", "DBNAME", "user", "password" };
		DriverPropertyInfo[] infos = new DriverPropertyInfo[names.length];
		for (int i = 0; i < names.length; i++) {
			infos[i] = new DriverPropertyInfo(names[i], props == null ? null : props.getProperty(names[i]));
		}
		return infos;
	}
}
