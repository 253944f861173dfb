package com.ralnovik.server.jdbc;

import com.ralnovik.jdbc.internal.CloudInternalConnection;

import java.sql.SQLException;
import java.util.Properties;

import org.h2.jdbc.JdbcConnection;

/**
 * STAND-IN: the real server's in-process connection is not in this tree.
 * This one is a connection straight to the stand-in server's embedded H2 database.
 */
public class CloudServerInternalConnection extends JdbcConnection implements CloudInternalConnection {

	public CloudServerInternalConnection() throws SQLException {
		super(System.getProperty("ralnovik.internal.url", "jdbc:h2:mem:ralnovik"), new Properties(), "sa", "", false);
	}

	/** CloudDriver hands out this one connection, which the server owns: a caller's close leaves it open. */
	@Override
	public void close() {
	}
}
