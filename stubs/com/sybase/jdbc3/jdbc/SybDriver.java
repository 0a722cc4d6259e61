package com.sybase.jdbc3.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import com.sybase.asa.debugger.Server;

/**
 * Stand-in for the jConnect JDBC driver: registers itself with DriverManager when loaded and
 * connects jdbc:sybase:Tds:&lt;host&gt;:&lt;port&gt; to an in-process {@link Server}, one for each
 * host:port, made on its first connect. The user is kept and the password is not checked; a
 * remotepwd property of the form ",,con=&lt;name&gt;" names the connection.
 */
public class SybDriver implements Driver {

	private static final String					PREFIX		= "jdbc:sybase:Tds:";
	private static final String					NAME		= ",,con=";
	private static final Map<String, Server>	SERVERS		= new ConcurrentHashMap<>();

	static {
		try {
			DriverManager.registerDriver(new SybDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		String remotePassword = info.getProperty("remotepwd", "");
		String name = remotePassword.startsWith(NAME) ? remotePassword.substring(NAME.length()) : "";
		return SERVERS.computeIfAbsent(url.substring(PREFIX.length()).toLowerCase(), address -> new Server())
				.connect(info.getProperty("user"), name);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.matches("(?i)" + PREFIX + "[^:]+:\\d+");
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		// This stub reports no connection properties, unlike jConnect, whose driver describes the
		// properties it accepts.
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
