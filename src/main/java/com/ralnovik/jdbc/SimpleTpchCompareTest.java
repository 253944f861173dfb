/*
 * Runs a chosen set of TPC-H queries against one server and checks each result, either against the
 * same query run on a second server or against a ResultsetFile. The static block runs first and
 * parses system properties: it fills sqlIndexes and, when tpch.prints holds a single value with no
 * comma, creates resultFile, which switches test() from two-server mode to file mode.
 * compareResult walks both cursors in step and stops at the first row with any mismatched cell,
 * using compareNumber for numbers and getClobString for CLOB values. Each mismatched query adds to
 * the static failedCount, and the test fails at the end if it is nonzero.
 */
package com.ralnovik.jdbc;

import com.ralnovik.guard.BaseTest;
import com.ralnovik.jdbc.lob.CloudClob;
import com.ralnovik.tools.benchmark.util.QuerySql;
import com.ralnovik.tools.dbclient.DBConnectionHelper;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import org.junit.Assert;
import org.junit.Test;

public class SimpleTpchCompareTest extends BaseTest {
	/**
	 * Static, so counts from earlier runs of test() in the same class loader carry over into later
	 * ones.
	 */
	private static int failedCount = 0;
	private static String factor = System.getProperty("tpch.factor", "1");
	/**
	 * Comma-separated; the first name is always queried, the second only when resultFile is null.
	 */
	private static String servers = System.getProperty("tpch.servers", "ralnovik,oracle");
	private static String sqls = System.getProperty("tpch.sqls", "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22");
	/**
	 * A value with no comma is taken by the static block as a result-file path rather than a print
	 * range.
	 */
	private static String prints = System.getProperty("tpch.prints", "0,10,1");
	/**
	 * Looked up by keys of the form server.tpch<factor>, e.g. "oracle.tpch1" when the factor is 1.
	 */
	private static final Properties properties = loadPropreties("tpch");
	/**
	 * When non-null, results are checked against this file and no second server is contacted.
	 */
	private static ResultsetFile resultFile = null;
	private static int[] sqlIndexes = null;
	
	@Test
	public void test() throws Exception {
		QuerySql sqls = new QuerySql("TPCH" + factor);
		// User name and password are both "tpch" plus the factor, e.g. "tpch10" for factor 10.
		String userName = "tpch" + factor;
		String password = userName;
		StringTokenizer stz = new StringTokenizer(servers, ",");
		String LServer = null;
		String RServer = null;
		Connection LConn = null;
		Connection RConn = null;
		Statement LStmt = null;
		Statement RStmt = null;

		
		// The first token is always required; an empty server list makes nextToken throw.
		LServer = stz.nextToken();
		String LDbkey = new StringBuilder(LServer).append(".").append(userName).toString();
		LConn = DBConnectionHelper.getConnection(LServer, properties.getProperty(LDbkey), userName, password);
		LStmt = LConn.createStatement();
		if(resultFile == null) {
			// The second token and connection are read only in two-server mode, so RServer, RConn
			// and RStmt stay null in file mode.
			RServer = stz.nextToken();
			String RDbkey = new StringBuilder(RServer).append(".").append(userName).toString();
			RConn = DBConnectionHelper.getConnection(RServer, properties.getProperty(RDbkey), userName, password);
			RStmt = RConn.createStatement();
		}

		for(int sqlIndex : sqlIndexes) {
			System.out.println("Test TPCH" + factor + " query " + sqlIndex + " starts at " + dateFormat.format(new Date()));
			System.out.println("Querying against " + LServer + "...");
			// The SQL is fetched per server because query 22 is rewritten for Oracle.
			String sql = getTpchQuery(LServer, sqls, sqlIndex);
			// The timing covers only executeQuery, not fetching or comparing the rows.
			long time00 = System.currentTimeMillis();
			ResultSet LRes = LStmt.executeQuery(sql);
			long time11 = System.currentTimeMillis();
			System.out.println("Finished, time: " + numberFormat.format((time11 - time00)/1000F) + " secs");
			
			if(resultFile == null) {
				System.out.println("Querying against " + RServer + "...");
				sql = getTpchQuery(RServer, sqls, sqlIndex);
				time00 = System.currentTimeMillis();
				ResultSet RRes = RStmt.executeQuery(sql);
				time11 = System.currentTimeMillis();
				System.out.println("Finished, time: " + numberFormat.format((time11 - time00)/1000F) + " secs");
				
				// A column-count or row-count difference fails an assertion inside compareResult
				// and ends the test at once instead of being counted here.
				if(!compareResult(LRes, RRes))
					failedCount++;
				
				RRes.close();
			} else {
				if(!resultFile.compare(LRes, sqlIndex))
					failedCount++;
			}
			System.out.println("");
			LRes.close();
		}
		
		if(failedCount > 0)
			System.out.println("Found " + failedCount + " sqls having mismatch results.");
		
		LStmt.close();
		LConn.close();
		if(resultFile == null) {
			RStmt.close();
			RConn.close();
		} else {
			resultFile.close();
		}
		Assert.assertTrue(failedCount + " sqls having mismatch results", failedCount == 0);
	}
	
