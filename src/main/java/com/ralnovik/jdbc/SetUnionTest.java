/*
 * Integration test of UNION over a freshly recreated user schema. Three one-column tables each
 * hold two copies of three names, with overlapping values between tables. The test checks that the
 * union of two and then three tables yields each name once, in sorted order.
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

public class SetUnionTest extends BaseTest
{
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
    public void test() throws Exception
    {
    	// Dropping and recreating the schema first lets the CREATE TABLE statements below succeed
    	// even after an earlier run.
    	dropUserSchema();
    	createUserSchema();
    	Connection conn = connect("itest", "itest");
    	String sql = "create table test0(name varchar(32))";
    	Statement statement = conn.createStatement();
    	statement.execute(sql);
    	sql = "create table test1(name varchar(32))";
    	statement.execute(sql);
    	sql = "create table test2(name varchar(32))";
    	statement.execute(sql);
    	
    	// Each value goes into test0 twice, so the expected single copies prove that UNION removed
    	// the duplicates.
    	sql = "insert into test0 values ('a')";
    	statement.executeUpdate(sql);
    	sql = "insert into test0 values ('a')";
    	statement.executeUpdate(sql);
    	sql = "insert into test0 values ('b')";
    	statement.executeUpdate(sql);
    	sql = "insert into test0 values ('b')";
    	statement.executeUpdate(sql);
    	sql = "insert into test0 values ('c')";
    	statement.executeUpdate(sql);
    	sql = "insert into test0 values ('c')";
    	statement.executeUpdate(sql);
    	
    	sql = "insert into test1 values ('b')";
    	statement.executeUpdate(sql);
    	sql = "insert into test1 values ('b')";
    	statement.executeUpdate(sql);
    	sql = "insert into test1 values ('c')";
    	statement.executeUpdate(sql);
    	sql = "insert into test1 values ('c')";
    	statement.executeUpdate(sql);
    	sql = "insert into test1 values ('d')";
    	statement.executeUpdate(sql);
    	sql = "insert into test1 values ('d')";
    	statement.executeUpdate(sql);
    	
    	sql = "insert into test2 values ('c')";
    	statement.executeUpdate(sql);
    	sql = "insert into test2 values ('c')";
    	statement.executeUpdate(sql);
    	sql = "insert into test2 values ('d')";
    	statement.executeUpdate(sql);
    	sql = "insert into test2 values ('d')";
    	statement.executeUpdate(sql);
    	sql = "insert into test2 values ('e')";
    	statement.executeUpdate(sql);
    	sql = "insert into test2 values ('e')";
    	statement.executeUpdate(sql);
    	
    	// Commits the rows before querying so the queries see them.
    	conn.commit();
    	
    	// The union of test0 (a, b, c) and test1 (b, c, d) has the overlapping b and c only once,
    	// giving a, b, c, d.
    	sql = "select * from (select name from test0 union select name from test1) order by name";
    	ResultSet rs = null;
    	String[] expects = null;
    	rs = statement.executeQuery(sql);
    	display(rs);
    	// display reads the first result set to its end, so the query is run again to get fresh
    	// rows for the check.
    	rs = statement.executeQuery(sql);
    	expects = new String[] {"a", "b", "c", "d"};
    	Assert.assertTrue(checkResultSet(rs, expects));
    	
    	// Adding test2 (c, d, e) contributes only e as a new value.
    	sql = "select * from (select name from test0 union select name from test1 union select name from test2) order by name";
    	rs = statement.executeQuery(sql);
    	display(rs);
    	rs = statement.executeQuery(sql);
    	expects = new String[] {"a", "b", "c", "d", "e"};
    	Assert.assertTrue(checkResultSet(rs, expects));
    	
    	conn.close();
    }
}
