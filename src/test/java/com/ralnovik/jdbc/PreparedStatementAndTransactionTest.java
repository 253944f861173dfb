/*
 * Each test opens its own connection through DriverManager and builds a table under a name no
 * other test here uses, because the database lives for the whole class. Tests check data by
 * reading it back with queries or count(), not by update counts alone.
 */
package com.ralnovik.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.Test;

/** Prepared statements, batches, generated keys and transactions through DriverManager. */
public class PreparedStatementAndTransactionTest extends StandInServerTest {

	/**
	 * Returns the single count(*) value. next() goes unchecked because count(*) always yields one
	 * row, but the table must exist.
	 */
	static int count(Statement stmt, String table) throws SQLException {
		try (ResultSet rs = stmt.executeQuery("select count(*) from " + table)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void bindExecuteAndBatch() throws Exception {
		try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
			stmt.executeUpdate("create table bound(id int primary key, l bigint, d double, n decimal(8,2), "
					+ "s varchar(20), dt date, tm time, ts timestamp, b boolean, raw varbinary(8), note varchar(10))");
			PreparedStatement ps = conn.prepareStatement("insert into bound values (?,?,?,?,?,?,?,?,?,?,?)");
			ps.setInt(1, 1);
			// 2^40 = 1099511627776 lies outside int range, so the getLong check below shows the
			// bigint was not cut to 32 bits.
			ps.setLong(2, 1L << 40);
			ps.setDouble(3, 0.5);
			ps.setBigDecimal(4, new BigDecimal("9.75"));
			ps.setString(5, "first");
			ps.setDate(6, Date.valueOf("2026-12-10"));
			ps.setTime(7, Time.valueOf("10:11:12"));
			ps.setTimestamp(8, Timestamp.valueOf("2026-12-10 10:11:12"));
			ps.setBoolean(9, true);
			ps.setBytes(10, new byte[] { 7, 8 });
			// Binds SQL NULL so the query can check that getString returns null for note.
			ps.setNull(11, Types.VARCHAR);
			assertEquals(1, ps.executeUpdate());
			// The row already run by executeUpdate is queued and then dropped by clearBatch, so
			// the batch holds only ids 2 and 3 and reports {1, 1}.
			ps.addBatch();
			ps.clearBatch();
			// Only id and s are rebound; the other nine parameters keep their row-1 values, as
			// JDBC keeps bound values across executions.
			ps.setInt(1, 2);
			ps.setString(5, "second");
			ps.addBatch();
			ps.setInt(1, 3);
			ps.setString(5, "third");
			ps.addBatch();
			assertArrayEquals(new int[] { 1, 1 }, ps.executeBatch());

			PreparedStatement query = conn.prepareStatement("select s, l, n, dt, raw, note from bound where id >= ? order by id");
			query.setInt(1, 1);
			ResultSet rs = query.executeQuery();
			assertEquals(6, query.getMetaData().getColumnCount());
			assertTrue(rs.next());
			assertEquals("first", rs.getString(1));
			assertEquals(1L << 40, rs.getLong(2));
			assertEquals(new BigDecimal("9.75"), rs.getBigDecimal(3));
			assertEquals(Date.valueOf("2026-12-10"), rs.getDate(4));
			assertArrayEquals(new byte[] { 7, 8 }, rs.getBytes(5));
			assertEquals(null, rs.getString(6));
			assertTrue(rs.next());
			assertEquals("second", rs.getString(1));
			// Rebinding to 3 and using execute() with getResultSet() must give a new result
			// holding only the third row.
			query.setInt(1, 3);
			query.execute();
			rs = query.getResultSet();
			assertTrue(rs.next());
			assertEquals("third", rs.getString(1));
			assertFalse(rs.next());
		}
	}

	@Test
	public void settersRefuseWhatTheBindTypeCanNotTake() throws Exception {
		try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
			stmt.executeUpdate("create table refused(id int, name varchar(10))");
			PreparedStatement ps = conn.prepareStatement("insert into refused values (?, ?)");
			ps.setInt(1, 1);
			try {
				// Parameter 2 was never bound, so execution fails with a message naming it.
				ps.executeUpdate();
				fail("a parameter left unset");
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("Parameter 2 not set"));
			}
			try {
				// The setter itself refuses an int for the varchar parameter; the count shows the
				// earlier failure left no row.
				ps.setInt(2, 5);
				fail("an int for a varchar");
			} catch (SQLException e) {
				assertEquals(0, count(stmt, "refused"));
			}
			try {
				ps.setDate(1, Date.valueOf("2026-01-01"));
				fail("a date for an int");
			} catch (SQLException e) {
				assertEquals(0, count(stmt, "refused"));
			}
		}
	}

	@Test
	public void statementBatchesClearAndReportCounts() throws Exception {
		try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
			stmt.executeUpdate("create table batched(id int primary key)");
			stmt.addBatch("insert into batched values (100)");
			// The cleared insert of 100 never runs, and the multi-row insert counts 2, giving {1,
			// 2} and three rows.
			stmt.clearBatch();
			stmt.addBatch("insert into batched values (1)");
			stmt.addBatch("insert into batched values (2), (3)");
			assertArrayEquals(new int[] { 1, 2 }, stmt.executeBatch());
			assertEquals(3, count(stmt, "batched"));

			stmt.addBatch("insert into batched values (4)");
			// Id 1 already exists, so the second entry fails; the counts run up to and include the
			// failure: 1, then EXECUTE_FAILED.
			stmt.addBatch("insert into batched values (1)");
			try {
				stmt.executeBatch();
				fail();
			} catch (BatchUpdateException e) {
				assertArrayEquals(new int[] { 1, Statement.EXECUTE_FAILED }, e.getUpdateCounts());
			}
			// A message with the error code but no counts line is expected back as the very same
			// exception, not wrapped.
			SQLException plain = new SQLException("RALNOVIK-000031\nno batch results");
			assertSame(plain, SQLExceptionFactory.buildBatchUpdateException(plain));
		}
	}

	@Test
	public void generatedKeysOnlyWhenAsked() throws Exception {
		try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
			stmt.executeUpdate("create table keyed(id bigint auto_increment primary key, v varchar(10))");
			// The key column's name carries the generated-key marker, and the first auto_increment
			// value is 1.
			assertEquals(1, stmt.executeUpdate("insert into keyed(v) values ('a')", Statement.RETURN_GENERATED_KEYS));
			ResultSet keys = stmt.getGeneratedKeys();
			assertTrue(keys.getMetaData().getColumnName(1).contains("__RALNOVIK_AUTO_KEY__"));
			assertTrue(keys.next());
			assertEquals(1, keys.getLong(1));
			stmt.execute("insert into keyed(v) values ('b')", Statement.RETURN_GENERATED_KEYS);
			keys = stmt.getGeneratedKeys();
			assertTrue(keys.next());
			assertEquals(2, keys.getLong(1));
			// Without RETURN_GENERATED_KEYS no keys are kept: the result has zero columns rather
			// than the key of 'b'.
			stmt.executeUpdate("insert into keyed(v) values ('c')");
			assertEquals(0, stmt.getGeneratedKeys().getMetaData().getColumnCount());
			// Keys are asked for at prepare time here; 'd' is the fourth row, so its key is 4.
			PreparedStatement ps = conn.prepareStatement("insert into keyed(v) values (?)", Statement.RETURN_GENERATED_KEYS);
			ps.setString(1, "d");
			ps.executeUpdate();
			keys = ps.getGeneratedKeys();
			assertTrue(keys.next());
			assertEquals(4, keys.getLong(1));
		}
	}

	@Test
	public void commitKeepsAndRollbackUndoes() throws Exception {
		try (Connection conn = connect(); Connection other = connect();
				Statement stmt = conn.createStatement(); Statement otherStmt = other.createStatement()) {
			stmt.executeUpdate("create table tx(id int primary key)");
			assertTrue(conn.getAutoCommit());
			stmt.executeUpdate("insert into tx values (0)");
			assertEquals(1, count(otherStmt, "tx"));
			stmt.executeUpdate("delete from tx");
			conn.setAutoCommit(false);
			stmt.executeUpdate("insert into tx values (1)");
			// The rolled-back row 1 is gone, so the count is 0 on this connection too; after the
			// commit the other connection sees row 2 alone.
			conn.rollback();
			assertEquals(0, count(stmt, "tx"));
			stmt.executeUpdate("insert into tx values (2)");
			conn.commit();
			assertEquals(1, count(otherStmt, "tx"));

			conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
			assertEquals(Connection.TRANSACTION_SERIALIZABLE, conn.getTransactionIsolation());

			stmt.executeUpdate("create table child(parent int references tx(id))");
			conn.commit();
			((CloudConnection) conn).setCheckConstraints(false);
			// With checks off, child 99 goes in although tx has no id 99. Once checks are back on,
			// orphan 98 is refused with a message naming the CHILD table.
			stmt.executeUpdate("insert into child values (99)");
			((CloudConnection) conn).setCheckConstraints(true);
			try {
				stmt.executeUpdate("insert into child values (98)");
				fail();
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("CHILD"));
			}
		}
	}
}
