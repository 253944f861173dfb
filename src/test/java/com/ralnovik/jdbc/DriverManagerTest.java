/*
 * Uses the driver through plain JDBC calls to check typed reads, cursor movement, error messages
 * and host failover. One test writes rows of many column types and reads each back with the
 * matching getter. Another checks that bad URLs, missing credentials and a wrong login fail with a
 * message that says why. The last gives several hosts in one URL and expects a connection to the
 * host that answers.
 */
package com.ralnovik.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.Test;


/** The driver as a caller uses it: through DriverManager, against the stand-in server. */
public class DriverManagerTest extends StandInServerTest {

	@Test
	public void createInsertQueryAndRead() throws Exception {
		try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
			// DDL reports 0 updated rows, and the insert of three rows reports 3.
			assertEquals(0, stmt.executeUpdate("create table typed(id int, big bigint, small smallint, d double, "
					+ "r real, price decimal(8,2), name varchar(20), flag boolean, dt date, tm time, ts timestamp, "
					+ "raw varbinary(4))"));
			assertEquals(3, stmt.executeUpdate("insert into typed values "
					+ "(1, 10000000000, 7, 1.5, 2.5, 12.34, 'one', true, '2026-01-02', '03:04:05', '2026-01-02 03:04:05.6', X'0102'), "
					+ "(2, 2, 2, 2, 2, 2, 'two', false, null, null, null, null), "
					+ "(3, 3, 3, 3, 3, 3, 'three', false, null, null, null, null)"));

			ResultSet rs = stmt.executeQuery("select * from typed order by id");
			// A fetch size of 2 for three rows means reading may take more than one fetch, so
			// later cursor moves can't rely on one batch.
			rs.setFetchSize(2);
			ResultSetMetaData meta = rs.getMetaData();
			assertEquals(12, meta.getColumnCount());
			// Column names come back in upper case.
			assertEquals("NAME", meta.getColumnName(7));
			assertEquals(Types.VARCHAR, meta.getColumnType(7));
			// A decimal column is reported as NUMERIC.
			assertEquals(Types.NUMERIC, meta.getColumnType(6));

			assertTrue(rs.next());
			assertEquals(1, rs.getInt("ID"));
			assertEquals(10000000000L, rs.getLong(2));
			assertEquals(7, rs.getShort(3));
			assertEquals(1.5, rs.getDouble(4), 0);
			assertEquals(2.5f, rs.getFloat(5), 0);
			assertEquals(new BigDecimal("12.34"), rs.getBigDecimal(6));
			assertTrue(CloudJavaTypesHelper.isConvertible(Types.DECIMAL, CloudJavaTypes.BIG_DECIMAL));
			// An int column can be read as Long through getObject.
			assertEquals(Long.valueOf(1), rs.getObject(1, Long.class));
			assertEquals("one", rs.getString("name"));
			assertTrue(rs.getBoolean(8));
			assertEquals(Date.valueOf("2026-01-02"), rs.getDate(9));
			assertEquals(Time.valueOf("03:04:05"), rs.getTime(10));
			assertEquals(Timestamp.valueOf("2026-01-02 03:04:05.6"), rs.getTimestamp(11));
			assertArrayEquals(new byte[] { 1, 2 }, rs.getBytes(12));
			assertEquals("12.34", rs.getString(6));

			assertTrue(rs.next());
			assertNull(rs.getDate(9));
			// wasNull tells a SQL null apart from a value, after getDate returned null for row 2.
			assertTrue(rs.wasNull());
			assertTrue(rs.next());
			assertTrue(rs.isLast());
			assertEquals("three", rs.getString(7));
			assertFalse(rs.next());
			assertTrue(rs.isAfterLast());
			// From after-last, previous goes back to row 3; absolute(10) is past the three rows
			// and returns false.
			assertTrue(rs.previous());
			assertEquals(3, rs.getRow());
			assertTrue(rs.absolute(1));
			assertEquals("one", rs.getString(7));
			assertTrue(rs.last());
			assertEquals(3, rs.getInt(1));
			assertFalse(rs.absolute(10));
			rs.close();
			assertTrue(rs.isClosed());
			// A tinyint cast is read with getByte.
			rs = stmt.executeQuery("select cast(5 as tinyint)");
			assertTrue(rs.next());
			assertEquals(5, rs.getByte(1));
		}
	}

	@Test
	public void errorsCarryTheReason() throws Exception {
		// Each case is URL, user, password and a piece the error message must contain: a host
		// missing its '@', a null user, a null password, a wrong login.
		String[][] cases = {
				{ "jdbc:ralnovik:localhost:" + server.getPort(), "system", "CHANGEME", "host should start with @" },
				{ url(), null, "CHANGEME", "user name" },
				{ url(), "system", null, "password" },
				{ url(), "alice", "wrong", "Invalid user name or password" } };
		for (String[] c : cases) {
			try {
				DriverManager.getConnection(c[0], login(c[1], c[2])).close();
				fail(c[3]);
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(c[3]));
			}
		}
		try (Connection conn = DriverManager.getConnection(url(), login("alice", "secret"));
				Statement stmt = conn.createStatement()) {
			try {
				stmt.executeQuery("select * from no_such_table");
				fail();
			} catch (SQLException e) {
				// The unknown table name shows up in upper case in the message.
				assertTrue(e.getMessage(), e.getMessage().contains("NO_SUCH_TABLE"));
			}
			ResultSet rs = stmt.executeQuery("select 1");
			assertTrue(rs.next());
			try {
				// An int value can't be read as a date; the driver refuses the conversion.
				rs.getDate(1);
				fail();
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("Can not convert"));
			}
		}
	}

	@Test
	public void hostsThatCanNotBeReachedAreSkipped() throws Exception {
		int closedPort;
		// Binds port 0 to get a free port and closes the socket, so that port then refuses
		// connections.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// Three hosts joined by ":@": one that can't be resolved, one closed port, then the
		// running server; the query works only if the first two are passed over.
		String url = "jdbc:ralnovik:@no-such-host.invalid:1978:@localhost:" + closedPort + ":@localhost:" + server.getPort();
		try (Connection conn = DriverManager.getConnection(url, login("system", "CHANGEME"));
				ResultSet rs = conn.createStatement().executeQuery("select 42")) {
			assertTrue(rs.next());
			assertEquals(42, rs.getInt(1));
		}
	}
}
