/*
 * Runs chosen TPC-H queries against one server and times each, either saving each result set to a
 * ResultsetFile or printing a range of its rows through display. The static block parses tpch.sqls
 * into sqlIndexes and tpch.prints into a start, end and step triple, or into a file path when the
 * value has no comma. Each query's elapsed seconds go into elapsedTimes, which are listed at the
 * end when tpch.listall is "true".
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

public class SimpleTpchTest extends BaseTest {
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
	private static String factor = System.getProperty("tpch.factor", "1");
	private static String server = System.getProperty("tpch.server", "ralnovik");
	private static String sqls = System.getProperty("tpch.sqls", "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22");
	private static String prints = System.getProperty("tpch.prints", "0,10,1");
	/**
	 * Parsed with Boolean.parseBoolean, so only "true", in any case, turns the listing on.
	 */
	private static String listall = System.getProperty("tpch.listall",  "false");
	
	private static final Properties properties = loadPropreties("tpch");
	private static int[] sqlIndexes = null;
	/**
	 * One slot per query in run order, sized in the static block.
	 */
	private static float[] elapsedTimes = null;
	/**
	 * These defaults are always overwritten by the static block from prints.
	 */
	private static int startIndex = 0;
	private static int endIndex = 1;
	private static int step = 1;
	private static ResultsetFile resultFile = null;

	
	@Test
	public void test() throws Exception {
		System.out.println("");
		QuerySql sqls = new QuerySql("TPCH" + factor);
		Connection conn = null;
		
		try {
			String userName = "tpch" + factor;
			String dbKey = new StringBuilder(server).append(".").append(userName).toString();
			String password = userName;
			String url = properties.getProperty(dbKey);
			conn = DBConnectionHelper.getConnection(server, url, userName, password);
			Statement stmt = conn.createStatement();

			long time00 = System.currentTimeMillis();
			int si = 0;
			for(int sqlIndex : sqlIndexes) {
				String sql = sqls.getSql(sqlIndex-1);
				if(sqlIndex == 22 && server.equalsIgnoreCase("oracle")) {
					sql = sql.replaceAll("substring\\(c_phone from 1 for 2\\)", "substr(c_phone, 1, 2)");
				}
				
				// Unlike the compare test, this time includes fetching and writing or printing the
				// rows.
				long time0 = System.currentTimeMillis();
				ResultSet rs = stmt.executeQuery(sql);
				if(resultFile != null) {
					long count = resultFile.write(rs, sqlIndex);
					System.out.println(count + " records of the resultset saved.");
				} else {
					rs.setFetchSize(100);
					display(rs, startIndex, endIndex, step);
					rs.close();
				}
					
				long time1 = System.currentTimeMillis();
				// Milliseconds to seconds, e.g. 2500 ms gives 2.5.
				float sec = (float)((time1-time0)*1f/1000f);
				System.out.println("TPCH" + factor + ": Query " + sqlIndex + " complete at " + dateFormat.format(new Date()) + " , time: " + numberFormat.format(sec) + " secs");
				
				// si follows the order of sqlIndexes, so the final listing pairs each time with
				// its query number.
				elapsedTimes[si++] = sec;
				System.out.println();
			}
			long time11 = System.currentTimeMillis();
			float sec = (float)((time11-time00)*1f/1000f);
			System.out.println("All tests finished, time: " + numberFormat.format(sec) + " seconds");
			System.out.println("");
			
			if(Boolean.parseBoolean(listall)) {
				for(int i = 0; i< sqlIndexes.length; i++) {
					System.out.println("Q" + sqlIndexes[i] + ": " + elapsedTimes[i] + " secs");
				}
			}
		} catch (Throwable t) {
			System.out.println(new Date());
			System.out.println(t.getMessage());
			t.printStackTrace();
			// Any failure is printed and rethrown wrapped, so the test still fails after the
			// finally block runs.
			throw new Exception(t);
		} finally {
			if(conn != null)
				try {
					conn.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			
			if(resultFile != null)
				resultFile.close();
		}
	}
	
	static{
		if(sqls.trim().equals("") || sqls.trim().equals("all"))
			sqls = "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22";
		
		StringTokenizer stz = new StringTokenizer(sqls, ",");
		sqlIndexes = new int[stz.countTokens()];
		for(int i = 0; i < sqlIndexes.length; i++) {
			String token = stz.nextToken();
			sqlIndexes[i] = Integer.parseInt(token);
		}

		// An empty value falls back to printing rows 0 to 10 with step 1.
		if(prints.trim().equals("")) {
			prints = "0,10,1";
		} else {
			if(!prints.trim().contains(",")) {
				resultFile = new ResultsetFile(prints);
				prints = "0,10,1";
			}
		}
		
		elapsedTimes = new float[sqlIndexes.length];
		
		stz = new StringTokenizer(prints, ",");
		// prints must hold at least three comma-separated integers; fewer makes nextToken throw
		// during class initialisation.
		startIndex = Integer.parseInt(stz.nextToken());
		endIndex = Integer.parseInt(stz.nextToken());
		step = Integer.parseInt(stz.nextToken());
	}
}