	/**
	 * Compares two result sets row by row and cell by cell, returning false at the first row
	 * holding any mismatch after printing both full rows; differing shapes, differing row counts,
	 * one-sided nulls or a read error fail by assertion instead.
	 */
	public boolean compareResult(ResultSet LRes, ResultSet RRes) throws SQLException, IOException {
		int LColumns = LRes.getMetaData().getColumnCount();
		int RColumns = RRes.getMetaData().getColumnCount();
		Assert.assertTrue(LColumns == RColumns);
		
		boolean comparePassed = true;
		boolean caughtError = false;
		// Reused for every row; each slot is overwritten per row unless a read error breaks the
		// loop early.
		boolean[] passed = new boolean[LColumns];
		int index = 0;
		LRes.setFetchSize(500);
		RRes.setFetchSize(500);
		while(true) {
			boolean hasNext0 = LRes.next();
			boolean hasNext1 = RRes.next();
			// If one side runs out of rows before the other, this assertion fails.
			Assert.assertTrue(hasNext0 == hasNext1);
			if(!hasNext0)
				break;
			
			for(int i=0; i < LColumns; i++) {
				Object obj0 = null;
				Object obj1 = null;
				
				boolean bothNullOrBothSet;
				try {
					obj0 = LRes.getObject(i+1);
					obj1 = RRes.getObject(i+1);
					bothNullOrBothSet = (obj0 == null && obj1== null) || (obj0 != null && obj1 != null);
				} catch(Throwable t) {
					caughtError = true;
					t.printStackTrace();
					break;
				}
				
				Assert.assertTrue(bothNullOrBothSet);
				if(obj0 != null) {
					// A CLOB on either side is compared as text, so a CLOB can match a plain
					// string with the same characters.
					if(obj0 instanceof CloudClob || obj1 instanceof CloudClob) {
						String s0 = obj0 instanceof CloudClob ? getClobString((CloudClob)obj0) : obj0.toString();
						String s1 = obj1 instanceof CloudClob ? getClobString((CloudClob)obj1) : obj1.toString();
						passed[i] = s0.equals(s1);
					} else if(obj0 instanceof Number) {
						passed[i] = compareNumber((Number)obj0, (Number)obj1);
					} else if(obj0 instanceof Date) {
						// Compares the millisecond instants, so subclasses such as
						// java.sql.Timestamp compare equal when their times match.
						passed[i] = ((Date)obj0).getTime() == ((Date)obj1).getTime();
					} else {
						String s0 = obj0.toString();
						String s1 = obj1.toString();
						passed[i] = s0.equals(s1);
					}
					
					if(!passed[i]) {
						// Row and column numbers printed here are both zero-based.
						System.out.println("Compared failed at row:" + index + ", column: " + i);
					}
				} else {
					// both values are null, which counts as a match
					passed[i] = true;
				}
			}
			
			Assert.assertTrue(!caughtError);
			
			for(boolean ok : passed) {
				if(!ok) {
					comparePassed = false;
					break;
				}
			}
			
			if(!comparePassed) {
				System.out.print("Left: ");
				for(int i=0; i < LColumns; i++) {
					Object obj0 = LRes.getObject(i+1);
					System.out.print("[" + obj0 + "] ");
				}
				System.out.println("");
				
				System.out.print("Right: ");
				for(int i=0; i < LColumns; i++) {
					Object obj1 = RRes.getObject(i+1);
					System.out.print("[" + obj1 + "] ");
				}
				System.out.println("");
			}
			
			if(!comparePassed)
				break;
			// Counts only rows that matched fully, so the pass message reports the number of rows
			// compared.
			index++;
		}
		
		if(comparePassed) {
			System.out.println("Passed, finished comparing " + index + " records");
			return true;
		} else {
			System.out.println("Failed, results do not match");
			return false;
		}
	}
	
