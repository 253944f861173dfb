/*
 * Tests incremental logs, lookups by primary key, client info and cancelling a statement. The
 * records helper turns the log result set into CloudLogRecord objects that redoIncrementalLogs can
 * apply again. The log test takes a checkpoint, makes changes, and then checks that redo puts back
 * only what was committed. The cancel test starts a long query on another thread and polls from a
 * second connection until the server lists it, so cancel comes while the query runs.
 */
package com.ralnovik.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.ClientInfoStatus;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/** Incremental logs, records by primary key, client info and statement cancel. */
public class LogsKeysAndCancelTest extends StandInServerTest {

	/**
	 * The table text goes straight after "from", so callers can add a where clause to it.
	 */
	static int count(Statement stmt, String table) throws SQLException {
		try (ResultSet rs = stmt.executeQuery("select count(*) from " + table)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * Reads columns 1 to 4 of every log row into one record each, in the order the result set
	 * gives.
	 */
	static CloudLogRecord[] records(CloudConnection cloud, CloudLogSequence since) throws SQLException {
		ResultSet logs = cloud.getIncrementalLogs(since);
		List<CloudLogRecord> records = new ArrayList<CloudLogRecord>();
		while (logs.next()) {
			records.add(new CloudLogRecord(logs.getLong(1), logs.getLong(2), logs.getInt(3), logs.getBytes(4)));
		}
		return records.toArray(new CloudLogRecord[0]);
	}

	@Test
	public void redoTheChangesSinceACheckPoint() throws Exception {
		try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
			CloudConnection cloud = (CloudConnection) conn;
			stmt.executeUpdate("create table logged(id int, name varchar(10))");
			CloudLogSequence since = cloud.checkPoint();
			stmt.executeUpdate("insert into logged values (1, 'one')");
			PreparedStatement ps = conn.prepareStatement("insert into logged values (?, ?)");
			ps.setInt(1, 2);
			ps.setString(2, "two");
			ps.executeUpdate();
			conn.setAutoCommit(false);
			stmt.executeUpdate("insert into logged values (9, 'gone')");
			// The rolled-back insert must not show in the logs, so only the two committed inserts
			// remain.
			conn.rollback();
			conn.setAutoCommit(true);

			CloudLogRecord[] records = records(cloud, since);
			assertEquals(2, records.length);
			stmt.executeUpdate("delete from logged");
			assertEquals(0, count(stmt, "logged"));
			// Applying the two records again after the delete brings both rows back.
			cloud.redoIncrementalLogs(records);
			assertEquals(1, count(stmt, "logged where id = 2 and name = 'two'"));
			assertEquals(2, count(stmt, "logged"));

			since = cloud.checkPoint();
			cloud.insert("logged", new Object[][] { { 3, "three" } });
			conn.commit();
			records = records(cloud, since);
			// Redo has to land in a table created again under the same name.
			stmt.executeUpdate("drop table logged");
			stmt.executeUpdate("create table logged(id int, name varchar(10))");
			cloud.redoIncrementalLogs(records);
			assertEquals(1, count(stmt, "logged where id = 3"));
			try {
				// A record type of 99 is refused with a message about the unknown type.
				cloud.redoIncrementalLogs(new CloudLogRecord[] { new CloudLogRecord(0, 0, 99, new byte[0]) });
				fail();
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("Unknown log record type"));
			}
		}
	}

	@Test
	public void recordsByPrimaryKey() throws Exception {
		try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
			CloudConnection cloud = (CloudConnection) conn;
			stmt.executeUpdate("create table people(id int primary key, name varchar(10))");
			stmt.executeUpdate("create table pairs(b int, a int, v varchar(5), primary key (a, b))");
			stmt.executeUpdate("create table nokey(id int)");
			stmt.executeUpdate("insert into people values (1, 'ann'), (2, 'bob'), (3, 'cy')");
			stmt.executeUpdate("insert into pairs values (1, 2, 'x'), (2, 1, 'y')");
			// A null schema finds the table in PUBLIC.
			ResultSet rs = cloud.getRecordByPk(null, "people", 2);
			assertTrue(rs.next());
			assertEquals("bob", rs.getString("NAME"));
			assertFalse(rs.next());
			// The key is declared (a, b) while the columns are (b, a); {1, 2} finds 'y', the row
			// with a = 1 and b = 2, so values go in key order.
			rs = cloud.getRecordByPk("PUBLIC", "pairs", new Object[] { 1, 2 });
			assertTrue(rs.next());
			assertEquals("y", rs.getString("V"));
			// Key 4 is missing, so only 1 and 3 come back.
			rs = cloud.getRecordsByPks(null, "people", new Object[] { 1, 3, 4 });
			int rows = 0;
			while (rs.next())
				rows++;
			assertEquals(2, rows);
			try {
				cloud.getRecordByPk(null, "nokey", 1);
				fail();
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("no primary key"));
			}
		}
	}

	@Test
	public void clientInfoKeptOrRefused() throws Exception {
		try (Connection conn = connect()) {
			CloudConnection cloud = (CloudConnection) conn;
			cloud.setClientInfo("ApplicationName", "tests");
			cloud.setClientProxy("proxy-1");
			cloud.setClientApplication("app");
			try {
				// Unknown properties fail with SQLClientInfoException, and the property shows in
				// the failed-properties map.
				cloud.setClientInfo("colour", "blue");
				fail();
			} catch (SQLClientInfoException e) {
				assertEquals(ClientInfoStatus.REASON_UNKNOWN_PROPERTY, e.getFailedProperties().get("colour"));
			}
		}
	}

	@Test
	public void cancelStopsARunningStatement() throws Exception {
		try (Connection conn = connect()) {
			final Statement stmt = conn.createStatement();
			final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
			// Any throwable is kept so the main thread can check that cancel ended the query with
			// an SQLException.
			Thread running = new Thread(() -> {
				try {
					stmt.executeQuery("select sum(x) from system_range(1, 100000000000)");
				} catch (Throwable t) {
					failure.set(t);
				}
			});
			running.start();
			try (Connection watcher = connect()) {
				boolean listed = false;
				// Loops without sleeping until the query is listed as running; cancelling earlier
				// could reach the server before the query starts.
				while (!listed) {
					ResultSet rs = ((CloudConnection) watcher).getRunningSql();
					while (rs.next())
						listed |= rs.getString("SQL").contains("system_range");
				}
			}
			stmt.cancel();
			// Waits at most 20 seconds; isAlive then tells whether cancel stopped the query.
			running.join(20000);
			assertFalse(running.isAlive());
			assertTrue(String.valueOf(failure.get()), failure.get() instanceof SQLException);
			// The connection must still answer queries after a cancel.
			try (ResultSet rs = conn.createStatement().executeQuery("select 7")) {
				assertTrue(rs.next());
				assertEquals(7, rs.getInt(1));
			}
			Statement closed = conn.createStatement();
			closed.close();
			try (Connection other = connect()) {
				((CloudConnection) other).cancelStatement(closed);
				fail("a closed statement");
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("cancel"));
			}
		}
	}
}
