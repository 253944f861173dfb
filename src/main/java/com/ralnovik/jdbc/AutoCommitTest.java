/*
 * Checks, with auto-commit on, that a primary-key table turns away a second row with the same ID
 * twice: once after the first insert, and again after every row is deleted and ID 2 is inserted
 * afresh. Each time exactly one row must remain. The user schema is dropped before the table is
 * made and dropped again at the end.
 */
package com.ralnovik.jdbc;

import com.ralnovik.guard.BaseTest;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AutoCommitTest extends BaseTest {

	@BeforeClass
	public static void setUpClass() throws Exception {
	}

	@AfterClass
	public static void tearDownClass() throws Exception {
	}

	@Before
	public void setUp() {
	}

	@After
	public void tearDown() {
	}

	@Test
	public void test() {

		try {
			dropUserSchema();
			createUserSchema();
			Connection conn = connect("itest", "itest");
			// Each statement commits on its own, so the rejected insert leaves the row already
			// committed in place for the count.
			conn.setAutoCommit(true);
			Statement statement = conn.createStatement();
			statement
					.execute("CREATE TABLE itest.TESTTABLE6(ID INTEGER PRIMARY KEY, NAME VARCHAR(30))");
			statement
					.execute("INSERT INTO itest.TESTTABLE6(ID,NAME) VALUES(2,'ASA')");

			// a duplicate primary key must be rejected
			try {
				statement
						.execute("INSERT INTO itest.TESTTABLE6(ID,NAME) VALUES(2,'ASAb')");
				// Assert.fail throws AssertionError, which catch (Exception) does not catch, so an
				// accepted duplicate fails the test.
				Assert.fail("Should have duplicate error");
			} catch (Exception e) {
			}

			ResultSet rs = statement.executeQuery("select * from itest.TESTTABLE6");
			int count = 0;
			while (rs.next()) {
				// An int plus a String joins them, so row (2,'ASA') prints as 2ASA.
				System.out.println(rs.getInt(1) + rs.getString(2));
				count++;
			}
			Assert.assertTrue(count == 1);
			// The condition 1=1 matches every row, so ID 2 is free again for the next insert.
			statement.execute("delete from itest.TESTTABLE6 where 1=1");

			statement
					.execute("INSERT INTO itest.TESTTABLE6(ID,NAME) VALUES(2,'ASA')");
			
			try {
				statement
						.execute("INSERT INTO itest.TESTTABLE6(ID,NAME) VALUES(2,'ASAb')");
				Assert.fail("should report duplicate error");
			} catch (Exception e) {
			}
			
			ResultSet rs2 = statement.executeQuery("select * from itest.TESTTABLE6");
			int count2 = 0;
			while (rs2.next()) {
				System.out.println(rs2.getInt(1) + rs2.getString(2));
				count2++;
			}
			Assert.assertTrue(count2 == 1);
			
			statement.close();
			dropUserSchema();
		} catch (Exception e) {
			// Any unexpected exception, from setup or queries, fails the test with its message.
			Assert.fail(e.getMessage());
			e.printStackTrace();
		}
	}

}