	/**
	 * The inclusive tolerance band for numeric differences is from -0.00001 to 0.00001.
	 */
	private static final BigDecimal DOUBLE_IGNORE_TOP = new BigDecimal("0.00001");
	private static final BigDecimal DOUBLE_IGNORE_BOT = new BigDecimal("-0.00001");
	public static boolean compareNumber(Number left, Number right) {
		// Going through toString keeps the decimal text of doubles; e.g. 100.000004 against 100.0
		// gives diff 0.000004, inside the band, while 100.00002 gives 0.00002 and fails.
		BigDecimal leftBigDecimal = new BigDecimal(left.toString());
        BigDecimal rightBigDecimal = new BigDecimal(right.toString());
        BigDecimal diff = leftBigDecimal.subtract(rightBigDecimal);
        if ((diff.compareTo(DOUBLE_IGNORE_TOP) <= 0) && (diff.compareTo(DOUBLE_IGNORE_BOT) >= 0)) {
        	return true;
        }
        
        System.out.println("Compare failed, left: " + left + ", right: " + right + ", diff=" + diff);
        return false;
	}
	
	/**
	 * Reads the whole CLOB in 4096-character chunks until read returns zero or -1; a null CLOB
	 * yields null.
	 */
	private static String getClobString(Clob clob) throws SQLException, IOException {
		StringBuilder sb = new StringBuilder();
		if(clob==null)
			return null;
		
		Reader rd = clob.getCharacterStream();
		char[] chars = new char[4096];
		int len = rd.read(chars);
		while(len>0) {
			sb.append(chars, 0, len);
			len = rd.read(chars);
			// Only logs the length once past 100000 characters; reading still continues to the
			// end.
			if(sb.length()>100000) {
				System.out.println("Sb.length:" + sb.length());
			}
		}
		rd.close();
		
		return sb.toString();
	}
	
	private static String getTpchQuery(String server, QuerySql sqls, int sqlIndex) {
		// Query numbers are one-based while QuerySql is indexed from zero, so query 1 is entry 0.
		String sql = sqls.getSql(sqlIndex-1);
		
		// Oracle does not accept the SQL-standard substring form used in query 22, so it is
		// rewritten to substr.
		if(server.equalsIgnoreCase("oracle") && sqlIndex == 22) {
			sql = sql.replaceAll("substring\\(c_phone from 1 for 2\\)", "substr(c_phone, 1, 2)");
		}
		
		return sql;
	}
	
	static {
		// Runs at class load, before test(); an empty or "all" list selects all 22 queries.
		if(sqls.trim().equals("") || sqls.trim().equals("all"))
			sqls = "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22";
		
		// Once resultFile is set, prints is reset to a range that this class never reads.
		if(prints.trim().length() > 0 && !prints.trim().contains(",")) {
			resultFile = new ResultsetFile(prints);
			prints = "0,10,1";
		}
		
		StringTokenizer stz = new StringTokenizer(sqls, ",");
		sqlIndexes = new int[stz.countTokens()];
		for(int i = 0; i < sqlIndexes.length; i++) {
			String token = stz.nextToken();
			// Tokens are not trimmed, so a list such as "1, 2" throws NumberFormatException during
			// class initialisation.
			sqlIndexes[i] = Integer.parseInt(token);
		}
	}
}
