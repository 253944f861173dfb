/*
 * Runs each pair of configured queries against two database servers over JDBC and checks that both
 * return the same rows, failing the test if any pair differs. The test method reads server names
 * and connection settings from the loaded properties, takes the k-th SQL from each server's
 * QuerySql list, and opens one fresh connection per side for each query. It then walks both result
 * sets row by row in step, choosing a comparison for each column from its JDBC type and Java
 * class. The static helpers open connections and compare numbers, floats, doubles and byte arrays
 * with their own tolerances.
 */
package com.ralnovik.jdbc;

import com.ralnovik.guard.BaseTest;
import com.ralnovik.tools.benchmark.util.QuerySql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import oracle.sql.DATE;
import oracle.sql.TIMESTAMP;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SimpleCompareTest extends BaseTest {
    public SimpleCompareTest() { super(); }
    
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
     * Only the first two comma-separated names are used, as the left and right server; each name
     * is the key prefix for that server's username, password, driver and URL properties.
     */
    private static String servers = System.getProperty("compare.servers", "ralnovik1,ralnovik2");
    private static final Properties properties = loadPropreties("compare");
    /**
     * Counts the SQL indexes whose two results differed; it grows across the whole loop and is
     * checked once after all queries have run.
     */
    private int failedCount = 0;
    
    /**
     * Lets the comparison run from the command line without a JUnit runner.
     */
    public static void main(String [] args) throws Exception {
        new SimpleCompareTest().test();
    }
    
    /**
     * Executes each sql against two servers (left and right, taken from
     * "compare.servers"), and then compares the two results.
     */
    @Test
    public void test() throws Exception {
    	// With fewer than two server names, the second nextToken call throws
    	// NoSuchElementException before any query runs.
    	StringTokenizer stz = new StringTokenizer(servers, ",");
    	String leftServer = stz.nextToken();
    	String leftUserName = properties.getProperty(leftServer + ".username");
    	String leftPassword = properties.getProperty(leftServer + ".password");
    	String leftDriver = properties.getProperty(leftServer + ".jdbc.driver");
    	String leftUrl = properties.getProperty(leftServer + ".jdbc.url");
    	
    	String rightServer = stz.nextToken();
    	String rightUserName = properties.getProperty(rightServer + ".username");
    	String rightPassword = properties.getProperty(rightServer + ".password");
    	String rightDriver = properties.getProperty(rightServer + ".jdbc.driver");
    	String rightUrl = properties.getProperty(rightServer + ".jdbc.url");
    	
    	// Each server has its own SQL list, and queries are paired by position; the left list's
    	// size sets the loop bound, so the right list needs at least as many entries.
    	QuerySql leftSqls = new QuerySql(leftServer);
    	QuerySql rightSqls = new QuerySql(rightServer);
    	
        int size = leftSqls.size();
        int start = 0;
        int end = size;
        for(int k = start; k < end; k++) {
        	String leftSql = leftSqls.getSql(k);
            String rightSql = rightSqls.getSql(k);
            System.out.println("Test sql: " + k);

            // Each side gets a new connection per query, closed at the end of the iteration.
            Connection leftConnection = getConnection(leftDriver, leftUrl, leftUserName, leftPassword);
            Statement leftStatement = leftConnection.createStatement();
            // Only executeQuery is timed; fetching and comparing rows afterwards is not part of
            // the reported time.
            long time00 = System.currentTimeMillis();
            System.out.println("Querying against " + leftServer + "...");
            ResultSet leftResultSet = leftStatement.executeQuery(leftSql);
            long time11 = System.currentTimeMillis();
            long leftTime = time11 - time00;
            System.out.println("Finished, time: " + numberFormat.format(leftTime/1000.0f) + " secs");

            Connection rightConnection = getConnection(rightDriver, rightUrl, rightUserName, rightPassword);
            Statement rightStatement = rightConnection.createStatement();        
            time00 = System.currentTimeMillis();
            System.out.println("Querying against " + rightServer + "...");
            ResultSet rightResultSet = rightStatement.executeQuery(rightSql);
            time11 = System.currentTimeMillis();
            long ralnovikTime = time11 - time00;
            System.out.println("Finished, time: " + numberFormat.format(ralnovikTime/1000.0f) + " secs");

            // A column-count mismatch fails the assertion and ends the whole test, skipping the
            // remaining queries; the left metadata alone then decides how every column is read on
            // both sides.
            int leftColumnCount = leftResultSet.getMetaData().getColumnCount();
            ResultSetMetaData metaData = leftResultSet.getMetaData();
            int rightColumnCount = rightResultSet.getMetaData().getColumnCount(); 
            // --columns' number must be same
            Assert.assertTrue(leftColumnCount == rightColumnCount);

            String leftString;
            String rightString;

            // --suppose results are same unless find some difference
            boolean comparePassed = true;
            // Set when reading a value throws; the rest of that row is skipped and the query is
            // marked failed.
            boolean caughtError = false;

            // Fetch-size hint of 10000 rows per round trip for the long sequential scan that
            // follows.
            leftResultSet.setFetchSize(10000);
            rightResultSet.setFetchSize(10000);
            // Number of rows matched so far, used in failure and progress messages.
            int index = 0;
            // Per-column result for the current row; each entry is rewritten on every row.
            boolean [] passed = new boolean[leftColumnCount];

            while(true) {
                // Both cursors advance together, so rows are compared by position, and the two
                // queries must return rows in the same order; if one ends before the other, the
                // assertion fails the test.
                boolean leftHasNext = leftResultSet.next();
                boolean rightHasNext = rightResultSet.next();
                // --the sizes of the two results must be equal
                Assert.assertTrue(leftHasNext == rightHasNext);
                if(leftHasNext == false) {
                    break;      // --a result set has ended, while the other resultset must also end
                }
                for(int i=0; i < leftColumnCount; i ++) {
                    Object leftObject = null;
                    Object rightObject = null;
                    
                    // --first double check if the column data are string or binary data
                    int type = metaData.getColumnType(i + 1);
                    // Large text is read as a String and binary columns as byte arrays, so they
                    // are compared by content rather than by driver-specific object.
                    if(type == Types.CLOB) {
                        leftObject = leftResultSet.getString(i+1);
                        rightObject = rightResultSet.getString(i+1);
                    }
                    else if(type == Types.BLOB || type == Types.BINARY || type == Types.VARBINARY) {
                        leftObject = leftResultSet.getBytes(i+1);
                        rightObject = rightResultSet.getBytes(i+1);
                    }
                    else
                    {                    	
                        try {
                        	leftObject = leftResultSet.getObject(i+1);                        
                        	// Oracle's TIMESTAMP and DATE wrappers are turned into standard
                        	// java.sql values, so they can be compared by getTime against the
                        	// other driver's values.
                        	if(leftObject instanceof TIMESTAMP) {
                        		TIMESTAMP timestamp = (TIMESTAMP) leftObject;
                        		leftObject = timestamp.timestampValue();
                        	}
                            else if(leftObject instanceof DATE) {
                            	DATE date = (DATE) leftObject;
                                leftObject = date.dateValue();
                            }
                        }
                        catch(Throwable t) {        
                            caughtError = true;
                            t.printStackTrace();
                            break;
                        }
                        try {
                            rightObject = rightResultSet.getObject(i+1);
                            if(rightObject instanceof TIMESTAMP) {
                            	TIMESTAMP timestamp = (TIMESTAMP) rightObject;
                            	rightObject = timestamp.timestampValue();
                            }
                            else if(rightObject instanceof DATE) {
                            	DATE date = (DATE) rightObject;
                                rightObject = date.dateValue();
                            }
                        }
                        catch(Throwable t) {        
                            caughtError = true;
                            t.printStackTrace();
                            break;
                        }
                    }

                    // --handle null values
                    if(leftObject != null && rightObject != null) {
                        // Float and Double are tested before the general Number case so they get
                        // the relative 1% tolerance; other numbers such as Integer or BigDecimal
                        // get the absolute 0.001 tolerance. The right value is cast to the kind
                        // found on the left, so both drivers must map the column to compatible
                        // Java types.
                        if(leftObject instanceof Float) {
                            passed[i] = compareFloat(((Number)leftObject).floatValue(), ((Number)rightObject).floatValue());
                        }
                        else if(leftObject instanceof Double) {
                            passed[i] = compareDouble(((Number)leftObject).doubleValue(), ((Number)rightObject).doubleValue());
                        }
                        else if(leftObject instanceof Number) {    
                            passed[i] = compareNumber((Number)leftObject, (Number)rightObject);
                        }
                        else if(leftObject instanceof Date) {
                            // Dates match only when their millisecond time values are equal.
                            passed[i] = ((Date)leftObject).getTime() == ((Date)rightObject).getTime();
                        }
                        else if(leftObject instanceof Timestamp) { 
                            passed[i] = ((Timestamp)leftObject).getTime() == ((Timestamp)rightObject).getTime();
                        }
                        else if(leftObject instanceof byte []) {
                            passed[i] = compareBytes((byte [])leftObject, (byte [])rightObject);
                        }
                        else {
                            // Any other type is compared by its string form, e.g. two VARCHAR
                            // values.
                            leftString = leftObject.toString();
                            rightString = rightObject.toString();
                            passed[i] = (leftString.equals(rightString));
                        }
                        if(! passed[i]) {
                            // The row index and column number in this message are both zero-based.
                            System.out.println("Compared failed at " + index + " column: " +  i + ": left: " + leftObject 
                            		+ ",class: " + leftObject.getClass() + ", right: " + rightObject + ",class: " + rightObject.getClass() 
                                    + ", columnName: " + metaData.getColumnName(i+1));
                        }
                        
                    }
                    else {
                        if(leftObject != null || rightObject != null) {
                            passed[i] = false;
                        }
                        else {
                            passed[i] = true;
                        }
                    }
                } 
                
                if(caughtError) {
                    comparePassed = false;
                    break;
                }
            
                // After this loop, compareIndex is the position of the first failing column, or
                // leftColumnCount if every column passed.
                int compareIndex = 0;
                for(boolean ok : passed) {
                    if(ok == false) {
                        comparePassed = false;
                        break;
                    }
                    compareIndex++;
                }
                // Re-reads and prints the raw values of the first mismatching column, then stops
                // comparing this query; the remaining rows are not checked.
                if(comparePassed == false) {
                    // --print the values of the first mismatching column
                    System.out.print(compareIndex + ": " + "Left: ");
                    Object leftObject = leftResultSet.getObject(compareIndex+1);
                    System.out.print("[" + leftObject + "] ");
                    System.out.println("");
                    System.out.print("Right: ");
                    Object rightObject = rightResultSet.getObject(compareIndex+1);
                    System.out.print("[" + rightObject + "] ");
                    System.out.println("");
                    break;
                }
                index ++;
                // Progress line every 5000 matched rows, e.g. at rows 5000 and 10000.
                if(index % 5000 == 0) {
                    System.out.println(index + ": comparison passed");
                }
            }
            
            if(comparePassed) {
                System.out.println("Passed, finished comparing " + index + " records");
            }
            else {
                System.out.println("Failed, results do not match");
                failedCount ++;
            }
            System.out.println("");

            leftResultSet.close();
            leftConnection.close();
            rightResultSet.close();
            rightConnection.close();
        }
        // Failing only after the loop lets every query be compared and reported before the test is
        // marked failed.
        if(failedCount > 0) {
            if(failedCount > 1) {
                System.out.println("Found " + failedCount + " sqls having mismatch results");
            }
            else {
                System.out.println("Found 1 sql having mismatch results");
            }
            Assert.fail(failedCount + " sql(s) having mismatch results");
        }
        
    }
    
    /**
     * Loads the named driver class by reflection and connects with user and password properties.
     * SQLExceptions pass through unchanged; any other failure, such as a missing driver class, is
     * printed and rethrown as an SQLException carrying its text.
     */
    public static Connection getConnection(String driver, String url, final String userName, final String password) throws SQLException {
        try{
            Properties info = new Properties();
            info.put("user", userName);
            info.put("password", password);
            Driver driverInstance = (Driver)Class.forName(driver).newInstance();
            Connection conn = driverInstance.connect(url, info);
            return conn;
        }
        catch(SQLException sqle) {
            throw sqle;
        }
        catch(Throwable t) {
            t.printStackTrace();
            throw new SQLException(t.toString());
        }
    }
    
    /**
     * Absolute tolerance for general numbers: values up to 0.001 apart count as equal.
     */
    private static final BigDecimal IGN = new BigDecimal("0.001");
    
    /**
     * Builds exact BigDecimals from each value's string form, so the difference has no binary
     * rounding; e.g. 10.0005 and 10 differ by 0.0005 ≤ 0.001 and pass, while 10.002 and 10 differ
     * by 0.002 and fail.
     */
    private static boolean compareNumber(Number left, Number right) {
        BigDecimal leftBigDecimal = new BigDecimal(left.toString());
        BigDecimal rightBigDecimal = new BigDecimal(right.toString());
        BigDecimal diff = leftBigDecimal.subtract(rightBigDecimal).abs();
        if(diff.compareTo(IGN) <= 0) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Tolerance is 1% of the left value's magnitude: for left 200 and right 198, the difference 2
     * ≤ 2 passes, while 197 fails. When left is 0, only an exact 0 on the right passes.
     */
    private static boolean compareFloat(float left, float right) {
        float diff = left - right;
        if (Math.abs(diff) <= Math.abs(left)/100) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Same 1%-of-left rule as compareFloat, in double precision; e.g. left 50.0 accepts right
     * values from 49.5 to 50.5.
     */
    private static boolean compareDouble(double left, double right) {
        double diff = left - right;
        if (Math.abs(diff) <= Math.abs(left)/100) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Arrays match only when they have the same length and the same byte at every position; two
     * empty arrays match.
     */
    private static boolean compareBytes(byte [] left, byte [] right) {
        if(left.length == right.length) {
            for(int i=0; i < left.length; i ++) {
                if(left[i] != right[i]) { return false; }
            }
            return true;
        }
        else {
            return false;
        }
    }
}
