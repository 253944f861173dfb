/*
 * Gives each subclass one server per test class, started before its first test on a system-chosen
 * port and stopped after its last. The url, login and connect helpers are how every test reaches
 * that server.
 */
package com.ralnovik.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.ralnovik.server.CloudServer;

/** Starts the stand-in server on a free port for the tests of a class. */
public abstract class StandInServerTest {

	static CloudServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new CloudServer(0, "alice=secret").start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	static String url() {
		return "jdbc:ralnovik:@localhost:" + server.getPort();
	}

	/**
	 * Leaves out a null user or password, so a caller can build a login with that property
	 * missing.
	 */
	static Properties login(String user, String password) {
		Properties info = new Properties();
		if (user != null)
			info.put("user", user);
		if (password != null)
			info.put("password", password);
		return info;
	}

	static Connection connect() throws SQLException {
		return DriverManager.getConnection(url(), login("system", "CHANGEME"));
	}
}
