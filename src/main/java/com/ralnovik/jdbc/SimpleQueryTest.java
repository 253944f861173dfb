/*
 * Runs the first SQL of the "query" set once against a single configured server and passes the
 * result set to BaseTest's display routine over an index range. The server name comes from the
 * "query.server" system property, and its credentials and URL come from the loaded "query"
 * properties. The start and end indexes are parsed from "query.prints" when the class loads.
 */
package com.ralnovik.jdbc;

import com.ralnovik.guard.BaseTest;
import com.ralnovik.tools.benchmark.util.QuerySql;
import com.ralnovik.tools.dbclient.DBConnectionHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SimpleQueryTest extends BaseTest {
    public SimpleQueryTest() { super(); }
    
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
    
    /**
     * Prefix for the property keys "<server>.userName", "<server>.password" and "<server>.url".
     */
    private static String server = System.getProperty("query.server", "ralnovik");
    private static String prints = System.getProperty("query.prints", "0,10");
    
    private static final Properties properties = loadPropreties("query");
    
    private static int startIndex = 0;
    private static int endIndex = 1;
    private static int step = 1;
    
    static {
        // A blank setting falls back to "0,10,1"; only the first two numbers are read, so step
        // stays 1.
        if(prints.trim().equals("")) {
            prints = "0,10,1";
        }
        StringTokenizer stz = new StringTokenizer(prints, ",");
        startIndex = Integer.parseInt(stz.nextToken());
        endIndex = Integer.parseInt(stz.nextToken());
    }
    
    public static void main(String [] args) throws Exception {
        SimpleQueryTest test = new SimpleQueryTest();
        test.test();
    }
    
    @Test
    public void test() throws Exception {
        System.out.println("");
        
        QuerySql sqls = new QuerySql("query");
        
        Connection conn = null;
        try{
            String userName = properties.getProperty(server + "." + "userName");
            String password = properties.getProperty(server + "." + "password");
            String url = properties.getProperty(server + "." + "url");
            
            conn = DBConnectionHelper.getConnection(server, url, userName, password);
            Statement stmt = conn.createStatement();
            // Only the first SQL of the list runs.
            String sql = sqls.getSql(0);
            System.out.println(sql);
            ResultSet rs = stmt.executeQuery(sql);
            rs.setFetchSize(100);
            display(rs, startIndex, endIndex, step);
            rs.close();
            System.out.println("");
        }
        catch(Throwable t) {
            System.out.println(new Date());
            t.printStackTrace();
            throw new Exception(t);
        }
        finally{
            if(conn != null) {
                try {
                    conn.close();
                }
                catch(Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }
    
}
