/*
 * Checks that a table with a column named user can be created, filled both with and without an
 * explicit column list, and queried by that column in both the select list and a where clause.
 */
package com.ralnovik.jdbc;

import com.ralnovik.guard.BaseTest;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class UserColumnTest extends BaseTest {

	public UserColumnTest() {

	}

	@BeforeClass
	public static void setUpClass() {
	}

	@AfterClass
	public static void tearDownClass() {
	}
	
	@Before
	public void setUp() {

	}

	@After
	public void tearDown() {
	}

	@Test
	public void test() throws Exception {
		dropUserSchema();
		createUserSchema();

		CloudConnection conn = (CloudConnection) connect("itest", "itest");

		Statement statement = conn.createStatement();
		// The table is created inside the freshly recreated schema, so no earlier test table
		// exists.
		String sql = "create table test (user varchar(32))";
		statement.executeUpdate(sql);
		
		sql = "insert into test values ('abc')";
		statement.executeUpdate(sql);
		
		sql = "insert into test (user) values ('def')";
		statement.executeUpdate(sql);
		
		sql = "select user from test";
		ResultSet rs = statement.executeQuery(sql);
		display(rs);
		
		// Only the row inserted as 'abc' should match this filter.
		sql = "select user from test where user = 'abc'";
		rs = statement.executeQuery(sql);
		display(rs);
		
		conn.close();
	}
}
