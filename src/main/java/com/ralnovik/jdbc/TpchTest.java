/*
 * Runs 22 numbered queries against a server and checks each result against stored bench data, with
 * one JUnit test per query. The bench data is loaded once per class into a static map keyed by
 * query number, either from a file or from a built-in array. Each test opens its own connection.
 * executeSql runs the query's stored SQL, and compareResultWithBench walks the returned result set
 * against the stored rows and the stored record count. Each map entry is a String array: element 0
 * carries the SQL, the middle elements carry numbered expected rows, and the last element carries
 * the expected record count.
 */
package com.ralnovik.jdbc;

import com.ralnovik.guard.BaseTest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TpchTest extends BaseTest {

	/**
	 * Shared by all tests and filled before any test runs. Element 0 holds the SQL after a "##".
	 * Elements 1 to length-2 hold "rowNo##col1##col2...". The last element holds the expected
	 * record count after its "##".
	 */
	protected static HashMap<Integer, String[]> benchResults;

	/**
	 * Opened fresh in setUp and closed in tearDown for every test method.
	 */
	protected Connection conn;
	protected Statement statement;
	
	protected String userName = "tpch1";
	protected String password = "tpch1";

	/**
	 * Read once, when the class loads, from the tpch.testServer system property, falling back to
	 * localhost.
	 */
	protected static String testServer = System.getProperty("tpch.testServer", "localhost");

	public TpchTest() throws IOException {
	}

	@BeforeClass
	public static void setUpClass() throws Exception {
		// A file named by tpch.benchResult (default tpch.bench, resolved against the working
		// directory) takes precedence over the built-in array from TpchBenchResult. Both loaders
		// produce the same map shape.
		String benchFilePath = System.getProperty("tpch.benchResult", "tpch.bench");
		File benchFile = new File(benchFilePath);
		if(benchFile.exists()) {
			System.out.println("Loading tpch beach data from " + benchFilePath);
			benchResults = loadTpchBenchResult(benchFile);
		} else {
			System.out.println("Loading tpch beach data from static configuration");
			benchResults = loadTpchBenchResult(TpchBenchResult.getTpchBenchResult());
		}
		
	}

	@AfterClass
	public static void tearDownClass() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
		// The server is set before connecting. The one statement created here is reused for every
		// SQL step the test runs.
		setServer(TpchTest.testServer);
		conn = connect(userName, password);
		statement = conn.createStatement();
	}

	@After
	public void tearDown() throws SQLException {
		// The statement is closed before the connection that owns it.
		statement.close();
		conn.close();
	}

	/**
	 * Every testQueryN follows this pattern: run query N's SQL, compare the last result set with
	 * the bench entry, then assert on the outcome. If there is no bench entry for N, executeSql
	 * throws a NullPointerException when it reads results[0].
	 */
	@Test
	public void testQuery1() throws Exception {
		int queryI = 1;
		ResultSet rs = executeSql(queryI, statement);
		boolean expect = compareResultWithBench(rs, queryI);
		rs.close();
		Assert.assertTrue(expect);
	}

	@Test
	public void testQuery2() throws Exception {
		int queryI = 2;
		ResultSet rs = executeSql(queryI, statement);
		boolean expect = compareResultWithBench(rs, queryI);
		rs.close();
		Assert.assertTrue(expect);
	}

	@Test
	public void testQuery3() throws Exception {
		int queryI = 3;
		ResultSet rs = executeSql(queryI, statement);
		boolean expect = compareResultWithBench(rs, queryI);
		rs.close();
		Assert.assertTrue(expect);
	}

	@Test
	public void testQuery4() throws Exception {
		int queryI = 4;
		ResultSet rs = executeSql(queryI, statement);
		boolean expect = compareResultWithBench(rs, queryI);
		rs.close();
		Assert.assertTrue(expect);
	}

	@Test
	public void testQuery5() throws Exception {
		int queryI = 5;
		ResultSet rs = executeSql(queryI, statement);
		boolean expect = compareResultWithBench(rs, queryI);
		rs.close();
		Assert.assertTrue(expect);
	}

	@Test
	public void testQuery6() throws Exception {
		int queryI = 6;
		ResultSet rs = executeSql(queryI, statement);
		boolean expect = compareResultWithBench(rs, queryI);
		rs.close();
		Assert.assertTrue(expect);
	}

	@Test
	public void testQuery7() throws Exception {
		int queryI = 7;
		ResultSet rs = executeSql(queryI, statement);
		boolean expect = compareResultWithBench(rs, queryI);
		rs.close();
		Assert.assertTrue(expect);
	}

	@Test
	public void testQuery8() throws Exception {
		int queryI = 8;
		ResultSet rs = executeSql(queryI, statement);
		boolean expect = compareResultWithBench(rs, queryI);
		rs.close();
		Assert.assertTrue(expect);
	}

	@Test
	public void testQuery9() throws Exception {
		int queryI = 9;
		ResultSet rs = executeSql(queryI, statement);
		boolean expect = compareResultWithBench(rs, queryI);
		rs.close();
		Assert.assertTrue(expect);
	}

	@Test
	public void testQuery10() throws Exception {
		int queryI = 10;
		ResultSet rs = executeSql(queryI, statement);
		boolean expect = compareResultWithBench(rs, queryI);
		rs.close();
		Assert.assertTrue(expect);
	}

	@Test
	public void testQuery11() throws Exception {
		int queryI = 11;
		ResultSet rs = executeSql(queryI, statement);
		boolean expect = compareResultWithBench(rs, queryI);
		rs.close();
		Assert.assertTrue(expect);
	}

	@Test
	public void testQuery12() throws Exception {
		int queryI = 12;
		ResultSet rs = executeSql(queryI, statement);
		boolean expect = compareResultWithBench(rs, queryI);
		rs.close();
		Assert.assertTrue(expect);
	}

	
	@Test
	public void testQuery13() throws Exception {
		int queryI = 13;
		ResultSet rs = executeSql(queryI, statement);
		boolean expect = compareResultWithBench(rs, queryI);
		rs.close();
		Assert.assertTrue(expect);
	}

	@Test
	public void testQuery14() throws Exception {
		int queryI = 14;
		ResultSet rs = executeSql(queryI, statement);
		boolean expect = compareResultWithBench(rs, queryI);
		rs.close();
		Assert.assertTrue(expect);
	}

	@Test
	public void testQuery15() throws Exception {
		int queryI = 15;
		ResultSet rs = executeSql(queryI, statement);
		boolean expect = compareResultWithBench(rs, queryI);
		rs.close();
		Assert.assertTrue(expect);
	}

	
	@Test
	public void testQuery16() throws Exception {
		int queryI = 16;
		ResultSet rs = executeSql(queryI, statement);
		boolean expect = compareResultWithBench(rs, queryI);
		rs.close();
		Assert.assertTrue(expect);
	}

	@Test
	public void testQuery17() throws Exception {
		int queryI = 17;
		ResultSet rs = executeSql(queryI, statement);
		boolean expect = compareResultWithBench(rs, queryI);
		rs.close();
		Assert.assertTrue(expect);
	}

	@Test
	public void testQuery18() throws Exception {
		int queryI = 18;
		ResultSet rs = executeSql(queryI, statement);
		boolean expect = compareResultWithBench(rs, queryI);
		rs.close();
		Assert.assertTrue(expect);
	}

	@Test
	public void testQuery19() throws Exception {
		int queryI = 19;
		ResultSet rs = executeSql(queryI, statement);
		boolean expect = compareResultWithBench(rs, queryI);
		rs.close();
		Assert.assertTrue(expect);
	}

	@Test
	public void testQuery20() throws Exception {
		int queryI = 20;
		ResultSet rs = executeSql(queryI, statement);
		boolean expect = compareResultWithBench(rs, queryI);
		rs.close();
		Assert.assertTrue(expect);
	}

	@Test
	public void testQuery21() throws Exception {
		int queryI = 21;
		ResultSet rs = executeSql(queryI, statement);
		boolean expect = compareResultWithBench(rs, queryI);
		rs.close();
		Assert.assertTrue(expect);
	}

	/**
	 * Query 22 is the highest number covered. A new query needs both a test method here and a
	 * bench entry under its number.
	 */
	@Test
	public void testQuery22() throws Exception {
		int queryI = 22;
		ResultSet rs = executeSql(queryI, statement);
		boolean expect = compareResultWithBench(rs, queryI);
		rs.close();
		Assert.assertTrue(expect);
	}


	private ResultSet executeSql(int queryI, Statement stmt) throws Exception {
		String[] results = benchResults.get(queryI);
		// Only the text between the first and second "##" of element 0 is taken as SQL, so the SQL
		// itself must not contain "##".
		String sql = results[0].split("##")[1];

		System.out.println("\nExecute Query " + queryI + " ...");
		System.out.println("   " + sql);

		// A query may consist of several ";"-separated statements. For example, "create view v as
		// ...; select ... from v" runs the create as an update and the select as a timed query.
		// Any later execution on the same Statement closes the previous ResultSet, as JDBC
		// requires, so only the last query's result is returned. If no segment starts with S or s,
		// the method returns null.
		String[] sqlArray = sql.split(";");
		ResultSet rs = null;
		for (int i = 0; i < sqlArray.length; i++) {
			String sql2 = sqlArray[i].trim();
			// The choice depends on the first letter only: a segment starting with S or s is run
			// as a query and timed in wall-clock milliseconds, and anything else runs as an
			// update.
			if (sql2.startsWith("S") || sql2.startsWith("s")) {
				long startime = System.currentTimeMillis();
				rs = stmt.executeQuery(sql2);
				long stoptime = System.currentTimeMillis();
				System.out.println("Elapsed time: " + (stoptime - startime) / 1000.0 + " seconds");
			} else {
				stmt.executeUpdate(sql2);
			}
		}
		return rs;
	}

	/**
	 * Returns true only when every sampled row matches and the result's record count plus the
	 * trailing "null" bench rows equals the stored count. The result set is closed here.
	 */
	protected boolean compareResultWithBench(ResultSet rs, int queryI) throws Exception {
		System.out.print("Compare Query " + queryI + "'s Result ... ");
		// This is only a hint to the driver about how many rows to fetch per round trip.
		rs.setFetchSize(100);

		String[] benchResult = benchResults.get(queryI);
		// An entry needs at least the SQL element and one element after it, because the code below
		// reads index 1 and the last index.
		if (benchResult == null || benchResult.length < 2) {
			System.out.println("WARN: Bench Result With Invalid Format");
			return false;
		}

		boolean recordCountEqual = true;
		boolean recordValueEqual = true;

		// count is the 1-based number of the current result row, and benchIdx is the next bench
		// row to match. Bench rows list only selected row numbers, so result rows between them are
		// read but not compared. For example, with bench rows numbered 1 and 5, result rows 2 to 4
		// only advance count.
		int count = 1;
		int benchIdx = 1;
		String benchRow = benchResult[benchIdx];
		String rowNo = benchRow.substring(0, benchRow.indexOf("##"));
		String rowValue = benchRow.substring(benchRow.indexOf("##") + 2, benchRow.length());
		// The loop stops when the result set is exhausted or when benchIdx reaches the count
		// element at length-1.
		while (rs.next() && benchIdx < benchResult.length - 1) {
			if (rowNo.equals(String.valueOf(count))) {
				if (!compareTheRow(rs, rowValue, count)) {
					recordCountEqual = false;
					break;
				}
				benchIdx++;
				benchRow = benchResult[benchIdx];
				rowNo = benchRow.substring(0, benchRow.indexOf("##"));
				rowValue = benchRow.substring(benchRow.indexOf("##") + 2, benchRow.length());
			}
			count++;
		}
		
		int NULL_ROW_COUNT = 0;
		
		// Bench rows that were never reached are accepted only if their value is the literal
		// string "null". Each such row is added to NULL_ROW_COUNT so that it counts toward the
		// total. Example: with entry length 5 (SQL, rows 1 to 3, count), row 3 "null", and a 2-row
		// result, the check is 2 + 1 against the stored count.
		if (benchIdx < benchResult.length - 1) { // check if the remain rows are
													// all null
			for (int i = benchIdx; i < benchResult.length - 1; i++) {
				benchRow = benchResult[i];
				rowValue = benchRow.substring(benchRow.indexOf("##") + 2, benchRow.length());
				if (!rowValue.equals("null") && recordCountEqual) {
					// benchIdx - 1 is the number of bench rows matched, and length - 2 is the
					// number of bench rows excluding the SQL and count elements.
					System.out.println("FAIL: Only " + (benchIdx - 1) + " of " + (benchResult.length - 2)+ " results compared");
					recordCountEqual = false;
					break;
				}
				NULL_ROW_COUNT++;
			}
		}
		
		// The last element holds the expected record count as a decimal integer after its "##". A
		// non-numeric value throws NumberFormatException.
		benchRow = benchResult[benchResult.length - 1];
		rowValue = benchRow.substring(benchRow.indexOf("##") + 2, benchRow.length());
		// The cast requires the driver's CloudResultSet. Its getRecordCount value is what gets
		// compared, not the number of rows this loop read.
		if (((CloudResultSet)rs).getRecordCount()+NULL_ROW_COUNT != Integer.parseInt(rowValue)) {
			System.out.println("FAIL: Record count not equal. result:" + ((CloudResultSet)rs).getRecordCount() + " expect:" + Integer.parseInt(rowValue));
			recordCountEqual = false;
		}
		
		System.out.println("Passed.");
		rs.close();
		
		if(recordCountEqual && recordValueEqual) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Compares the current row column by column, choosing the comparison from the column's type
	 * name, and returns false after printing the first mismatch.
	 */
	private boolean compareTheRow(ResultSet rs, String expectRow, int rowNo) throws Exception {
		ResultSetMetaData rsmd = rs.getMetaData();
		int columnCount = rsmd.getColumnCount();

		// The expected row is split on "##", so expected strings must not contain it. String.split
		// drops trailing empty pieces, so "a##b##" yields 2 values, not 3.
		String[] expectColumns = expectRow.split("##");
		if (columnCount != expectColumns.length) {
			System.out.println("FAIL: Row " + rowNo + " has " + columnCount + " columns, but expects " + expectColumns.length + "columns.");
			return false;
		}

		// type codes are CloudTypesHelper's own
		for (int i = 1; i <= columnCount; i++) {
			// Integral comparison requires exact equality via getLong, and the expected text must
			// parse as a long.
			if(rsmd.getColumnTypeName(i).equals(CloudTypesHelper.getTypeName(0)) || rsmd.getColumnTypeName(i).equals(CloudTypesHelper.getTypeName(17))) {
				long vi1 = rs.getLong(i);
				long vi2 = Long.parseLong(expectColumns[i-1]);
				if(vi1 != vi2) {
					System.out.println("FAIL: Row " + rowNo + " Column " + i + " Value Not Equal. result:"+vi1+", expect:"+vi2+".");
					return false;
				}
			} else if(rsmd.getColumnTypeName(i).equals(CloudTypesHelper.getTypeName(3)) || rsmd.getColumnTypeName(i).equals(CloudTypesHelper.getTypeName(4))) {
				// Floating comparison tolerates an absolute difference of up to 1e-7, so
				// 0.30000000000000004 against 0.3 passes.
				double vd1 = rs.getDouble(i);
				double vd2 = Double.parseDouble(expectColumns[i-1]);
				if(Math.abs(vd1 - vd2) > 0.0000001) {
					System.out.println("FAIL: Row " + rowNo + " Column " + i + " Value Not Equal. result:"+vd1+", expect:"+vd2+".");
					return false;
				}
			} else if (rsmd.getColumnTypeName(i).equals(CloudTypesHelper.getTypeName(25)) || rsmd.getColumnTypeName(i).equals(CloudTypesHelper.getTypeName(12))
				|| rsmd.getColumnTypeName(i).equals(CloudTypesHelper.getTypeName(11)) || rsmd.getColumnTypeName(i).equals(CloudTypesHelper.getTypeName(26))) {
				// Decimal comparison subtracts exactly, then applies the same 1e-7 bound to the
				// difference converted to a double.
				BigDecimal vbd1 = rs.getBigDecimal(i);
				BigDecimal vbd2 = new BigDecimal(expectColumns[i-1]);
				if(Math.abs(vbd1.subtract(vbd2).doubleValue()) > 0.0000001) {
					System.out.println("FAIL: Row " + rowNo + " Column " + i + " Value Not Equal. result:"+vbd1+", expect:"+vbd2+".");
					return false;
				}
			} else if (rsmd.getColumnTypeName(i).equals(CloudTypesHelper.getTypeName(1)) || rsmd.getColumnTypeName(i).equals(CloudTypesHelper.getTypeName(2))) {
				// String comparison is exact and case-sensitive, with no trimming of padding.
				String vs1 = rs.getString(i);
				String vs2 = expectColumns[i-1];
				if(!vs1.equals(vs2)) {
					System.out.println("FAIL: Row " + rowNo + " Column " + i + " Value Not Equal. result:"+vs1+", expect:"+vs2+".");
					return false;
				}
			} else if (rsmd.getColumnTypeName(i).equals(CloudTypesHelper.getTypeName(5)) || rsmd.getColumnTypeName(i).equals(CloudTypesHelper.getTypeName(6))
				|| rsmd.getColumnTypeName(i).equals(CloudTypesHelper.getTypeName(7))) {
				Timestamp vs1 = rs.getTimestamp(i);
				// The expected text must be in Timestamp.valueOf's "yyyy-[m]m-[d]d
				// hh:mm:ss[.f...]" form. A value without the time part throws
				// IllegalArgumentException.
				Timestamp vs2 = Timestamp.valueOf(expectColumns[i-1]);
				if(!vs1.equals(vs2)) {
					System.out.println("FAIL: Row " + rowNo + " Column " + i + " Value Not Equal. result:"+vs1+", expect:"+vs2+".");
					return false;
				}
			} else {
				// Any other column type fails the test with an exception rather than being
				// skipped.
				throw new Exception("Unknown type column not compared:"+rsmd.getColumnTypeName(i));
			}
		}
		return true;
	}

	/**
	 * Groups lines that start with "SQL" by the number after that prefix and ignores all other
	 * lines. For a line "SQL7##rest", the key is 7 and "rest" is appended, so an entry holds that
	 * query's consecutive lines in file order.
	 */
	private static HashMap<Integer, String[]> loadTpchBenchResult(File tpchBenchResultFile) throws IOException {
		HashMap<Integer, String[]> tpchBenchResults = new HashMap<Integer, String[]>();
		BufferedReader input = new BufferedReader(new FileReader(tpchBenchResultFile));
		ArrayList<String> resultOfQuery = null;
		int i = -1;
		String linetext;
		try {
			while ((linetext = input.readLine()) != null) {
				if (!linetext.startsWith("SQL")) {
					continue;
				}
				String queryNo = linetext.substring(0, linetext.indexOf("##"));
				String queryRs = linetext.substring(linetext.indexOf("##") + 2, linetext.length());
				// substring(3) skips the three-letter prefix, so "SQL12" gives 12.
				int queryI = Integer.parseInt(queryNo.substring(3, queryNo.length()));
				// A new number stores the list collected so far. If a number reappears after
				// another one, its new group replaces the earlier group in the map.
				if (queryI != i) {
					if (resultOfQuery != null) {
						tpchBenchResults.put(i, resultOfQuery.toArray(new String[0]));
					}
					resultOfQuery = new ArrayList<String>();
					i = queryI;
				}
				resultOfQuery.add(queryRs);
			}
			// Stores the final group, because no later number triggers it.
			if (resultOfQuery != null) {
				tpchBenchResults.put(i, resultOfQuery.toArray(new String[0]));
			}
		} finally {
			// The reader is closed even if a line fails to parse.
			input.close();
		}
		return tpchBenchResults;
	}

	/**
	 * Each inner array is one query's entry, and arrays with fewer than 2 elements are skipped.
	 * The key comes from element 0's "SQLn" prefix. Every element has its text up to and including
	 * the first "##" removed in place, so the passed arrays themselves are changed and stored in
	 * the map.
	 */
	private static HashMap<Integer, String[]> loadTpchBenchResult(String[][] tpchBenchResultArray) throws IOException {
		HashMap<Integer, String[]> tpchBenchResults = new HashMap<Integer, String[]>();
		for (int i = 0; i < tpchBenchResultArray.length; i++) {
			String[] tpchBench = tpchBenchResultArray[i];
			if (tpchBench.length < 2) {
				continue;
			}
			String queryNo = tpchBench[0].substring(0, tpchBench[0].indexOf("##"));
			int queryI = Integer.parseInt(queryNo.substring(3, queryNo.length()));
			for (int t = 0; t < tpchBench.length; t++) {
				tpchBench[t] = tpchBench[t].substring(tpchBench[t].indexOf("##") + 2, tpchBench[t].length());
			}
			tpchBenchResults.put(queryI, tpchBench);
		}
		return tpchBenchResults;
	}
}
