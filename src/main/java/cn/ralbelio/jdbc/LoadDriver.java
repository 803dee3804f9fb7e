/*
 * A java.sql.Driver that registers itself when the class loads and turns "jdbc:gbase:" URLs into
 * GBLoadConnection instances. connect filters by URL prefix, takes the Properties returned by
 * NonRegisteringDriver.parseURL, reads host, port, database and optional failover hosts from them,
 * and hands these to GBLoadConnection.getInstance. acceptsURL and getPropertyInfo delegate to a
 * new NonRegisteringDriver on every call, and the class keeps no state.
 */
package cn.ralbelio.jdbc;

import com.gbase.jdbc.Messages;
import com.gbase.jdbc.NonRegisteringDriver;
import com.gbase.jdbc.SQLError;
import com.gbase.jdbc.StringUtils;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

/**
 * The Java SQL framework allows for multiple database
 * drivers. Each driver should supply a class that implements the Driver
 * interface
 * 
 * <p>
 * The DriverManager will try to load as many drivers as it can find and then
 * for any given connection request, it will ask each driver in turn to try to
 * connect to the target URL.
 * </p>
 * 
 * <p>
 * It is strongly recommended that each Driver class should be small and
 * standalone so that the Driver class can be loaded and queried without
 * bringing in vast quantities of supporting code.
 * </p>
 * 
 * <p>
 * When a Driver class is loaded, it should create an instance of itself and
 * register it with the DriverManager. This means that a user can load and
 * register a driver by doing Class.forName("foo.bah.Driver")
 * </p>
 */
public class LoadDriver implements Driver {
	/*
	 * Register ourselves with the DriverManager
	 */
	static {
		// Any registration failure becomes a RuntimeException, so the class fails to initialise
		// rather than loading unregistered.
		try {
			DriverManager.registerDriver(new LoadDriver());
		} catch (SQLException E) {
            throw new RuntimeException("Can't register driver!");
		}
	}

	/**
	 * Construct a new driver.
	 */
	public LoadDriver() {
	}

	/**
	 * Returns a connection to the server
	 * 
	 * @see Driver#connect(String, Properties)
	 * 
	 * @throws SQLException
	 *             if a database error occurs
	 * @return a Connection
	 */
	public Connection connect(String url, Properties info)
			throws SQLException {
		// A new helper per call; nothing is cached between connections.
		NonRegisteringDriver nrd = new NonRegisteringDriver();

		// Returning null rather than throwing lets DriverManager go on to other drivers for URLs
		// without the jdbc:gbase: prefix.
		if (!checkUrlValid(url)) {
			return null;
		}
		Properties props = null;
		if ((props = nrd.parseURL(url, info)) == null) {
			return null;
		}

		try {
			// HOST defaults to localhost and PORT to 8585; a non-numeric PORT throws
			// NumberFormatException, which the generic catch below wraps.
			String hosts = props.getProperty("HOST", "localhost");
			int port = Integer.parseInt(props.getProperty("PORT", "8585"));
	        String db = props.getProperty("DBNAME");
			String failoverEnable = props.getProperty("failoverEnable");
	        // With failoverEnable "true" in any case, hostList is appended after a ';', e.g. HOST
	        // h1 and hostList "h2;h3" give hosts "h1;h2;h3".
	        if(failoverEnable!=null && failoverEnable.equalsIgnoreCase("true")){
	        	String hostList = props.getProperty("hostList");
		        if(hostList!=null &&  hostList.split(";").length>0){
		        	hosts = hosts + ";" + hostList;
		        }
	        }
			// hosts may hold several ';'-separated names; url is passed along unchanged.
			Connection newConn = GBLoadConnection.getInstance(hosts, port, props, db, url);
			return newConn;
		} catch (SQLException sqlEx) {
			// Don't wrap SQLExceptions, throw
			// them un-changed.
			throw sqlEx;
		} catch (Exception ex) {
			// Any other exception becomes an SQLException with SQLState 08001, keeping the
			// original as its cause.
			SQLException sqlEx = SQLError.createSQLException(Messages
					.getString("NonRegisteringDriver.17") + ex.toString()
					+ Messages.getString("NonRegisteringDriver.18"),
					"08001", null);
			sqlEx.initCause(ex);

			throw sqlEx;
		}

	}

	/**
	 * Returns true if the driver thinks that it can open a connection to the
	 * given URL. Typically drivers will return true if they understand the
	 * subprotocol specified in the URL and false if they don't.
	 * 
	 * @see Driver#acceptsURL
	 * 
	 * @param url
	 *            the URL of the driver
	 * 
	 * @return true if this driver accepts the given URL
	 * 
	 * @exception SQLException
	 *                if a database access error occurs
	 */
	public boolean acceptsURL(String url) throws SQLException {
		// Acceptance rests only on parseURL returning non-null; checkUrlValid is not consulted
		// here.
		NonRegisteringDriver nrd = new NonRegisteringDriver();
		if (nrd.parseURL(url, null) != null) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * The getPropertyInfo method is intended to allow a generic GUI tool to
	 * discover what properties it should prompt a human for in order to get
	 * enough information to connect to a database. Note that depending on the
	 * values the human has supplied so far, additional values may become
	 * necessary, so it may be necessary to iterate though several calls to the
	 * getPropertyInfo method.
	 * 
	 * @param url
	 *            the Url of the database to connect to
	 * @param info
	 *            a proposed list of tag/value pairs that will be sent on
	 *            connect open.
	 * @return An array of DriverPropertyInfo objects describing possible
	 *         properties. This array may be an empty array if no properties are
	 *         required
	 * @exception SQLException
	 *                if a database access error occurs
	 */
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
			throws SQLException {
		NonRegisteringDriver nrd = new NonRegisteringDriver();
		return nrd.getPropertyInfo(url, info);
	}

	/**
	 * Get's the drivers major version number
	 * 
	 * @return the drivers major version number
	 */
	public int getMajorVersion() {
		return 8;
	}

	/**
	 * Get's the drivers minor version number
	 * 
	 * @return the drivers minor version number
	 */
	public int getMinorVersion() {
		return 3;
	}

	/**
	 * This driver does not report itself as JDBC compliant.
	 * 
	 * @return false
	 */
	public boolean jdbcCompliant() {
		return false;
	}

	/**
	 * This driver does not log through java.util.logging.
	 */
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("getParentLogger");
	}

	/**
	 * 校验url是否合法
	 * @param url
	 * @return
	 */
	protected boolean checkUrlValid(String url){
        // The prefix match ignores case, so "JDBC:GBASE:..." passes; null is rejected.
        boolean validFlag = false;
        
        if (url != null && StringUtils.startsWithIgnoreCase(url, "jdbc:gbase:")) {
            validFlag = true;
        }
        return validFlag;
	}

}
