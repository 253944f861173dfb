/*
 * Tests the connection's bulk paths: row arrays, string rows, named columns, column-wise data,
 * delimited files, Base64 data loads, per-tablet inserts and primary-key inserts. Each path writes
 * rows that the test then counts with a plain select through the count helper. The first test
 * keeps one table and adds rows step by step, so every count assumes all the earlier steps
 * succeeded. The second test shows that rows are sent when the connection is closed, that tables
 * with keys need insertWithPk, and that a missing table is reported on close.
 */
package com.ralnovik.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;

import org.junit.Test;

/** Bulk insert through auto tablets and data load; every row read back with a plain select. */
public class BulkInsertTest extends StandInServerTest {

	/**
	 * Adds the where clause to the query as raw text, so callers pass SQL such as "true" to count
	 * every row; assumes count(*) always gives exactly one row.
	 */
	static int count(Statement stmt, String where) throws SQLException {
		try (ResultSet rs = stmt.executeQuery("select count(*) from bulk where " + where)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void insertThroughAutoTablets() throws Exception {
		try (Connection connection = connect(); Statement stmt = connection.createStatement()) {
			CloudConnection conn = (CloudConnection) connection;
			stmt.executeUpdate("create table bulk(id int, name varchar(20), score numeric(6,2), born date)");
			// Mixes Java values with nulls; the second row leaves score and born null.
			conn.insert("bulk", new Object[][] { { 1, "one", 1.5, Date.valueOf("2026-01-01") }, { 2, "two", null, null } });
			// All values are strings, so the driver has to turn "3" and "3.25" into the int and
			// numeric column types; the count at the next check shows this worked.
			conn.insert("bulk", new String[][] { { "3", "three", "3.25", "2026-03-03" } });
			conn.insert("bulk", new String[] { "id", "name" }, new Object[][] { { 4, "four" } });
			// The count below expects the rows only after this commit.
			conn.commit();
			assertEquals(4, count(stmt, "true"));
			assertEquals(1, count(stmt, "id = 3 and score = 3.25 and born = date '2026-03-03'"));

			try {
				// "x" cannot become an int; the count of 4 in the catch shows that none of this
				// row was stored.
				conn.insert("bulk", new String[][] { { "x", "bad", "1", "2026-01-01" } });
				fail("a value its column can't take");
			} catch (SQLException e) {
				assertEquals(4, count(stmt, "true"));
			}

			// The trailing 2 goes with three rows; after the commit the table reports three
			// tablets.
			conn.insert("bulk", new Object[][] { { 5, "a", null, null }, { 6, "b", null, null }, { 7, "c", null, null } }, 2);
			conn.commit();
			assertEquals(7, count(stmt, "true"));
			RemoteTabletId[] tablets = ((CloudResultSet) stmt.executeQuery("select * from bulk")).getTabletIds();
			assertEquals(3, tablets.length);
			int rows = 0;
			// The rows read from each tablet must add up to the same 7 the count gives.
			for (RemoteTabletId tablet : tablets) {
				ResultSet rs = conn.getTabletResultSet("PUBLIC", "bulk", ((RemoteBaseTabletId) tablet).getTabletId());
				while (rs.next())
					rows++;
			}
			assertEquals(7, rows);
			// No commit comes before the next count, so rows written with insertTablet must be
			// visible at once; the delete keeps later totals free of id 14.
			conn.insertTablet("bulk", new Object[][] { { 14, "d", null, null } }, 1);
			assertEquals(1, count(stmt, "id = 14"));
			stmt.executeUpdate("delete from bulk where id = 14");

			File file = File.createTempFile("bulk", ".txt");
			file.deleteOnExit();
			// In the file, "ei\|ght" escapes the pipe, so name becomes 'ei|ght'; the empty field
			// in row 9 makes score null.
			Files.write(file.toPath(), "8|ei\\|ght|8|2026-08-08\n9|nine||2026-09-09\n".getBytes(StandardCharsets.UTF_8));
			conn.insert(null, "bulk", file.getPath(), "|", "\\", "UTF-8");
			assertEquals(1, count(stmt, "id = 8 and name = 'ei|ght'"));
			assertEquals(1, count(stmt, "id = 9 and score is null"));

			// Column-wise insert: each Column holds one column's values for every row, and new
			// Object[2] gives two null dates.
			conn.insert("bulk", new Column[] { new Column(CloudTypes.INTEGER, new Object[] { 10, 11 }),
					new Column(CloudTypes.VARCHAR, new Object[] { "ten", "eleven" }),
					new Column(CloudTypes.DOUBLE, new Object[] { 0.5, 0.5 }), new Column(CloudTypes.DATE, new Object[2]) });
			assertEquals(2, count(stmt, "score = 0.5"));

			// The name field is Base64 text; {1} marks that field (zero-based) and the select
			// below finds it decoded.
			String encoded = Base64.getEncoder().encodeToString("zwölf".getBytes(StandardCharsets.UTF_8));
			((CloudStatement) stmt).dataLoad("bulk", new String[] { "12," + encoded + ",1,2026-12-12" }, ",", new int[] { 1 }, "UTF-8");
			((CloudStatement) stmt).buildTabletsForDataLoad("bulk", new char[][] { "13;x;1;2026-12-13".toCharArray() },
					new int[] { 17 }, 1, ";", null, null);
			// Running total: 4 + 3 + 2 from files + 2 column-wise + 1 data load + 1 built tablet =
			// 13, with id 14 already deleted.
			assertEquals(1, count(stmt, "id = 12 and name = 'zwölf'"));
			assertEquals(13, count(stmt, "true"));
			stmt.executeUpdate("create table raw(id int, b varbinary(8))");
			// The select below must give back these bytes unchanged after Base64 decoding.
			byte[] bytes = { 0, 1, (byte) 0xFF, (byte) 0x80 };
			((CloudStatement) stmt).dataLoad("raw", new String[] { "1," + Base64.getEncoder().encodeToString(bytes) }, ",", new int[] { 1 }, "UTF-8");
			try (ResultSet rs = stmt.executeQuery("select b from raw")) {
				assertTrue(rs.next());
				assertArrayEquals(bytes, rs.getBytes(1));
			}

			assertNotNull(conn.checkPoint());
			conn.setTabletSplitThreshold("PUBLIC", "bulk", 1000);
			// 64 << 20 = 67108864, the block size the connection is expected to report.
			assertEquals(64 << 20, conn.getHdfsDataBlockSize());
		}
	}

	@Test
	public void closeFlushesAndKeyedTablesAreRefused() throws Exception {
		try (Connection connection = connect(); Statement stmt = connection.createStatement()) {
			stmt.executeUpdate("create table keyed_bulk(id int primary key, v varchar(5))");
			stmt.executeUpdate("create table later(id int)");
			stmt.executeUpdate("create table one_key(id int primary key)");
			((CloudConnection) connection).insertWithPk("one_key", new Column[] { new Column(CloudTypes.INTEGER, new Object[] { 1, 2 }) },
					new char[][] { "1".toCharArray() });
			try (ResultSet rs = stmt.executeQuery("select count(*) from one_key")) {
				assertTrue(rs.next());
				assertEquals(2, rs.getInt(1));
			}
			// A plain insert into a table with a primary key has to fail, and the message names
			// the key kind.
			try {
				((CloudConnection) connection).insert("keyed_bulk", new Object[][] { { 1, "a" } });
				fail();
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("primary/unique key"));
			}
			((CloudConnection) connection).insertWithPk("keyed_bulk", new Column[] {
					new Column(CloudTypes.INTEGER, new Object[] { 1, 2 }), new Column(CloudTypes.VARCHAR, new Object[] { "a", "b" }) },
					new char[][] { "1".toCharArray(), "a".toCharArray() });
			try (ResultSet rs = stmt.executeQuery("select v from keyed_bulk order by id")) {
				assertTrue(rs.next());
				assertEquals("a", rs.getString(1));
			}
			stmt.executeUpdate("insert into keyed_bulk values (3, 'c')");
			RemoteTabletId[] tablets = ((CloudResultSet) stmt.executeQuery("select * from keyed_bulk")).getTabletIds();
			ResultSet rs = ((CloudConnection) connection).getTabletResultSet("PUBLIC", "keyed_bulk", ((RemoteBaseTabletId) tablets[0]).getTabletId());
			// The first tablet of keyed_bulk must hold exactly two rows, no more and no fewer.
			assertTrue(rs.next() && rs.next() && !rs.next());
			stmt.executeUpdate("create schema other");
			stmt.executeUpdate("create table other.twin(id int, name varchar(5))");
			stmt.executeUpdate("create table twin(id int, b varbinary(4))");
			stmt.executeUpdate("create table gone(id int)");
			// load accepts rows for a table that does not exist; the error only appears when close
			// is called.
			AsyncRecordsLoader loader = new AsyncRecordsLoader((CloudConnection) connection, "no_such_table");
			loader.start();
			loader.load(new Object[][] { { 1 } });
			try {
				loader.close();
				fail("a table that isn't there");
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("not found"));
			}
		}
		// No commit before close; the new connection below finds both rows, so closing sends
		// pending rows.
		Connection connection = connect();
		((CloudConnection) connection).insert("later", new Object[][] { { 1 }, { 2 } });
		((CloudConnection) connection).insert("PUBLIC.TWIN", new String[] { "b", "id" }, new Object[][] { { new byte[] { 7 }, 1 } });
		connection.close();
		try (Connection conn = connect(); ResultSet rs = conn.createStatement().executeQuery("select count(*) from later")) {
			rs.next();
			assertEquals(2, rs.getInt(1));
			ResultSet twin = conn.createStatement().executeQuery("select id, b from twin");
			assertTrue(twin.next());
			assertArrayEquals(new byte[] { 7 }, twin.getBytes(2));
		}
		connection = connect();
		((CloudConnection) connection).insert("gone", new Object[][] { { 1 } });
		// The table is dropped while a row for it is still pending, so close has to report the
		// missing table.
		connection.createStatement().executeUpdate("drop table gone");
		try {
			connection.close();
			fail("rows whose table is gone");
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not found"));
		}
	}
}
