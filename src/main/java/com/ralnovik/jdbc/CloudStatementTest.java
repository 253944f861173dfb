/*
 * Exercises the package's JDBC driver against a running server, mostly through JUnit 4 tests that
 * run SQL and then print or assert on the results. Driver-level tests build a CloudDriver and pass
 * the user and password in a Properties object. Most other tests reset the user schema with the
 * inherited dropUserSchema and createUserSchema, open connections with connect, and print rows
 * with display. The concurrency tests share state in two places: the static threadCount, which
 * PerfThread updates and the perf test polls, and a ConnectionPool whose monitor hands connections
 * between threads. The cancellation tests run a long query on one thread and cancel it from a
 * second thread.
 */
package com.ralnovik.jdbc;

import com.ralnovik.guard.BaseTest;
import com.ralnovik.tools.benchmark.util.QuerySql;
import com.ralnovik.tools.dbclient.DBClientExecutePanel;
import com.ralnovik.tools.dbclient.DBConnectionHelper;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Random;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Inherited helpers (connect, setServer, dropUserSchema, createUserSchema, insert, display,
 * dateFormat, numberFormat) come from BaseTest. The code depends on them but does not define them.
 */
public class CloudStatementTest extends BaseTest {

    public CloudStatementTest() {
    }

    /**
     * These JUnit lifecycle hooks are empty, so each test does its own schema reset and closes its
     * own connections. Tests that skip the reset depend on whatever the server already holds.
     */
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

    public void testCount() throws Exception {
        String userName = "tpch";
        String password = "tpch";
        
        CloudDriver driver = new CloudDriver();
        java.util.Properties info = new java.util.Properties();
        info.put("user", userName);
        info.put("password", password);
        java.sql.Connection connection = driver.connect("jdbc:ralnovik:@localhost:1978", info);
        java.sql.Statement statement = connection.createStatement();
        
        String sql = "select count(*) from lineitem";
        java.sql.ResultSet rs = statement.executeQuery(sql);
        // The column count is read once before the loop because it is the same for every row. The
        // loop turns the 0-based i into JDBC's 1-based column index, so for two columns it reads
        // columns 1 and 2.
        int columnCount = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            for (int i = 0; i < columnCount; i++) {
                System.out.print(rs.getObject(i + 1) + " ");
            }
            System.out.println();
        }
        
