/*
 * Tests database metadata, file storage on the database, UDFs and callable statements. The
 * metadata test makes two linked tables, an index and a sequence, then looks for each in the
 * standard JDBC metadata result sets. The file test writes one file in two chunks and reads back
 * its size and content. The UDF test compiles a class at run time, registers its bytes, calls its
 * methods through callable statements, then deletes it.
 */
package com.ralnovik.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import javax.tools.ToolProvider;

import org.junit.Test;

/** Database metadata, DB files, UDFs and callable statements through DriverManager. */
public class MetaDataAndUdfTest extends StandInServerTest {

	/**
	 * Uses up the result set while looking for value in the given column; it returns at the first
	 * match and leaves the cursor there.
	 */
	static boolean contains(ResultSet rs, int column, String value) throws SQLException {
		while (rs.next())
			if (value.equals(rs.getString(column)))
				return true;
		return false;
	}

	@Test
	public void metaDataAnswersFromTheServerAndTheDriver() throws Exception {
		try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
			stmt.executeUpdate("create table parent(id int primary key, code varchar(5) unique)");
			stmt.executeUpdate("create table kid(id int, parent_id int references parent(id))");
			stmt.executeUpdate("create index kid_parent on kid(parent_id)");
			stmt.executeUpdate("create sequence order_seq start with 7");
			CloudDatabaseMetaData meta = (CloudDatabaseMetaData) conn.getMetaData();

			assertEquals("1.0", meta.getDriverVersion());
			// The product version must start with the major and minor numbers plus a dot.
			assertTrue(meta.getDatabaseProductVersion().startsWith(meta.getDatabaseMajorVersion() + "." + meta.getDatabaseMinorVersion() + "."));
			assertTrue(meta.supportsBatchUpdates());
			assertTrue(contains(meta.getSchemas(), 1, "PUBLIC"));
			assertTrue(meta.getCatalogs().next());
			// The pattern is given in lower case but must match the upper-case name in TABLE_NAME,
			// column 3.
			assertTrue(contains(meta.getTables(null, null, "parent", new String[] { "TABLE", "BASE TABLE" }), 3, "PARENT"));
			ResultSet columns = meta.getColumns(null, "PUBLIC", "PARENT", null);
			assertTrue(columns.next());
			assertEquals("ID", columns.getString("COLUMN_NAME"));
			// Column 5 of getColumns is DATA_TYPE.
			assertEquals(java.sql.Types.INTEGER, columns.getInt(5));
			assertTrue(contains(meta.getPrimaryKeys(null, null, "PARENT"), 4, "ID"));
			// Column 7 of exported keys is FKTABLE_NAME, so kid shows up as the child of parent.
			assertTrue(contains(meta.getExportedKeys(null, null, "PARENT"), 7, "KID"));
			assertTrue(contains(meta.getImportedKeys(null, null, "KID"), 3, "PARENT"));
			assertTrue(contains(meta.getIndexInfo(null, null, "KID", false, false), 6, "KID_PARENT"));
			assertTrue(contains(meta.getTypeInfo(), 1, "INTEGER"));
			assertTrue(meta.getTablePrivileges(null, null, "PARENT") != null);
			assertTrue(contains(meta.getSequences(null), 2, "ORDER_SEQ"));
			// parent has a primary key and a unique column; kid has only a foreign key and an
			// index, so both checks are false for it.
			assertTrue(meta.hasUserDefinedPrimaryKey(null, "parent"));
			assertTrue(meta.hasUserDefinedUniqueKey(null, "parent"));
			assertFalse(meta.hasUserDefinedPrimaryKey(null, "kid"));
			assertFalse(meta.hasUserDefinedUniqueKey(null, "kid"));
		}
	}

	@Test
	public void dbFilesWrittenAndRead() throws Exception {
		try (Connection conn = connect()) {
			CloudConnection cloud = (CloudConnection) conn;
			byte[] chunk = "hello, files".getBytes();
			// Only 5 of the 12 bytes are written here; the second call writes the other 7, so the
			// file size is 12.
			cloud.insertDBFileData("logs/a.log", chunk, 5);
			cloud.insertDBFileData("logs/a.log", Arrays.copyOfRange(chunk, 5, chunk.length), chunk.length - 5);
			cloud.closeDBFileOutput("logs/a.log");
			DatabaseMetaData meta = conn.getMetaData();
			ResultSet files = ((CloudDatabaseMetaData) meta).getDBFiles();
			assertTrue(files.next());
			assertEquals("logs/a.log", files.getString(1));
			assertEquals(chunk.length, files.getLong(2));
			ResultSet data = ((CloudDatabaseMetaData) meta).getDBFileData("logs/a.log");
			assertTrue(data.next());
			assertArrayEquals(chunk, data.getBytes("DATA"));
			try {
				// Closing a file that was never written to fails with "not open".
				cloud.closeDBFileOutput("never/opened");
				fail();
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("not open"));
			}
		}
	}

	/**
	 * Compiles with this JVM's own classpath so the source can use driver classes; it asserts the
	 * compiler returned 0 and gives back the class file bytes.
	 */
	static byte[] compile(String className, String source) throws Exception {
		File dir = Files.createTempDirectory("udf").toFile();
		File file = new File(dir, className + ".java");
		Files.write(file.toPath(), source.getBytes());
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-classpath",
				System.getProperty("java.class.path"), "-d", dir.getPath(), file.getPath()));
		return Files.readAllBytes(new File(dir, className + ".class").toPath());
	}

	@Test
	public void udfsAndCallableStatements() throws Exception {
		byte[] classBytes = compile("Squares", "public class Squares {\n"
				+ "  public static int square(int x) { return x * x; }\n"
				+ "  public static long mul(long a, long b) { return a * b; }\n"
				+ "  public static void record(int x) throws Exception {\n"
				+ "    try (java.sql.Connection c = new com.ralnovik.jdbc.CloudDriver().createInternalConnection();\n"
				+ "        java.sql.Statement s = c.createStatement()) {\n"
				+ "      s.executeUpdate(\"insert into squares values (\" + square(x) + \")\");\n"
				+ "    }\n"
				+ "  }\n"
				+ "}\n");
		try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
			CloudConnection cloud = (CloudConnection) conn;
			stmt.executeUpdate("create table squares(n int)");
			cloud.createUDF("Squares", classBytes);
			assertTrue(contains(cloud.getUdfName(), 1, "Squares"));
			// The method names are expected in alphabetical order.
			assertArrayEquals(new String[] { "mul", "record", "square" }, cloud.getUdfMethodNames("Squares"));

			CallableStatement call = conn.prepareCall("{call Squares.square(?)}");
			call.setInt(1, 12);
			ResultSet rs = call.executeQuery();
			assertTrue(rs.next());
			assertEquals(144, rs.getInt(1));
			call.close();

			// 5000000000 * 3 = 15000000000 is too large for an int, which is why mul takes and
			// returns long; the 3 is written into the call text.
			call = conn.prepareCall("{call Squares.mul(?, 3)}");
			call.setLong(1, 5000000000L);
			rs = call.executeQuery();
			assertTrue(rs.next());
			assertEquals(15000000000L, rs.getLong(1));

			// record opens an internal connection and inserts square(x), so calls with 5 and 6
			// leave 25 and 36 in squares.
			call = conn.prepareCall("{call Squares.record(?)}");
			call.setInt(1, 5);
			call.execute();
			call.setInt(1, 6);
			call.execute();
			assertTrue(contains(stmt.executeQuery("select n from squares"), 1, "25"));
			assertTrue(contains(stmt.executeQuery("select n from squares"), 1, "36"));

			cloud.deleteUDF("Squares");
			assertFalse(contains(cloud.getUdfName(), 1, "Squares"));
			try {
				// After deleteUDF, even preparing the call fails, with "Unknown UDF class".
				conn.prepareCall("{call Squares.square(?)}");
				fail();
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("Unknown UDF class"));
			}
		}
	}
}
