/*
 * Runs one fixed lineitem query many times on a single statement and prints the query time and the
 * first ten rows of each run. The server host comes from the "simple" properties, and the URL is
 * built with port 1978. The number of runs comes from the "loopCount" system property, which
 * defaults to 6000.
 */
package com.ralnovik.jdbc;

import com.ralnovik.guard.BaseTest;
import com.ralnovik.tools.dbclient.DBConnectionHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SimpleTest extends BaseTest {
    public SimpleTest() { super(); }
    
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
    
    private static final Properties properties = loadPropreties("simple");
    
    @Test
    public void test() throws Exception {
        String server = properties.getProperty("server");
        String userName = "tpch1";
        String password = "tpch1";
        // The host from the properties is joined into a URL with a fixed port, e.g.
        // "jdbc:ralnovik:@host:1978".
        String url = "jdbc:ralnovik:@" + server + ":1978";
        
        Connection connection = DBConnectionHelper.getConnection("ralnovik", url, userName, password);
        Statement statement = connection.createStatement();
        // A non-numeric loopCount makes parseInt throw before any query runs.
        int count = Integer.parseInt(System.getProperty("loopCount", "6000"));
        String sql  = "select l_orderkey from lineitem where l_orderkey >= 1999";
        for(int i=0; i < count; i++) {
            // Only executeQuery is timed; the rows are printed after the time is taken.
            long time0 = System.currentTimeMillis();
            ResultSet rs = statement.executeQuery(sql);
            long time1 = System.currentTimeMillis();
            rs.setFetchSize(10);
            int index = 0;
            System.out.println("===" + i + "/" + count + " time: " + (time1 - time0) + "===");
            while(rs.next()) {
                System.out.println(index + ": " + rs.getObject(1));
                // Stops after printing ten rows (indexes 0 to 9), so a larger result is never
                // fully read.
                if(++index >= 10) { break; }
            }
            System.out.println("");
            // Each result set is closed before the same statement runs the next query.
            rs.close();
        }
        connection.close();
    }
}