        rs.close();
        statement.close();
        connection.close();
    }

    @Test
    public void testEmptyStatement() throws Exception {
        String userName = "wiki";
        String password = "wiki";

        CloudDriver driver = new CloudDriver();
        java.util.Properties info = new java.util.Properties();
        info.put("user", userName);
        info.put("password", password);
        java.sql.Connection connection = driver.connect("jdbc:ralnovik:@localhost:1978", info);
        java.sql.Statement statement = connection.createStatement();

        String sql = "";
        java.sql.ResultSet rs = statement.executeQuery(sql);
        int columnCount = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            for (int i = 0; i < columnCount; i++) {
                System.out.print(rs.getObject(i + 1) + " ");
            }
            System.out.println();
        }

        rs.close();
        statement.close();
        connection.close();
    }

    /**
     * This method has no annotation and prints at most 20 rows of the full table scan. The result
     * set is then closed, so rows beyond the limit are never read from the cursor.
     */
    public void testSelectAll() throws Exception {
        String userName = "tpch";
        String password = "tpch";
        
        CloudDriver driver = new CloudDriver();
        java.util.Properties info = new java.util.Properties();
        info.put("user", userName);
        info.put("password", password);
        java.sql.Connection connection = driver.connect("jdbc:ralnovik:@localhost:1978", info);
        java.sql.Statement statement = connection.createStatement();
        
        String sql = "select * from lineitem";
        java.sql.ResultSet rs = statement.executeQuery(sql);
        int columnCount = rs.getMetaData().getColumnCount();
        int count = 0;
        while (rs.next()) {
            for (int i = 0; i < columnCount; i++) {
                System.out.print(rs.getObject(i + 1) + " ");
            }
            System.out.println();
            count++;
            // count is raised after each printed row. After the 20th row it equals 20, so the loop
            // breaks before a 21st call to next().
            if (count >= 20) {
                break;
            }
        }
        
        rs.close();
        statement.close();
        connection.close();
    }

    /**
     * This method has no annotation. It uses the same 20-row cap as testSelectAll but selects two
     * named columns, so columnCount is 2 and each printed line holds the order key and the ship
     * date.
     */
    public void testSelectPartial() throws Exception {
        String userName = "tpch";
        String password = "tpch";
        
        CloudDriver driver = new CloudDriver();
        java.util.Properties info = new java.util.Properties();
        info.put("user", userName);
        info.put("password", password);
        java.sql.Connection connection = driver.connect("jdbc:ralnovik:@localhost:1978", info);
        java.sql.Statement statement = connection.createStatement();
        
        String sql = "select l_orderkey, l_shipdate from lineitem";
        java.sql.ResultSet rs = statement.executeQuery(sql);
        int columnCount = rs.getMetaData().getColumnCount();
        int count = 0;
        while (rs.next()) {
            for (int i = 0; i < columnCount; i++) {
                System.out.print(rs.getObject(i + 1) + " ");
            }
            System.out.println();
            count++;
            if (count >= 20) {
                break;
            }
        }
        
        rs.close();
        statement.close();
        connection.close();
    }

    /**
     * This method has no annotation. Each column value is printed, and any value that is a
     * java.sql.Blob is also passed to DBClientExecutePanel.loadBlobAsBytes. That call's return
     * value is not used, so the method only shows that the blob can be read without throwing.
     */
    public void testBlob() throws Exception {
        String userName = "test";
        String password = "test";
        
        CloudDriver driver = new CloudDriver();
        java.util.Properties info = new java.util.Properties();
        info.put("user", userName);
        info.put("password", password);
        java.sql.Connection connection = driver.connect("jdbc:ralnovik:@localhost:1978", info);
        java.sql.Statement statement = connection.createStatement();
        
        String sql = "select image from tester where id = 2";
        java.sql.ResultSet rs = statement.executeQuery(sql);
        int columnCount = rs.getMetaData().getColumnCount();
        int count = 0;
        while (rs.next()) {
            for (int i = 0; i < columnCount; i++) {
                Object obj = rs.getObject(i + 1);
                System.out.print(obj + " ");
                
                if (obj instanceof java.sql.Blob) {
                    Blob blob = (Blob) obj;
                    DBClientExecutePanel.loadBlobAsBytes(blob);
                }
            }
            System.out.println();
            count++;
            if (count >= 20) {
                break;
            }
        }
        
        rs.close();
        statement.close();
        connection.close();
    }
    
    /**
     * This method has no annotation. It resets the schema, inserts rows for the ids through the
     * inherited insert, and commits before querying so the query sees them. It then prints the
     * execution info strings for a filtered, ordered select and drops the schema again.
     */
    public void testExecutionInfos() throws Exception {
        dropUserSchema();
        createUserSchema();
        
        Connection conn = connect("itest", "itest");
        
        // ids[i] = i + 1, so the array holds 1 to 25000. Of these ids, 23501 (1500 through 25000)
        // pass the later filter id >= 1500.
        int[] ids = new int[25000];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = i + 1;
        }
        
        insert(conn, ids);
        conn.commit();
        
        String sql;
        
        sql = "select * from ralnovikTest where id >= 1500 order by floatColumn";
        
        Statement statement = conn.createStatement();
        ResultSet rs = statement.executeQuery(sql);

        // The cast is required because getExecutionInfo is a CloudResultSet method, not a
        // java.sql.ResultSet method. The cast only succeeds when the driver's own result set type
        // is returned.
        CloudResultSet crs = (CloudResultSet) rs;
        String[] executionInfos = crs.getExecutionInfo();
        for (String executionInfo : executionInfos) {
            System.out.println(executionInfo);
        }
        
        conn.close();
        
        dropUserSchema();
    }
    
    /**
     * This method has no annotation. It dumps execution info the same way but connects to a
     * different server with its own user, and orders a product table by creation_date.
     */
    public void testExecutionInfos1() throws Exception {
        String userName = "icopy";
        String password = "123";
        
        CloudDriver driver = new CloudDriver();
        java.util.Properties info = new java.util.Properties();
        info.put("user", userName);
        info.put("password", password);
        java.sql.Connection connection = driver.connect("jdbc:ralnovik:@192.168.2.8:1978", info);
        
        String sql;
        
        sql = "select * from i_product order by creation_date";
        
        Statement statement = connection.createStatement();
        ResultSet rs = statement.executeQuery(sql);

        CloudResultSet crs = (CloudResultSet) rs;
        String[] executionInfos = crs.getExecutionInfo();
        for (String executionInfo : executionInfos) {
            System.out.println(executionInfo);
        }
        
        connection.close();
    }
    
    /**
     * This method has no annotation. It dumps the execution info strings for a select ordered by
     * the body column, using a directly built driver connection.
     */
    public void testOrderByClob() throws Exception {
        String userName = "idata";
        String password = "idata";
        
        CloudDriver driver = new CloudDriver();
        java.util.Properties info = new java.util.Properties();
        info.put("user", userName);
        info.put("password", password);
        java.sql.Connection connection = driver.connect("jdbc:ralnovik:@localhost:1978", info);
        
        String sql;
        
        sql = "select * from i_body order by body";
        
        Statement statement = connection.createStatement();
        ResultSet rs = statement.executeQuery(sql);

        CloudResultSet crs = (CloudResultSet) rs;
        String[] executionInfos = crs.getExecutionInfo();
        for (String executionInfo : executionInfos) {
            System.out.println(executionInfo);
        }
        
        connection.close();
    }

    @Test
    public void testTpch() throws Exception {
        // The query text comes from QuerySql by position, so index selects which stored statement
        // runs.
        QuerySql sqls = new QuerySql("TPCH");
        String factor = "10";

        Connection conn = null;
        // The user name and password are built by appending factor, so factor "10" gives "tpch10"
        // for both. Changing factor switches to a different data set.
        String userName = "tpch" + factor;
        String password = "tpch" + factor;
        conn = DBConnectionHelper.getConnection("ralnovik", userName, password);
        Statement stmt = conn.createStatement();
        int index = 2;
        String sql = sqls.getSql(index);
        
        // The timer covers execution, display of up to 100 rows, and close, so the printed time
        // includes fetching those rows, not only the query.
        long time0 = System.currentTimeMillis();
        ResultSet rs = stmt.executeQuery(sql);
        // The fetch size is set on the result set after execution, so it serves as a JDBC hint for
        // the rows fetched while display reads.
        rs.setFetchSize(1000);
        displayExec(rs, 100);
        rs.close();
        long time1 = System.currentTimeMillis();
        
        // Multiplying by 1.0f forces float division so fractions are kept. For example, 2500 ms
        // gives 2.5 secs, while integer division would give 2. The printed query number is index +
        // 1, so index 2 is reported as Query 3.
        float sec = (time1 - time0) * 1.0f / 1000;
        System.out.println("TPCH" + factor + ": " + "Query " + (index + 1) + " complete at " + dateFormat.format(new Date()) + " , time: " + numberFormat.format(sec) + " secs");
        System.out.println();
        
        System.out.println("");
    }

    @Test
    public void testResultSetMetaData() throws Exception {
        dropUserSchema();
        createUserSchema();
        
        Connection conn = connect("itest", "itest");
        
        int[] ids = new int[25];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = i + 1;
        }
        
        insert(conn, ids);
        conn.commit();
        
        String sql;
        
        sql = "select * from ralnovikTest where id >= 15 order by floatColumn";
        
        Statement statement = conn.createStatement();
        ResultSet rs = statement.executeQuery(sql);

        ResultSetMetaData rsmd = rs.getMetaData();
        System.out.println("Column count: " + rsmd.getColumnCount());
        // The loop runs from 1 to getColumnCount() inclusive because ResultSetMetaData columns are
        // 1-based.
        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
            System.out.println("COL-" + i + ": " + rsmd.getColumnName(i) + " " + rsmd.getColumnTypeName(i) + "(" + rsmd.getColumnType(i) + ")");
        }
        
        rs.close();
        
        conn.close();
        
        dropUserSchema();
    }
    
    @Test
    public void testCreateTableWithConstraintPK() throws Exception {
        dropUserSchema();
        createUserSchema();
        
        Connection conn = connect("itest", "itest");
        Statement stmt = conn.createStatement();
        
        String sql;
        
        sql = "create table ralnovikTest0 (idcolumn integer primary key)";
        stmt.executeUpdate(sql);
        
        sql = "create table ralnovikTest1 (idColumn integer primary key)";
        stmt.executeUpdate(sql);
        
        sql = "create table ralnovikTest2 (idcolumn integer, primary key(idcolumn))";
        stmt.executeUpdate(sql);
        
        sql = "create table ralnovikTest3 (idColumn integer, primary key(idColumn))";
        stmt.executeUpdate(sql);
        
        stmt.close();
        conn.close();
        
        dropUserSchema();
    }
    
    @Test
    public void testSummaryOfDoubleValues() throws Exception {
        dropUserSchema();
        createUserSchema();
        
        Connection conn = connect("itest", "itest");
        Statement stmt = conn.createStatement();
        
        String sql;
        
        sql = "create table ralnovikTest1 (l_discount number(8, 2))";
        stmt.executeUpdate(sql);
        
        sql = "insert into ralnovikTest1 values(0.45)";
        stmt.executeUpdate(sql);
        
        sql = "insert into ralnovikTest1 values(0.55)";
        stmt.executeUpdate(sql);
        
        // The commit makes both inserted rows durable before the aggregate query reads them on the
        // same statement.
        conn.commit();
        
        ResultSet rs = stmt.executeQuery("select sum(1 - l_discount) from ralnovikTest1");
        display(rs);
        rs.close();

        stmt.close();
        conn.close();
        
        dropUserSchema();
    }
    
    @Test
    public void testSelectDnetable() throws Exception {
        Connection conn = connect("itest", "itest");
        Statement stmt = conn.createStatement();
        
        String sql;
        
        sql = "select intColumn from dnetable";
        
        CloudResultSet rs = (CloudResultSet) stmt.executeQuery(sql);
        
        display(rs);
        rs.close();

        stmt.close();
        conn.close();
    }
    
    @Test
    public void testGroupby() throws Exception {
        dropUserSchema();
        createUserSchema();
        
        Connection conn = connect("itest", "itest");
        Statement stmt = conn.createStatement();
        
        String sql;
        
        sql = "create table ralnovikTest1 (id integer, ic varchar(10))";
        stmt.executeUpdate(sql);
        
        sql = "insert into ralnovikTest1 values(1, '1c')";
        stmt.executeUpdate(sql);
        
        sql = "insert into ralnovikTest1 values(2, '2c')";
        stmt.executeUpdate(sql);
        
        sql = "insert into ralnovikTest1 values(2, '2c')";
        stmt.executeUpdate(sql);
        
        conn.commit();
        
        ResultSet rs = stmt.executeQuery("select * from ralnovikTest1 group by id");
        display(rs);
        rs.close();

        stmt.close();
        conn.close();
        
        dropUserSchema();
    }
    
    @Test
    public void testBatchInsertAndCheckPoint() throws Exception {
        dropUserSchema();
        createUserSchema();
        
        Connection conn = connect("itest", "itest");
        Statement stmt = conn.createStatement();
        
        String sql;
        
        sql = "create table ralnovikTest1 (iInt integer primary key, ifloat float, iString varchar(100))";
        stmt.executeUpdate(sql);
        stmt.close();
        
        // Commits the create table before the prepared insert is built, so the table definition is
        // durable before the long insert phase.
        conn.commit();
        
        PreparedStatement pstmt = conn.prepareStatement("insert into ralnovikTest1 values (?, ?, ?)");
        
        // 20min
        long duration = 20 * 60 * 1000;
        long count = 0;
        
        long startTime = System.currentTimeMillis();
        // Elapsed time is checked only between rounds, so the final round, including its 100 ms
        // sleep, can end slightly after the 20 minutes.
        while (System.currentTimeMillis() - startTime < duration) {
            for (int i = 0; i < 100; i++) {
                pstmt.setInt(1, (int) (count + i));
                pstmt.setFloat(2, (count + i) * 1.12345f);
                pstmt.setString(3, "string" + (count + i));
                pstmt.addBatch();
            }
            pstmt.executeBatch();
            
            Thread.sleep(100);
            count += 100;
            
            // A commit happens when count is a multiple of 10000, which is every 100 rounds. For
            // example, after the round that raises count from 9900 to 10000, 10000 rows are
            // committed. The commit after the loop covers the rounds since the last multiple.
            if (count % 10000 == 0) {
                conn.commit();
            }
        }
        
        conn.commit();
        pstmt.close();
        conn.close();
        
        dropUserSchema();
    }
    
    @Test
    public void testUser2121() throws Exception {
        Connection conn = connect("system", "CHANGEME");
        Statement statement = conn.createStatement();
        
        // Each drop has its own empty catch, so a schema or user missing from an earlier run does
        // not stop the setup. Schemas are dropped before users.
        try {
            statement.execute("drop schema schemaA");
        } catch (Exception e) {
        }

        try {
            statement.execute("drop schema schemaB");
        } catch (Exception e) {
        }

        try {
            statement.execute("drop user userA");
        } catch (Exception e) {
        }

        try {
            statement.execute("drop user userB");
        } catch (Exception e) {
        }

        statement.execute("create user userA identified by CHANGEME");
        statement.execute("create user userB identified by CHANGEME");
        
        statement.execute("create schema schemaA authorization userA");
        statement.execute("create schema schemaB authorization userB");
        
        statement.execute("create table schemaA.tableA (id integer primary key, ic varchar(10))");
        
        // The grant includes with grant option. The later revoke removes select and insert, and
        // the test checks only those two rights.
        statement.execute("grant select, insert on schemaA.tableA to userB with grant option");
        
        Connection connA = connect("userA", "CHANGEME");
        Connection connB = connect("userB", "CHANGEME");
        
        Statement statementA = connA.createStatement();
        Statement statementB = connB.createStatement();
        
        // The unqualified name tableA must resolve to schemaA.tableA for userB's connection, and
        // later for userA's. Otherwise the insert or the record count assertions fail.
        int count = statementB.executeUpdate("insert into tableA values(1, '1c')");
        Assert.assertTrue(count == 1);
        
        ResultSet resultA = statementA.executeQuery("select * from tableA");
        // getRecordCount exists only on CloudResultSet, so the result is cast. Both users must see
        // exactly the one row userB inserted.
        Assert.assertTrue(((CloudResultSet) resultA).getRecordCount() == 1);
        resultA.close();
        
        ResultSet resultB = statementB.executeQuery("select * from tableA");
        Assert.assertTrue(((CloudResultSet) resultB).getRecordCount() == 1);
        resultB.close();
        
        statement.execute("revoke select, insert on schemaA.tableA from userB");

        // expectFail is set only inside the catch, so a statement that succeeds leaves it false
        // and assertTrue fails. The flag is reset to false before the second check so that one
        // check's outcome cannot leak into the other.
        boolean expectFail = false;
        try {
            statementB.executeUpdate("insert into tableA values(2, '2c')");
        } catch (Exception e) {
            expectFail = true;
        }
        Assert.assertTrue(expectFail);

        expectFail = false;
        try {
            statementB.executeQuery("select * from tableA");
        } catch (Exception e) {
            expectFail = true;
        }
        Assert.assertTrue(expectFail);
        
        connB.close();
        connA.close();
        
        conn.close();
    }
    
    @Test
    public void testColumnCompareWithString() throws Exception {
        dropUserSchema();
        createUserSchema();
        
        Connection conn = connect("itest", "itest");
        Statement stmt = conn.createStatement();
        
        String sql = "create table ralnovikTest1("
                + "iInt integer primary key, "
                + "iLong long, "
                + "iFloat float, "
                + "iDouble double, "
                + "iTiny number(4), "
                + "iSmall number(14), "
                + "iBig number(24), "
                + "iTinyDec number(4, 2), "
                + "iSmallDec number(14, 2), "
                + "iBigDec number(24, 2)"
                + ")";
        
        System.out.println(new StringBuilder(sql).append(";").toString());
        stmt.executeUpdate(sql);
        
        for (int i = 0; i < 11; i++) {
            // The values are built by Java string concatenation of int, long and double sums. For
            // i = 3, for example, the row has iInt 3, iLong 1003, iTiny 13, iSmall 1003 and iBig
            // 10003.
            sql = "insert into ralnovikTest1" + "(iInt, iLong, iFloat, iDouble, iTiny, iSmall, iBig, iTinyDec, iSmallDec, iBigDec)" + " values (" + i + "," + (i + 1000) + "," + (i + 10.1) + "," + (i + 100.01) + "," + (i + 10) + "," + (i + 1000L) + "," + (i + 10000L) + ", " + (i + 10.1) + "," + (i + 1000.01) + "," + (i + 10000.01) + " " + ")";
            System.out.println(new StringBuilder(sql).append(";").toString());
            stmt.executeUpdate(sql);
        }
        conn.commit();
        
        // Each strict bound rules out one more i. iInt > 0 needs i >= 1, iLong > 1001 needs i >=
        // 2, and so on up to iBigDec > 10009.01, which needs i >= 10. Only the row with i = 10
        // passes, so exactly 1 row is expected.
        sql = "select * from ralnovikTest1 "
                + "where iInt > '0' "
                + "and iLong > '1001' "
                + "and iFloat > '12.1' "
                + "and iDouble > '103.01' "
                + "and iTiny > '14' "
                + "and iSmall > '1005' "
                + "and iBig > '10006' "
                + "and iTinyDec > '17.1' "
                + "and iSmallDec > '1008.01' "
                + "and iBigDec > '10009.01'";
        System.out.println(new StringBuilder(sql).append(";").toString());
        CloudResultSet result = (CloudResultSet) stmt.executeQuery(sql);
        display(result);
        
        Assert.assertTrue(result.getRecordCount() == 1);
        result.close();

        // With >= each cutoff moves down by one. The tightest is iBigDec >= 10009.01, which needs
        // i >= 9, so rows 9 and 10 pass and 2 rows are expected.
        sql = "select * from ralnovikTest1 "
                + "where iInt >= '0' "
                + "and iLong >= '1001' "
                + "and iFloat >= '12.1' "
                + "and iDouble >= '103.01' "
                + "and iTiny >= '14' "
                + "and iSmall >= '1005' "
                + "and iBig >= '10006' "
                + "and iTinyDec >= '17.1' "
                + "and iSmallDec >= '1008.01' "
                + "and iBigDec >= '10009.01'";
        System.out.println(new StringBuilder(sql).append(";").toString());
        result = (CloudResultSet) stmt.executeQuery(sql);
        display(result);
        
        Assert.assertTrue(result.getRecordCount() == 2);
        result.close();

        // iInt < 1 allows only i = 0, and row 0 also meets every looser upper bound, so 1 row is
        // expected.
        sql = "select * from ralnovikTest1 "
                + "where iInt < '1' "
                + "and iLong < '1002' "
                + "and iFloat < '13.1' "
                + "and iDouble < '104.01' "
                + "and iTiny < '15' "
                + "and iSmall < '1006' "
                + "and iBig < '10007' "
                + "and iTinyDec < '18.1' "
                + "and iSmallDec < '1009.01' "
                + "and iBigDec < '10010.01'";
        System.out.println(new StringBuilder(sql).append(";").toString());
        result = (CloudResultSet) stmt.executeQuery(sql);
        display(result);
        
        Assert.assertTrue(result.getRecordCount() == 1);
        result.close();

        // iInt <= 1 allows i = 0 and 1. Every other bound allows more, for example iLong <= 1002
        // allows up to i = 2, so 2 rows are expected.
        sql = "select * from ralnovikTest1 "
                + "where iInt <= '1' "
                + "and iLong <= '1002' "
                + "and iFloat <= '13.1' "
                + "and iDouble <= '104.01' "
                + "and iTiny <= '15' "
                + "and iSmall <= '1006' "
                + "and iBig <= '10007' "
                + "and iTinyDec <= '18.1' "
                + "and iSmallDec <= '1009.01' "
                + "and iBigDec <= '10010.01'";
        System.out.println(new StringBuilder(sql).append(";").toString());
        result = (CloudResultSet) stmt.executeQuery(sql);
        display(result);
        
        Assert.assertTrue(result.getRecordCount() == 2);
        result.close();

        // The equality iInt = '0' selects only row 0, which meets all the remaining <= bounds, so
        // 1 row is expected.
        sql = "select * from ralnovikTest1 "
                + "where iInt = '0' "
                + "and iLong <= '1002' "
                + "and iFloat <= '13.1' "
                + "and iDouble <= '104.01' "
                + "and iTiny <= '15' "
                + "and iSmall <= '1006' "
                + "and iBig <= '10007' "
                + "and iTinyDec <= '18.1' "
                + "and iSmallDec <= '1009.01' "
                + "and iBigDec <= '10010.01'";
        System.out.println(new StringBuilder(sql).append(";").toString());
        result = (CloudResultSet) stmt.executeQuery(sql);
        display(result);
        
        Assert.assertTrue(result.getRecordCount() == 1);
        result.close();

        // iInt = '0' requires i = 0, but iLong = '1001' requires i = 1. No row meets both, so the
        // expected count is 0.
        sql = "select * from ralnovikTest1 "
                + "where iInt = '0' "
                + "and iLong = '1001' "
                + "and iFloat <= '13.1' "
                + "and iDouble <= '104.01' "
                + "and iTiny <= '15' "
                + "and iSmall <= '1006' "
                + "and iBig <= '10007' "
                + "and iTinyDec <= '18.1' "
                + "and iSmallDec <= '1009.01' "
                + "and iBigDec <= '10010.01'";
        System.out.println(new StringBuilder(sql).append(";").toString());
        result = (CloudResultSet) stmt.executeQuery(sql);
        display(result);
        
        Assert.assertTrue(result.getRecordCount() == 0);
        result.close();

        conn.close();
        
        dropUserSchema();
    }
    
    @Test
    public void testOltpDelete001() throws Exception {
        dropUserSchema();
        createUserSchema();
        
        Connection conn = connect("itest", "itest");
        Statement stmt = conn.createStatement();
        
        String sql;
        
        sql = "create table ralnovikTest1(id integer primary key, ic varchar(255))";
        stmt.executeUpdate(sql);
        
        int recordCount = 10_000_000;
        int batchSize = 10_000;
        int commitSize = 100_000;
        
        sql = "insert into ralnovikTest1 values(?, ?)";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        
        for (int i = 0; i < recordCount; i++) {
            pstmt.setInt(1, i);
            pstmt.setString(2, i + "c");
            pstmt.addBatch();
            
            // Because the test is i % batchSize == 0, the first batch is sent at i = 0 with a
            // single row, and later batches every 10,000 rows. Commits follow the same pattern at
            // multiples of 100,000, starting at i = 0.
            if (i % batchSize == 0) {
                pstmt.executeBatch();
            }
            
            if (i % commitSize == 0) {
                conn.commit();
            }
        }
        
        // The last in-loop flush happens at i = 9,990,000, so this call sends the remaining 9,999
        // rows (9,990,001 to 9,999,999) and the commit makes them durable.
        pstmt.executeBatch();
        conn.commit();
        
        pstmt.close();
        
        // recordCount / 2 is 5,000,000, so ids 5,000,000 and above are deleted and 5,000,000 rows
        // remain.
        sql = "delete from ralnovikTest1 where id >= " + recordCount / 2;
        stmt.executeUpdate(sql);
        conn.commit();
        
        sql = "select * from ralnovikTest1";
        CloudResultSet result = (CloudResultSet) stmt.executeQuery(sql);
        
        int readCount = 0;
        result.setFetchSize(10000);
        // The assertion compares each row's id with its position, so it needs the scan to return
        // rows in ascending id order with no gaps. Row n must be id n with ic n + "c". The fetch
        // size of 10,000 is a hint for how many rows each fetch brings.
        while (result.next()) {
            Assert.assertTrue(result.getInt(1) == readCount && result.getString(2).equals(readCount + "c"));
            readCount++;
        }
        Assert.assertTrue(readCount == recordCount / 2);
        Assert.assertTrue(result.getRecordCount() == recordCount / 2);
        result.close();
        
        sql = "select max(id) from ralnovikTest1";
        result = (CloudResultSet) stmt.executeQuery(sql);
        if (result.next()) {
            // The assertion sits inside if (result.next()), so it is checked only when the
            // aggregate returns a row. The expected maximum is 5,000,000 - 1.
            Assert.assertTrue(result.getInt(1) == (recordCount / 2 - 1));
        }
        result.close();
        
        conn.close();
    }
    
    /**
     * Delete loaded records from load into history thread 
     * 
     * @throws Exception
     */
    @Test
    public void testOltpDelete002() throws Exception {
        // The delete thread is started before any inserts, so how many rows it removes depends on
        // how far the insert loop has got after its 2-second sleep. The left count and minimum id
        // are therefore printed, not asserted.
        dropUserSchema();
        createUserSchema();
        
        Connection conn = connect("itest", "itest");
        Statement stmt = conn.createStatement();
        
        String sql;
        
        sql = "create table ralnovikTest1(id integer primary key, ic varchar(255))";
        stmt.executeUpdate(sql);
        
        int recordCount = 3_000_000;
        int batchSize = 10_000;
        int commitSize = 100_000;
        
        System.out.println("Total records: " + 3_000_000);
        
        // delete thread
        Thread deleteThread = new Thread() {
            public void run() {
                try {
                    Thread.sleep(2000);
                    
                    Connection conn = connect("itest", "itest");
                    Statement stmt = conn.createStatement();
                    
                    int maxId = 0;
                    String sql = "select max(id) from ralnovikTest1";
                    CloudResultSet result = (CloudResultSet) stmt.executeQuery(sql);
                    if (result.next()) {
                        maxId = result.getInt(1);
                        System.out.println("MaxID of inserted records: " + maxId);
                    }
                    result.close();
                    
                    sql = "delete from ralnovikTest1 where id < " + maxId;
                    int deleteCount = stmt.executeUpdate(sql);

                    stmt.close();
                    conn.close();
                    
                    System.out.println("Deleted records: " + deleteCount);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                }
            }
        };
        deleteThread.start();
        
        // insert thread
        sql = "insert into ralnovikTest1 values(?, ?)";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        
        // Uses the same flush and commit schedule as testOltpDelete001, with the first one-row
        // batch at i = 0. The delete thread can only see rows from batches that have reached the
        // server.
        for (int i = 0; i < 3_000_000; i++) {
            pstmt.setInt(1, i);
            pstmt.setString(2, i + "c");
            pstmt.addBatch();
            
            if (i % batchSize == 0) {
                pstmt.executeBatch();
            }
            
            if (i % commitSize == 0) {
                conn.commit();
            }
        }
        
        pstmt.executeBatch();
        conn.commit();
        
        pstmt.close();
        
        sql = "select * from ralnovikTest1";
        CloudResultSet result = (CloudResultSet) stmt.executeQuery(sql);
        
        // Prints at most 10 remaining rows and the total left according to getRecordCount. The
        // minimum id printed next shows where the concurrent delete stopped.
        display(result, 10);
        System.out.println("Left records: " + result.getRecordCount());
        result.close();
        
        sql = "select min(id) from ralnovikTest1";
        result = (CloudResultSet) stmt.executeQuery(sql);
        if (result.next()) {
            System.out.println("MinID of left records: " + result.getInt(1));
        }
        result.close();
        
        conn.close();
    }
    
    @Test
    public void testOltpDelete003() throws Exception {
        dropUserSchema();
        createUserSchema();
        
        Connection conn = connect("itest", "itest");
        Statement stmt = conn.createStatement();
        
        String sql;
        
        sql = "create table ralnovikTest1(intColumn integer primary key, longColumn long, deciColumn number(24, 2), stringColumn varchar(255))";
        stmt.executeUpdate(sql);
        
        int recordCount = 10_000_000;
        int batchSize = 10_000;
        int commitSize = 100_000;
        
        sql = "insert into ralnovikTest1 values(?, ?, ?, ?)";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        
        for (int i = 0; i < recordCount; i++) {
            pstmt.setInt(1, i);
            pstmt.setLong(2, i % 100);
            // For example, i = 1234 gives i % 100 = 34, so the bound value is new
            // BigDecimal("34.05") with scale 2.
            pstmt.setBigDecimal(3, new BigDecimal(i % 100 + ".05"));
            pstmt.setString(4, i + "c");
            pstmt.addBatch();
            
            if (i % batchSize == 0) {
                pstmt.executeBatch();
            }
            
            if (i % commitSize == 0) {
                conn.commit();
            }
        }
        
        pstmt.executeBatch();
        conn.commit();
        
        pstmt.close();
        
        sql = "delete from ralnovikTest1 where longColumn >= 10 and longColumn < 20";
        int deleteCount = stmt.executeUpdate(sql);
        Assert.assertTrue(deleteCount == (recordCount / 10));
        conn.commit();
        
        sql = "select * from ralnovikTest1";
        CloudResultSet result = (CloudResultSet) stmt.executeQuery(sql);

        display(result, 100);
        // recordCount * 9 is 90,000,000, which fits in an int, so the expected 9,000,000 is
        // computed without overflow.
        Assert.assertTrue(result.getRecordCount() == recordCount * 9 / 10);
        result.close();

        sql = "select min(longColumn), max(deciColumn) from ralnovikTest1";
        result = (CloudResultSet) stmt.executeQuery(sql);
        if (result.next()) {
            System.out.println(result.getInt(1) + ", " + result.getBigDecimal(2));
            // min(longColumn) is 0 because residues 0 to 9 survive the delete. max(deciColumn) is
            // 99.05, from residue 99. BigDecimal.equals also compares scale, so the returned value
            // must have scale 2 to match BigDecimal.valueOf(99.05), whose scale is 2.
            Assert.assertTrue(result.getInt(1) == 0 && result.getBigDecimal(2).equals(BigDecimal.valueOf(99.05)));
        }
        result.close();

        conn.close();
    }
    
    @Test
    public void testSelectCompareWithQuotedNumberColumn() throws Exception {
        dropUserSchema();
        createUserSchema();
        
        Connection conn = connect("itest", "itest");
        Statement stmt = conn.createStatement();
        
        String sql = "create table itest.mytable (id number(10), ic varchar(255))";
        stmt.executeUpdate(sql);
        
        sql = "insert into itest.mytable values(1, '1c')";
        stmt.executeUpdate(sql);

        sql = "select * from mytable where id = '1' and ic = '1c'";
        ResultSet result = stmt.executeQuery(sql);
        result.close();
        
        sql = "select * from mytable where (id = 1 and ic = '1c')";
        result = stmt.executeQuery(sql);
        result.close();
        
        sql = "select * from mytable where (id = '1' and ic = '1c')";
        result = stmt.executeQuery(sql);
        result.close();
        
        sql = "select * from mytable where (id = '1' and ic = '1c') or (id = '2' and ic = '2c')";
        result = stmt.executeQuery(sql);
        result.close();
        
        stmt.close();
        conn.commit();
        conn.close();
    }
    
    /**
     * The number of PerfThreads the perf test starts.
     */
    static int THREAD_COUNT = 1000;

    /**
     * The number of PerfThreads constructed but not yet finished. It is raised in the PerfThread
     * constructor and lowered in run's finally, both while holding the CloudStatementTest.class
     * lock. The perf test polls it to learn when all threads are done.
     */
    static int threadCount = 0;
    /**
     * Operation codes that choose a PerfThread's branch. Any code other than INSERT, DELETE or
     * UPDATE runs query through the switch default.
     */
    static final int INSERT = 0;

    static final int DELETE = 1;
    static final int UPDATE = 2;
    static final int QUERY = 3;

    @Test
    public void testInsertDeleteUpdateQueryPerf() throws Exception {
        // Points the inherited helpers at a specific server before the schema reset, so every
        // later connect, including those made by the pool, goes there.
        setServer("192.168.0.17");

        dropUserSchema();
        createUserSchema();
        
        Connection conn = connect("itest", "itest");
        Statement stmt = conn.createStatement();
        
        String sql;
        
        sql = "create table ralnovikTest1(id auto_increment primary key, user_name varchar(32), product integer)";
        stmt.executeUpdate(sql);
        
        conn.close();

        // All THREAD_COUNT threads share one 64-connection pool. At most 64 operations hold a
        // connection at a time, and the rest block inside getConnection until one is returned.
        int count = THREAD_COUNT;
        ConnectionPool connPool = new ConnectionPool(64, "itest", "itest");
        for (int i = 0; i < count; i++) {
            // i % 30 is checked first, so multiples of 60 become DELETE rather than UPDATE. Out of
            // 1000 ids this gives 34 DELETE, 33 UPDATE (multiples of 20 but not 60), 33 INSERT
            // (multiples of 10 but not of 20 or 30), and 900 QUERY.
            if (i % 30 == 0) {
                // DELETE
                PerfThread thread = new PerfThread(i, connPool, DELETE);
                thread.start();
                
            } else if (i % 20 == 0) {
                // UPDATE
                PerfThread thread = new PerfThread(i, connPool, UPDATE);
                thread.start();
                
            } else if (i % 10 == 0) {
                // INSERT
                PerfThread thread = new PerfThread(i, connPool, INSERT);
                thread.start();
                
            } else {
                // QUERY
                PerfThread thread = new PerfThread(i, connPool, QUERY);
                thread.start();
            }
        }

        // Waits up to one second on this per pass and prints the remaining count. The pool is
        // closed only after threadCount drops to 0, that is, after every PerfThread's run has
        // returned.
        while (threadCount > 0) {
            System.out.println(threadCount);

            synchronized (this) {
                this.wait(1000);
            }
        }
        
        connPool.close();
    }

    /**
     * Inner (non-static) thread class. Each instance does one operation on one pooled connection
     * and returns the connection in finally, so a failing operation does not shrink the pool.
     * Being an inner class lets it call the test's inherited display.
     */
    class PerfThread extends Thread {
        private int id;
        private ConnectionPool connPool;
        /**
         * Set to true on both success and failure, so it means the operation ended, not that it
         * succeeded. It is read through isComplete.
         */
        private boolean complete;
        private int type;

        /**
         * Every thread gets the name "perfThread", so printed lines use id to tell threads apart.
         * threadCount is raised here, before start, so the polling loop cannot see zero before the
         * threads run.
         */
        public PerfThread(int id, ConnectionPool connPool, int type) {
            super("perfThread");
            this.id = id;
            this.connPool = connPool;
            this.complete = false;
            this.type = type;
            
            synchronized (CloudStatementTest.class) {
                threadCount++;
            }
        }

        public void run() {
            try {
                switch (type) {
                    case INSERT:
                        insert();
                        break;
                        
                    case DELETE:
                        delete();
                        break;
                        
                    case UPDATE:
                        update();
                        break;
                        
                    default:
                        query();
                        break;
                }
            } finally {
                synchronized (CloudStatementTest.class) {
                    threadCount--;
                }
            }
        }
        
        /**
         * Adds 10,000 rows to a batch and sends and commits at i = 1000, 2000 and so on up to
         * 9000. The i > 0 guard avoids the one-row flush at i = 0 that the other loaders do, so
         * the first flush carries rows 0 to 1000, which is 1001 rows.
         */
        private void insert() {
            Connection conn = connPool.getConnection();
            try {
                int recordCount = 10_000;
                
                String sql = "insert into ralnovikTest1 values(?, ?)";
                PreparedStatement pstmt = conn.prepareStatement(sql);
                
                for (int i = 0; i < recordCount; i++) {
                    pstmt.setString(1, String.valueOf(i));
                    pstmt.setInt(2, (i % 10_000));
                    pstmt.addBatch();
                    
                    if (i > 0 && i % 1000 == 0) {
                        pstmt.executeBatch();
                        conn.commit();
                    }
                }
                
                pstmt.close();
                conn.commit();
                this.complete = true;
                
            } catch (Throwable t) {
                this.complete = true;
                throw new RuntimeException(t);
            } finally {
                connPool.returnConnection(conn);
            }
        }
        
        /**
         * Deletes rows whose user_name equals a random value from 0 to 9,999, given as a quoted
         * string. It prints the thread id with the number of rows deleted, then commits.
         */
        private void delete() {
            Connection conn = connPool.getConnection();
            try {
                Random random = new Random();
                int value = random.nextInt(10_000);
                String sql = "delete from ralnovikTest1 where user_name = '" + value + "'";
                Statement statement = conn.createStatement();
                int count = statement.executeUpdate(sql);
                System.out.println(this.id + "- delete: " + count);
                statement.close();
                conn.commit();
                
                this.complete = true;
                
            } catch (Throwable t) {
                this.complete = true;
                throw new RuntimeException(t);
            } finally {
                connPool.returnConnection(conn);
            }
        }
        
        /**
         * Picks a random value from 0 to 999, shows up to 2 rows whose user_name matches it, then
         * sets product to that same value on those rows and commits. The select and the update use
         * one statement in sequence, so the result set is closed before the update runs.
         */
        private void update() {
            Connection conn = connPool.getConnection();
            try {
                Random random = new Random();
                int value = random.nextInt(1000);
                
                Statement statement = conn.createStatement();
                
                String sql = "select * from ralnovikTest1 where user_name = '" + value + "'";
                System.out.println(this.id + "- query: " + sql);
                ResultSet rs = statement.executeQuery(sql);
                display(rs, 2);
                rs.close();
                
                sql = "update ralnovikTest1 set product = " + value + " where user_name = '" + value + "'";
                System.out.println(this.id + "- update: " + sql);
                int count = statement.executeUpdate(sql);
                System.out.println(this.id + "- update: " + count);
                statement.close();
                conn.commit();
                
                this.complete = true;
                
            } catch (Throwable t) {
                this.complete = true;
                throw new RuntimeException(t);
            } finally {
                connPool.returnConnection(conn);
            }
        }
        
        /**
         * Reads rows with id <= a random bound from 0 to 999,999 and displays at most 2 of them.
         * No commit is made because the operation only reads.
         */
        private void query() {
            Connection conn = connPool.getConnection();
            try {
                Random random = new Random();
                int value = random.nextInt(1_000_000);
                
                String sql = "select * from ralnovikTest1 where id <= " + value;
                Statement statement = conn.createStatement();
                ResultSet rs = statement.executeQuery(sql);
                display(rs, 2);
                rs.close();
                statement.close();
                
                this.complete = true;
                
            } catch (Throwable t) {
                this.complete = true;
                throw new RuntimeException(t);
            } finally {
                connPool.returnConnection(conn);
            }
        }
        
        public boolean isComplete() {
            return this.complete;
        }
    }
    
    /**
     * Fixed-size pool filled in the constructor and handed out first in, first out. Every access
     * to the connection list in getConnection and returnConnection holds the pool's monitor. close
     * does not, so it is called only after the threads have finished.
     */
    class ConnectionPool {
        private LinkedList<Connection> connections = new LinkedList<>();
        
        public ConnectionPool(int size, String userName, String password) {
            try {
                for (int i = 0; i < size; i++) {
                    Connection conn = connect(userName, password);
                    // Every pooled connection is switched to READ_UNCOMMITTED before it can be
                    // handed out.
                    conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                    this.connections.add(conn);
                }
            } catch (Throwable t) {
                // Any failure while opening or configuring a connection is rethrown as an
                // unchecked RuntimeException, so the constructor declares no checked exceptions.
                throw new RuntimeException(t);
            }
        }
        
        /**
         * Closes each connection and only prints a failure, so one connection that fails to close
         * does not stop the others from being closed.
         */
        public void close() {
            for (Connection conn : this.connections) {
                try {
                    conn.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        
        /**
         * Blocks while the list is empty. The while loop re-checks after every wakeup because
         * notifyAll wakes all waiters but only one of them gets the returned connection. An
         * InterruptedException from wait is wrapped in a RuntimeException.
         */
        public synchronized Connection getConnection() {
            try {
                while (this.connections.isEmpty()) {
                    this.wait();
                }
                
                return this.connections.removeFirst();
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
        
        /**
         * Appends the connection to the end of the list and wakes all threads waiting in
         * getConnection.
         */
        public synchronized void returnConnection(Connection conn) {
            try {
                this.connections.add(conn);
                this.notifyAll();
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
    }
    
    @Test
    public void testSelect224288() throws Exception {
        dropUserSchema();
        createUserSchema();
        
        Connection conn = connect("itest", "itest");
        Statement stmt = conn.createStatement();
        
        String sql;
        
        sql = "create table itest.A(aid integer, aic varchar(200))";
        stmt.executeUpdate(sql);
        sql = "create table itest.B(bid integer, bic varchar(400))";
        stmt.executeUpdate(sql);
        
        sql = "insert into itest.A values(?, ?)";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        for (int i = 0; i < 10_000_000; i++) {
            pstmt.setInt(1, i);
            pstmt.setString(2, "c" + i);
            
            pstmt.addBatch();
            // The (i + 1) test sends only full batches. The first is at i = 9999 with 10,000 rows.
            // Since 10,000,000 is a multiple of both 10,000 and 200,000, the last batch and last
            // commit inside the loop already cover the final row.
            if ((i + 1) % 10000 == 0) {
                pstmt.executeBatch();
            }
            
            if ((i + 1) % 200000 == 0) {
                conn.commit();
                System.out.println((i + 1) + " records inserted.");
            }
        }
        conn.commit();
        pstmt.close();

        // The timer covers only the insert-select and its commit, not the bulk load before it.
        long time0 = System.currentTimeMillis();
        sql = "insert into itest.B (bid, bic) select aid, aic from itest.A where rownum < 100";
        stmt.executeUpdate(sql);
        conn.commit();
        
        long time1 = System.currentTimeMillis();
        
        System.out.println((time1 - time0) / 1000.0 + " seconds elapsed.");
        
        sql = "select * from itest.B";
        ResultSet rs = stmt.executeQuery(sql);
        display(rs);
        rs.close();
        
        stmt.close();
        conn.close();
    }
    
    @Test
    public void testSelect224289() throws Exception {
        dropUserSchema();
        createUserSchema();
        
        Connection conn = connect("itest", "itest");
        Statement stmt = conn.createStatement();
        
        String sql;
        
        sql = "create table itest.A(aid integer primary key, aic varchar(200))";
        stmt.executeUpdate(sql);
        
        sql = "insert into itest.A values(1, '1c')";
        stmt.executeUpdate(sql);
        
        sql = "insert into itest.A values(2, '2c')";
        stmt.executeUpdate(sql);
        
        conn.commit();
        
        sql = "select * from itest.A";
        ResultSet rs = stmt.executeQuery(sql);
        display(rs);
        rs.close();
        
        sql = "insert into itest.A values(1, '1c')";
        stmt.executeUpdate(sql);
        
        try {
            sql = "select * from itest.A";
            rs = stmt.executeQuery(sql);
            display(rs);
            rs.close();
        } catch (Exception e) {
        }
        
        stmt.close();
        conn.close();
        
        Thread.sleep(2000);
        
        conn = connect("itest", "itest");
        stmt = conn.createStatement();
        sql = "select * from itest.A";
        rs = stmt.executeQuery(sql);
        display(rs);
        Assert.assertTrue(((CloudResultSet) rs).getRecordCount() == 2);
        rs.close();
        stmt.close();
        conn.close();
    }
    
    @Test
    public void testSelect224290() throws Exception {
        dropUserSchema();
        createUserSchema();
        
        Connection conn = connect("itest", "itest");
        Statement stmt = conn.createStatement();
        
        String sql;
        
        sql = "create table itest.itable(id integer primary key, sport integer, dport integer)";
        stmt.executeUpdate(sql);
        
        sql = "select (select sport, count(*) from itest.a group by sport / select dport, count(*) from itest.a group by dport)";
        
        boolean expectTrue = false;
        
        try {
            stmt.executeQuery(sql);
        } catch (Exception e) {
            expectTrue = true;
        }
        
        Assert.assertTrue(expectTrue);
        
        stmt.close();
        conn.close();
    }
    
    @Test
    public void testSelect224291() throws Exception {
        dropUserSchema();
        createUserSchema();
        
        Connection conn = connect("itest", "itest");
        Statement stmt = conn.createStatement();
        
        String sql;
        sql = "create table itest.itable(id integer primary key, sport varchar(32), dport varchar(32))";
        stmt.executeUpdate(sql);
        
        sql = "insert into itest.itable values(?, ?, ?)";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        
        for (int i = 0; i < 100; i++) {
            pstmt.setInt(1, i);
            pstmt.setString(2, String.valueOf(i));
            pstmt.setString(3, String.valueOf(i));
            
            pstmt.executeUpdate();
        }
        
        conn.commit();
        pstmt.close();
        
        sql = "select * from "
                + "(select distinct sport from itable order by sport) as tb_send, "
                 + "(select distinct dport from itable order by dport) as tb_recv "
                 + "where tb_send.sport = tb_recv.dport";
        
        ResultSet rs = stmt.executeQuery(sql);
        display(rs);
        Assert.assertTrue(((CloudResultSet) rs).getRecordCount() == 100);
        rs.close();
        
        stmt.close();
        conn.close();
    }
    
    @Test
    public void testSelectToDate() throws Exception {
        dropUserSchema();
        createUserSchema();
        
        Connection conn = connect("itest", "itest");
        Statement stmt = conn.createStatement();
        
        String sql;
        
        sql = "create table ralnovikTest1 (id varchar(10) primary key, name varchar(32))";
        stmt.executeUpdate(sql);
        
        sql = "insert into ralnovikTest1 values ('1', '1991-01-01 01:20:10')";
        stmt.execute(sql);
        
        conn.commit();
        
        sql = "select id, to_date(name, 'yyyy-MM-dd HH:mm:ss') as name_date from ralnovikTest1";
        ResultSet rs = stmt.executeQuery(sql);
        
        display(rs);
        rs.close();
        
        stmt.close();
        conn.close();
    }
    
    @Test
    public void test710() throws Exception {
        dropUserSchema();
        createUserSchema();
        
        Connection conn = connect("itest", "itest");
        Connection conn2 = connect("itest", "itest");
        Statement stmt = conn.createStatement();
        Statement stmt2 = conn2.createStatement();
        
        String sql;
        
        sql = "create table ralnovikTest1 (id varchar(10) primary key, name varchar(32))";
        stmt.executeUpdate(sql);
        
        sql = "insert into ralnovikTest1 values('1', 'a1')";
        stmt.executeUpdate(sql);
        
        sql = "insert into ralnovikTest1 values('2', 'a2')";
        stmt.executeUpdate(sql);
        
        sql = "insert into ralnovikTest1 values('3', 'a3')";
        stmt.executeUpdate(sql);
        
        sql = "insert into ralnovikTest1 values('4', 'a4')";
        stmt.executeUpdate(sql);
        
        sql = "insert into ralnovikTest1 values('5', 'a5')";
        stmt.executeUpdate(sql);
        
        sql = "insert into ralnovikTest1 values('6', 'a6')";
        stmt.executeUpdate(sql);
        
        sql = "insert into ralnovikTest1 values('7', 'a3')";
        stmt.executeUpdate(sql);
        
        sql = "insert into ralnovikTest1 values('8', 'a4')";
        stmt.executeUpdate(sql);
        
        sql = "insert into ralnovikTest1 values('9', 'a5')";
        stmt.executeUpdate(sql);
        
        sql = "insert into ralnovikTest1 values('10', 'a6')";
        stmt.executeUpdate(sql);
        
        sql = "insert into ralnovikTest1 values('11', 'a6')";
        stmt.executeUpdate(sql);
        
        sql = "insert into ralnovikTest1 values('12', 'a6')";
        stmt.executeUpdate(sql);
        
        sql = "insert into ralnovikTest1 values('13', 'a6')";
        stmt.executeUpdate(sql);
        
        sql = "insert into ralnovikTest1 values('14', 'a6')";
        stmt.executeUpdate(sql);
        
        sql = "insert into ralnovikTest1 values('15', 'a6')";
        stmt.executeUpdate(sql);
        
        conn.commit();
        
        conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        conn2.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        
        ResultSet result = stmt.executeQuery("select * from ralnovikTest1");
        result.setFetchSize(1);
        
        while (result.next()) {
            System.out.println(result.getString(1));
            // The id is parsed to an Integer and concatenated back into the delete, so for ids '1'
            // to '15' the text is unchanged, for example '7' stays '7'. A non-numeric id would
            // make parseInt throw.
            Integer i = Integer.parseInt(result.getString(1));
            stmt2.executeUpdate("delete from ralnovikTest1 where id = '" + i + "'");
            conn2.commit();
        }
        
        result.close();
        stmt2.close();
        stmt.close();
        conn.close();
        conn2.close();
    }
    
    @Test
    public void test714() throws Exception {
        Random random = new Random();
        
        Connection conn = connect("itest", "itest");
        Statement stmt = conn.createStatement();
        
        String sql;
        
        ResultSet result = stmt.executeQuery("select count(*) from ralnovikTest1");
        display(result, 5);
        result.close();

        long time0 = System.currentTimeMillis();
        
        sql = "select * from ralnovikTest1 where idate > '2015-05-05 11:08:08' and idate < '2015-05-05 12:08:08'";
        result = stmt.executeQuery(sql);
        long time1 = System.currentTimeMillis();
        display(result, 5);
        result.close();
        System.out.println(sql);
        System.out.println("Elapsed time: " + (time1 - time0));
        
        time0 = System.currentTimeMillis();
        sql = "select max(sdate) from (select (idate - to_date('2015-05-05', 'yyyy-mm-dd')) sdate from ralnovikTest1)";
        result = stmt.executeQuery(sql);
        ResultSetMetaData meta = result.getMetaData();
        System.out.println(meta.getColumnType(1) + ", " + meta.getColumnTypeName(1));
        
        time1 = System.currentTimeMillis();
        display(result, 5);
        result.close();
        System.out.println("Elapsed time: " + (time1 - time0));
        
        stmt.close();
        conn.close();
    }
    
    
    @Test
    public void testBug616_0() throws Exception {
        setServer("127.0.0.1");
        
        Connection conn = connect("tpch10", "tpch10");
        Statement stmt = conn.createStatement();
        
        // stmt is a local that is never reassigned, so the anonymous threads can capture it.
        Thread t1 = new Thread() {
            public void run() {
                try {
                    System.out.println("Start query at " + new Date(System.currentTimeMillis()));
                    
                    String sql = "select "
                            + "    l_orderkey, "
                            + "    sum(l_extendedprice*(1-l_discount)) as revenue, "
                            + "    o_orderdate, "
                            + "    o_shippriority "
                            + "from "
                            + "    customer, "
                            + "    orders, "
                            + "    lineitem "
                            + "where "
                            + "    c_mktsegment = 'BUILDING' "
                            + "    and c_custkey = o_custkey "
                            + "    and l_orderkey = o_orderkey "
                            + "    and o_orderdate < date '1995-01-01' "
                            + "    and l_shipdate > date '1993-01-01' "
                            + "group by "
                            + "    l_orderkey, "
                            + "    o_orderdate, "
                            + "    o_shippriority "
                            + "order by "
                            + "    revenue desc, "
                            + "    o_orderdate, "
                            + "    l_orderkey;";
                    
                    ResultSet rs = stmt.executeQuery(sql);
                    display(rs, 10);
                    rs.close();
                    
                    System.out.println("Stop query at " + new Date(System.currentTimeMillis()));

                } catch (Exception e) {
                    System.out.println("Catch exception at " + new Date(System.currentTimeMillis()));
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                }
            }
        };
        
        Thread t2 = new Thread() {
            public void run() {
                try {
                    Thread.sleep(1500);
                    
                    System.out.println("Start cancel at " + new Date(System.currentTimeMillis()));

                    // The cancel goes through a separate connection cast to CloudConnection, whose
                    // cancelStatement takes the Statement created on the other connection.
                    Connection conn2 = connect("system", "CHANGEME");
                    ((CloudConnection) conn2).cancelStatement(stmt);
                    conn2.close();
                    
                    System.out.println("Stop cancel at " + new Date(System.currentTimeMillis()));

                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                }
            }
        };
        
        t1.start();
        t2.start();
        
        while (t1.isAlive() || t2.isAlive()) {
            Thread.sleep(1000);
        }
        
        stmt.close();
        conn.close();
    }
    
    @Test
    public void testBug616_1() throws Exception {
        setServer("127.0.0.1");
        Connection conn = connect("tpch10", "tpch10");
        Statement stmt = conn.createStatement();
        
        Thread t1 = new Thread() {
            public void run() {
                try {
                    System.out.println("Start query at " + new Date(System.currentTimeMillis()));
                    
                    String sql = "select "
                            + "    l_orderkey, "
                            + "    sum(l_extendedprice*(1-l_discount)) as revenue, "
                            + "    o_orderdate, "
                            + "    o_shippriority "
                            + "from "
                            + "    customer, "
                            + "    orders, "
                            + "    lineitem "
                            + "where "
                            + "    c_mktsegment = 'BUILDING' "
                            + "    and c_custkey = o_custkey "
                            + "    and l_orderkey = o_orderkey "
                            + "    and o_orderdate < date '1995-01-01' "
                            + "    and l_shipdate > date '1993-01-01' "
                            + "group by "
                            + "    l_orderkey, "
                            + "    o_orderdate, "
                            + "    o_shippriority "
                            + "order by "
                            + "    revenue desc, "
                            + "    o_orderdate, "
                            + "    l_orderkey;";
                    
                    ResultSet rs = stmt.executeQuery(sql);
                    display(rs, 10);
                    rs.close();
                    
                    System.out.println("Stop query at " + new Date(System.currentTimeMillis()));

                } catch (Exception e) {
                    System.out.println("Catch exception at " + new Date(System.currentTimeMillis()));
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                }
            }
        };
        
        Thread t2 = new Thread() {
            public void run() {
                try {
                    Thread.sleep(1500);
                    
                    System.out.println("Start cancel at " + new Date(System.currentTimeMillis()));

                    // The second connection uses the query's own user. Whether cancelStatement
                    // succeeds with it is printed, not asserted.
                    Connection conn2 = connect("tpch10", "tpch10");
                    ((CloudConnection) conn2).cancelStatement(stmt);
                    conn2.close();
                    
                    System.out.println("Stop cancel at " + new Date(System.currentTimeMillis()));

                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                }
            }
        };
        
        t1.start();
        t2.start();
        
        while (t1.isAlive() || t2.isAlive()) {
            Thread.sleep(1000);
        }
        
        stmt.close();
        conn.close();
    }
    
    
    @Test
    public void testBug616_2() throws Exception {
        setServer("127.0.0.1");
        
        Connection conn = connect("tpch10", "tpch10");
        Statement stmt = conn.createStatement();
        
        Thread t1 = new Thread() {
            public void run() {
                try {
                    System.out.println("Start query at " + new Date(System.currentTimeMillis()));
                    
                    String sql = "select "
                            + "    l_orderkey, "
                            + "    sum(l_extendedprice*(1-l_discount)) as revenue, "
                            + "    o_orderdate, "
                            + "    o_shippriority "
                            + "from "
                            + "    customer, "
                            + "    orders, "
                            + "    lineitem "
                            + "where "
                            + "    c_mktsegment = 'BUILDING' "
                            + "    and c_custkey = o_custkey "
                            + "    and l_orderkey = o_orderkey "
                            + "    and o_orderdate < date '1995-01-01' "
                            + "    and l_shipdate > date '1993-01-01' "
                            + "group by "
                            + "    l_orderkey, "
                            + "    o_orderdate, "
                            + "    o_shippriority "
                            + "order by "
                            + "    revenue desc, "
                            + "    o_orderdate, "
                            + "    l_orderkey;";
                    
                    ResultSet rs = stmt.executeQuery(sql);
                    display(rs, 10);
                    rs.close();
                    
                    System.out.println("Stop query at " + new Date(System.currentTimeMillis()));

                } catch (Exception e) {
                    System.out.println("Catch exception at " + new Date(System.currentTimeMillis()));
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                }
            }
        };
        
        Thread t2 = new Thread() {
            public void run() {
                try {
                    Thread.sleep(1500);
                    
                    System.out.println("Start cancel at " + new Date(System.currentTimeMillis()));

                    stmt.cancel();
                    
                    System.out.println("Stop cancel at " + new Date(System.currentTimeMillis()));

                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                }
            }
        };
        
        t1.start();
        t2.start();
        
        while (t1.isAlive() || t2.isAlive()) {
            Thread.sleep(1000);
        }
        
        stmt.close();
        conn.close();
    }
    
    @Test
    public void testBug616_3() throws Exception {
        setServer("127.0.0.1");
        
        final Connection conn = connect("tpch10", "tpch10");
        final ArrayList<Statement> stmts = new ArrayList<>();
        int count = 10;
        
        Thread t1 = new Thread() {
            public void run() {
                int i = 0;
                int j = 0;
                
                // i counts statements started and j counts runs that ended with an exception. The
                // final line therefore reports j out of 10.
                while (i < 10) {
                    try {
                        Statement stmt = conn.createStatement();
                        
                        // Both threads lock on conn around every access to stmts, because
                        // ArrayList is not thread-safe. The statement is added before its query
                        // starts, so t2 can cancel it while it runs.
                        synchronized (conn) {
                            stmts.add(stmt);
                        }
                        
                        i++;
                        System.out.println("Start query at " + new Date(System.currentTimeMillis()));
                        
                        String sql = "select "
                                + "    l_orderkey, "
                                + "    sum(l_extendedprice*(1-l_discount)) as revenue, "
                                + "    o_orderdate, "
                                + "    o_shippriority "
                                + "from "
                                + "    customer, "
                                + "    orders, "
                                + "    lineitem "
                                + "where "
                                + "    c_mktsegment = 'BUILDING' "
                                + "    and c_custkey = o_custkey "
                                + "    and l_orderkey = o_orderkey "
                                + "    and o_orderdate < date '1995-01-01' "
                                + "    and l_shipdate > date '1993-01-01' "
                                + "group by "
                                + "    l_orderkey, "
                                + "    o_orderdate, "
                                + "    o_shippriority "
                                + "order by "
                                + "    revenue desc, "
                                + "    o_orderdate, "
                                + "    l_orderkey;";
                        
                        ResultSet rs = stmt.executeQuery(sql);
                        display(rs, 10);
                        rs.close();
                        
                        System.out.println("Stop query at " + new Date(System.currentTimeMillis()));

                    } catch (Exception e) {
                        j++;
                        System.out.println("Catch exception at " + new Date(System.currentTimeMillis()));
                        System.out.println(e.getMessage());
                        e.printStackTrace();
                    }
                }
                
                System.out.println("++ Total " + j + "/" + i + " sqls really cancelled.");
            }
        };
        
        Thread t2 = new Thread() {
            public void run() {
                int i = 0;
                
                while (i < 10) {
                    try {
                        Statement stmt = null;
                        synchronized (conn) {
                            // When the list is empty, t2 sleeps 100 ms while holding the lock and
                            // continues without raising i, so i counts only statements actually
                            // taken. The loop ends after 10 of them.
                            if (stmts.size() < 1) {
                                Thread.sleep(100);
                                
                                continue;
                            } else {
                                i++;
                                stmt = stmts.remove(0);
                            }
                        }
                        
                        System.out.println("Start cancel at " + new Date(System.currentTimeMillis()));

                        // The cancel can arrive before, during or after the query runs, so not
                        // every cancel ends a query. The j/i ratio t1 prints shows how many did.
                        stmt.cancel();
                        
                        System.out.println("Stop cancel at " + new Date(System.currentTimeMillis()));

                        // Closing right after the cancel means t1's executeQuery or display may
                        // also fail because the statement is closed. Such failures are counted in
                        // j as well.
                        stmt.close();
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                        e.printStackTrace();
                    }
                }
                
                System.out.println("++ Total " + i + " sqls to cancel.");
            }
        };
        
        t1.start();
        t2.start();
        
        // The main thread waits for both threads by polling once a second, then closes the
        // connection that all the statements were created on.
        while (t1.isAlive() || t2.isAlive()) {
            Thread.sleep(1000);
        }
        
        conn.close();
    }
}
