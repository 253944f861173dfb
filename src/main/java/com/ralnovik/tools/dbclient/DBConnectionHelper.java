/*
 * Opens a JDBC connection to a ralnovik server through DriverManager, passing user and password as
 * properties.
 */
package com.ralnovik.tools.dbclient;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class DBConnectionHelper {

	public final static int DEFAULT_PORT = 1978;

	/** server 为 host 或 host:port */
	public static Connection connect(String server, String user, String password) throws SQLException {
		Properties info = new Properties();
		info.put("user", user);
		info.put("password", password);
		// Appends the default port only when no colon is present, so "node" becomes
		// "jdbc:ralnovik:@node:1978" while "node:2000" is kept as given.
		String address = server.indexOf(':') < 0 ? server + ":" + DEFAULT_PORT : server;
		return DriverManager.getConnection("jdbc:ralnovik:@" + address, info);
	}
}
