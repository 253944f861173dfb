/*
 * Integration tests that drive the driver's PreparedStatement through batches, deletes, paging
 * queries and typed parameters. Most tests follow the same steps: drop and recreate the user
 * schema, connect as itest with autocommit off, create a table, write through prepared statements
 * with explicit commits, then read back. The read-back is checked with Assert, checkResultSet or
 * CloudResultSet.getRecordCount, and display prints the rows. Several tests close the connection
 * and drop the schema again at the end; the paging and decimal tests leave the schema in place.
 */
package com.ralnovik.jdbc;

import com.ralnovik.guard.BaseTest;
import com.ralnovik.tools.dbclient.DBConnectionHelper;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CloudPreparedStatementTest extends BaseTest {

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
    
    /**
     * Inserts a 2 by 2 grid of rows in two batches of two, committing after each batch. It then
     * checks that the table count matches the four rows queued and that the rows read back match
     * the expected owner and table name pairs.
     */
    @Test
    public void testBatchExecution() throws Exception {    	
    	dropUserSchema();
    	createUserSchema();
    	
    	Connection conn = connect("itest", "itest");
    	// With autocommit off, each batch becomes durable only at the commit that follows it
    	// inside the outer loop.
    	conn.setAutoCommit(false);
    	
    	Statement statement = conn.createStatement();
    	String sql = "create table itest.T_DBA_TABLES(OWNER VARCHAR(30),TABLE_NAME VARCHAR(30))";
    	// Any failure of the create is ignored, so the test goes on to insert into whatever table
    	// is present.
    	try{
    		statement.execute(sql);
    	} catch(Throwable e){
    		
    	}
    	
    	statement.close();

    	conn.setAutoCommit(false);
    	PreparedStatement pstmt = conn.prepareStatement("insert into itest.T_DBA_TABLES (OWNER,TABLE_NAME)values(?,?)");  
    	long count = 0;
    	// The outer index i and inner index j build values such as owner0_1 and table_name0_1, so
    	// the two loops produce four distinct rows.
    	for(int i = 0; i < 2; i++) {
    		
    		for(int j = 0; j < 2; j++) {
    			pstmt.setString(1,"owner" + i + "_"+ j);
    	    	pstmt.setString(2,"table_name" + i + "_"+ j);
    	    	pstmt.addBatch();  
    			count++;
    		}
    		
    		// Sends the two rows queued by the inner loop; under JDBC the batch is then empty, so
    		// the next outer pass queues only its own two rows.
    		pstmt.executeBatch();
    		conn.commit();
    	}
    	
    	pstmt.close();
    	
    	pstmt = conn.prepareStatement("select count(1) from itest.T_DBA_TABLES");
    	ResultSet rs1 = pstmt.executeQuery();
    	rs1.next();
    	// count is 2 times 2, which is 4, so the table must hold exactly the rows queued above.
    	Assert.assertTrue(count == rs1.getLong(1));
    	
    	pstmt.close();
    	
    	rs1.close();
    	pstmt.close();
    	
    	
    	pstmt = conn.prepareStatement("select OWNER,TABLE_NAME from itest.T_DBA_TABLES");
    	ResultSet rs = pstmt.executeQuery();
    	
    	// Each expected entry joins OWNER and TABLE_NAME with ##, listed in insertion order.
    	String[] expects = {"owner0_0##table_name0_0", "owner0_1##table_name0_1",
    		"owner1_0##table_name1_0", "owner1_1##table_name1_1"};
    	Assert.assertTrue(checkResultSet(rs, expects));
    	
    	rs.close();
    	
    	pstmt.close();
    	
    	// Runs the same query again only to print every row; nothing is asserted here.
    	pstmt = conn.prepareStatement("select OWNER,TABLE_NAME from itest.T_DBA_TABLES");
    	rs = pstmt.executeQuery();
    	while(rs.next()) {
    		System.out.println(rs.getString(1) + rs.getString(2));
    	}
    	rs.close();
    	
    	pstmt.close();
    	
    	conn.close();
    	
    	dropUserSchema();

    }
    /**
     * Inserts the same four rows, deletes one by a single executeUpdate, then deletes two more in
     * one batch, checking 4 minus 1 gives 3 rows and 3 minus 2 gives 1 row.
     */
    @Test
    public void testBatchDelete() throws Exception {    	
    	dropUserSchema();
    	createUserSchema();
    	
    	Connection conn = connect("itest", "itest");
    	conn.setAutoCommit(false);
    	
    	Statement statement = conn.createStatement();
    	String sql = "create table itest.T_DBA_TABLES(OWNER VARCHAR(30),TABLE_NAME VARCHAR(30))";
    	try{
    		statement.execute(sql);
    	} catch(Throwable e){
    		
    	}
    	
    	statement.close();

    	conn.setAutoCommit(false);
    	PreparedStatement pstmt = conn.prepareStatement("insert into itest.T_DBA_TABLES (OWNER,TABLE_NAME)values(?,?)");  
    	long count = 0;
    	for(int i = 0; i < 2; i++) {
    		
    		for(int j = 0; j < 2; j++) {
    			pstmt.setString(1,"owner" + i + "_"+ j);
    	    	pstmt.setString(2,"table_name" + i + "_"+ j);
    	    	pstmt.addBatch();  
    			count++;
    		}
    		
    		pstmt.executeBatch();
    		conn.commit();
    	}
    	
    	pstmt.close();
    	
    	
    	
    	pstmt = conn.prepareStatement("delete from T_DBA_TABLES where owner = ?");
    	pstmt.setString(1,"owner0_0");
    	pstmt.executeUpdate();
    	conn.commit();
    	
    	
    	
    	statement = conn.createStatement();
    	ResultSet rs = statement.executeQuery("select * from T_DBA_TABLES");
    	display(rs);
    	// The cast requires the driver's own result set; getRecordCount is expected to report the
    	// total row count after owner0_0 is removed.
    	Assert.assertTrue(((CloudResultSet)rs).getRecordCount() == 3);
    	rs.close();
    	
    	
    	pstmt = conn.prepareStatement("delete from T_DBA_TABLES where owner = ?");
    	pstmt.setString(1,"owner0_1");
    	// Two parameter sets are queued on the same statement, so a single executeBatch removes
    	// owner0_1 and owner1_1 together.
    	pstmt.addBatch();
    	pstmt.setString(1,"owner1_1");
    	pstmt.addBatch();
    	pstmt.executeBatch();
    	conn.commit();
    	
    	
    	statement = conn.createStatement();
    	rs = statement.executeQuery("select * from T_DBA_TABLES");
    	display(rs);
    	// Only owner1_0 should remain.
    	Assert.assertTrue(((CloudResultSet)rs).getRecordCount() == 1);
    	rs.close();
    	statement.close();
    	
    	pstmt.close();
    	
    	conn.close();
    	
    	dropUserSchema();

    }
    
    /**
     * Inserts 1000 times 1000, which is 1,000,000 rows, sending and committing one batch of 1000
     * per outer pass. The final count must equal the number of rows queued.
     */
    @Test
    public void testBatchExecutionWithMoreRecords() throws Exception {    	
    	dropUserSchema();
    	createUserSchema();
    	
    	Connection conn = connect("itest", "itest");
    	conn.setAutoCommit(false);
    	Statement statement = conn.createStatement();
    	String sql = "create table itest.T_DBA_TABLES(OWNER VARCHAR(30),TABLE_NAME VARCHAR(30))";
    	try{
    		statement.execute(sql);
    	} catch(Throwable e){
    		
    	}
    	
    	statement.close();

    	conn.setAutoCommit(false);
    	PreparedStatement pstmt = null;
    	
    	pstmt = conn.prepareStatement("insert into itest.T_DBA_TABLES (OWNER,TABLE_NAME)values(?,?)");  

    	long count = 0;
    	for(int i = 0; i < 1000; i++) {
    		
    		for(int j = 0; j < 1000; j++) {
    			pstmt.setString(1, "owner" + i + "_" + j);
    	    	pstmt.setString(2, "table_name" + i + "_" + j);
    	    	pstmt.addBatch();  
    			count++;
    		}
    		
    		pstmt.executeBatch();
    		conn.commit();
    	}

    	pstmt.close();
    	
    	pstmt = conn.prepareStatement("select count(1) from itest.T_DBA_TABLES");
    	ResultSet rs = pstmt.executeQuery();
    	rs.next();
    	Assert.assertTrue(count == rs.getLong(1));
    	
    	pstmt.close();
    	
    	rs.close();
    	pstmt.close();

    	conn.close();
    	
    	dropUserSchema();

    }
    
    /**
     * Inserts one row (22, "22") and commits. It then runs the select with execute and fetches the
     * rows through getResultSet instead of executeQuery, checking that both columns read back.
     */
    @Test
    public void testIntegrationWithJboss() throws Exception {
    	dropUserSchema();
    	createUserSchema();
    	
    	Connection conn = connect("itest", "itest");
    	conn.setAutoCommit(false);
    	
    	Statement st = conn.createStatement();
    	st.execute("create table person(id integer primary key,name varchar(32))");
    	st.close();
    	
    	PreparedStatement ps1 = conn.prepareStatement("insert into person values(?,?)");
    	ps1.setInt(1, 22);
    	ps1.setString(2, "22");
    	ps1.execute();
    	ps1.close();
    	
    	conn.commit();
    	
    	String sql="SELECT id, name FROM person ";
    	
    	PreparedStatement ps = conn.prepareStatement(sql);  

    	// execute only returns whether a result set was produced; the rows are taken from
    	// getResultSet on the next line.
    	ps.execute();
    	
    	ResultSet rs = ps.getResultSet();
    	rs.next();
    	
    	Assert.assertTrue(rs.getInt(1) == 22);
    	Assert.assertTrue("22".equals(rs.getString(2)));
    	
    	rs.close();
    	ps.close();
    	
    	conn.close();
    	
    	dropUserSchema();
    }
    
    /**
     * Uses DBConnectionHelper against a separate dataset instead of the schema helpers, and prints
     * a grouped subquery ordered by its summed column.
     */
    @Test
    public void testPrepareStatementEmbedGroup() throws Exception {
    	
    	Connection conn = DBConnectionHelper.connect("192.168.0.17", "tpch10", "tpch10");
    	
    	PreparedStatement ps1 = conn.prepareStatement("select " +
			"c_name, skey from (select c_name, sum(c_nationkey) as skey from " +
			"customer group by c_name ) order by skey desc");
    	// The query runs once here and again through executeQuery; only the second result set is
    	// read.
    	ps1.execute();
    	
    	ResultSet rs1 = ps1.executeQuery();

    	int i = 0;
    	// next is called before the counter test, and the post-increment passes for i values 0
    	// through 10, so at most 11 rows print.
    	while(rs1.next() && i++ <= 10) {
    		System.out.println(rs1.getString(1) + ", " + rs1.getLong(2));
    	}
    	
    	rs1.close();
    	ps1.close();
    	
    	conn.close();

    }
    
    /**
     * Fills person with 100 rows, then reuses one prepared statement with four rownum windows,
     * including ones that run past the end of the data. The rows are only displayed.
     */
    @Test
    public void testSelectPage() throws Exception {

    	dropUserSchema();
    	createUserSchema();

    	Connection conn = connect("itest", "itest");
    	conn.setAutoCommit(false);

    	Statement st = conn.createStatement();
    	st.execute("create table person(id integer primary key, name varchar(32))");
    	for(int i = 0; i < 100; i++) {
    		// Values are concatenated into the SQL text; for example, i = 5 gives insert into
    		// person values(5,'5c').
    		st.execute("insert into person values(" + i + ",'" + i + "c')");
    	}
    	st.close();

    	conn.commit();        

    	// The lower bound is inclusive and the upper bound exclusive, so the pair of parameters
    	// selects a half-open rownum window.
    	PreparedStatement ps1 = conn.prepareStatement("select * from (select * from person) where rownum >= ? and rownum < ?");

    	ps1.setInt(1, 20);
    	ps1.setInt(2, 40);
    	ResultSet rs = ps1.executeQuery();

    	display(rs);

    	rs.close();

    	ps1.setInt(1, 90);
    	ps1.setInt(2, 100);
    	rs = ps1.executeQuery();

    	display(rs);
    	rs.close();

    	// This upper bound lies beyond the 100 inserted rows.
    	ps1.setInt(1, 90);
    	ps1.setInt(2, 110);
    	rs = ps1.executeQuery();

    	display(rs);
    	rs.close();

    	// This window starts at the row count itself.
    	ps1.setInt(1, 100);
    	ps1.setInt(2, 120);
    	rs = ps1.executeQuery();

    	display(rs);
    	rs.close();

    	ps1.close();

    	conn.close();

    }
    
    /**
     * Passes a lower bound of 10 and an upper bound of 0, so no rownum can satisfy both
     * conditions. The result is displayed, not asserted.
     */
    @Test
    public void testSelectPageEmptyRange() throws Exception {

    	dropUserSchema();
    	createUserSchema();

    	Connection conn = connect("itest", "itest");
    	conn.setAutoCommit(false);

    	Statement st = conn.createStatement();
    	st.execute("create table person(id integer primary key, name varchar(32))");
    	for(int i = 0; i < 100; i++) {
    		st.execute("insert into person values(" + i + ",'" + i + "c')");
    	}
    	st.close();

    	conn.commit();        

    	PreparedStatement ps1 = conn.prepareStatement("select * from (select * from person) where rownum >= ? and rownum < ?");

    	ps1.setInt(1, 10);
    	ps1.setInt(2, 0);
    	ResultSet rs = ps1.executeQuery();

    	display(rs);

    	rs.close();

    	ps1.close();

    	conn.close();

    }
    
    /**
     * Binds a BigDecimal to a number(20, 5) column through executeUpdate. The row is neither read
     * back nor committed before the connection closes.
     */
    @Test
    public void testPreparedStatement0001() throws Exception {

    	dropUserSchema();
    	createUserSchema();

    	Connection conn = connect("itest", "itest");
    	conn.setAutoCommit(false);

    	Statement st = conn.createStatement();
    	st.execute("create table person(id integer primary key, inum number(20, 5))");
    	st.close();

    	conn.commit();        

    	PreparedStatement ps1 = conn.prepareStatement("insert into person values(?, ?)");

    	ps1.setInt(1, 0);
    	ps1.setBigDecimal(2, new BigDecimal("1000000"));
    	ps1.executeUpdate();

    	ps1.close();

    	conn.close();

    }
    
}
