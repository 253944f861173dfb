/*
 * Tests the full-text index: building it over inserted clobs with attributes per clob, searching,
 * highlighting, and deleting all or part of it. The clob helper stores each text and returns its
 * driver id, and those ids tell createFullTextIndex which clobs to index. Searches show matching
 * is by whole word and ignores case. The second test shows attribute values must be non-null and
 * of one type per attribute.
 */
package com.ralnovik.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

import com.ralnovik.jdbc.lob.CloudClob;

/** Full-text index, search and highlight over clobs that the caller created and inserted. */
public class FullTextTest extends StandInServerTest {

	/**
	 * Returns the CloudClob id of the stored text, which the index calls use to point at this row;
	 * it needs the notes table to exist.
	 */
	static long clob(Connection conn, String text) throws SQLException {
		Clob clob = conn.createClob();
		clob.setString(1, text);
		java.sql.PreparedStatement ps = conn.prepareStatement("insert into notes values (?)");
		ps.setClob(1, clob);
		ps.executeUpdate();
		return ((CloudClob) clob).getId();
	}

	@Test
	public void indexSearchDeleteAndHighlight() throws Exception {
		try (Connection conn = connect()) {
			CloudStatement stmt = (CloudStatement) conn.createStatement();
			// "if not exists" because both tests use notes and may share one server.
			stmt.executeUpdate("create table if not exists notes(body clob)");
			long[] ids = { clob(conn, "Apples grow on trees"), clob(conn, "Pears and apples"), clob(conn, "Plums only") };
			// Attribute rows line up with ids: the first clob gets title a, year 2001, and so on.
			stmt.createFullTextIndex("PUBLIC", "notes", "body", ids, new String[] { "title", "year" }, new boolean[2],
					new Object[][] { { "a", 2001 }, { "b", 2003 }, { "c", 2002 } });

			ResultSet hits = stmt.fullTextSearch("PUBLIC", "notes", "body", "apples", new String[] { "year" },
					new int[] { java.sql.Types.INTEGER }, new boolean[] { true });
			// Only the two texts containing "apples" match, with the year-2003 row first, then
			// 2001.
			assertTrue(hits.next());
			assertEquals("b", hits.getString("TITLE"));
			assertEquals("Pears and apples", hits.getString(1));
			assertTrue(hits.next());
			assertEquals(2001, hits.getInt("YEAR"));
			assertFalse(hits.next());

			// "apple" gives no hits, so matching is by whole word and not by prefix.
			assertFalse(stmt.fullTextSearch("PUBLIC", "notes", "body", "apple").next());
			// After deleting by "pears", only the first text still matches "APPLES", and the
			// upper-case query still finds it.
			stmt.deleteFullTextIndex("PUBLIC", "notes", "body", "pears");
			hits = stmt.fullTextSearch("PUBLIC", "notes", "body", "APPLES");
			assertTrue(hits.next());
			assertEquals("a", hits.getString("TITLE"));
			assertFalse(hits.next());

			stmt.createFullTextIndex("PUBLIC", "notes", "body", new long[] { ids[2] });
			hits = stmt.fullTextSearch("PUBLIC", "notes", "body", "plums");
			assertTrue(hits.next());
			// A search result has a CLOB_ID column holding the id returned by the clob helper.
			assertEquals(ids[2], hits.getLong("CLOB_ID"));

			assertEquals("<b>Apples</b> and <b>pears</b>", stmt.highlight("Apples and pears", "apples PEARS"));
			// Only whole words are marked: "b" is marked, but "bb" and the b in "bold" are not.
			assertEquals("a <b>bold</b> <b>b</b> bb", stmt.highlight("a bold b bb", "bold b"));
			// A null term drops the whole index, so the next search must fail.
			stmt.deleteFullTextIndex("PUBLIC", "notes", "body", null);
			try {
				stmt.fullTextSearch("PUBLIC", "notes", "body", "apples");
				fail();
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("No full text index"));
			}
		}
	}

	@Test
	public void attributesMustBeSetAndOfOneType() throws Exception {
		try (Connection conn = connect()) {
			CloudStatement stmt = (CloudStatement) conn.createStatement();
			stmt.executeUpdate("create table if not exists notes(body clob)");
			long[] ids = { clob(conn, "one"), clob(conn, "two") };
			// Case one has a null attribute value; case two puts a string and an int in one
			// attribute.
			Object[][][] refused = { { { "x" }, { null } }, { { "x" }, { 2 } } };
			String[] reasons = { "null value", "Inconsistent column types" };
			for (int i = 0; i < refused.length; i++) {
				try {
					stmt.createFullTextIndex("PUBLIC", "notes", "body", ids, new String[] { "tag" }, new boolean[1], refused[i]);
					fail(reasons[i]);
				} catch (SQLException e) {
					assertTrue(e.getMessage(), e.getMessage().contains(reasons[i]));
				}
			}
		}
	}
}
