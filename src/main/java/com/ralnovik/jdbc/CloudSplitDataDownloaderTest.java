/*
 * Integration tests for CloudSplitDataDownloader, which is built from a live query ResultSet and
 * divides its rows into CloudSplitMetaData entries. Those rows can then be fetched in three ways:
 * one split whole, a row window inside one split, or a window running across several splits. Each
 * test rebuilds the itest schema through BaseTest helpers. It loads rows with plain SQL inserts or
 * through createAutoTablet, then compares downloaded cells against arrays built from the same
 * value formula. Cells that come back null are skipped in every comparison, so short expected rows
 * such as {3} stand for rows whose later columns are null. Each test closes the downloader before
 * its statement and connection.
 */
package com.ralnovik.jdbc;

import com.ralnovik.guard.BaseTest;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CloudSplitDataDownloaderTest extends BaseTest {
	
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

	@Test
	public void test001() throws Exception {

		// Dropping and recreating the user schema first keeps the test independent of earlier
		// runs; without it the create table below fails once test already exists.
		dropUserSchema();
		createUserSchema();

		Connection conn = connect("itest", "itest");
		Statement stmt = conn.createStatement();
		ResultSet rs = null;
		String sql = null;
		sql = "create table test(id integer, name varchar(15), age integer)";
		stmt.executeUpdate(sql);
		sql = "insert into test values(1,'James', 35)";
		stmt.executeUpdate(sql);
		sql = "insert into test values(2,'Kobe', 32)";
		stmt.executeUpdate(sql);
		// Only id is given, so name and age stay null. The expected row {3} depends on those nulls
		// being skipped, because reading original[2][1] would throw
		// ArrayIndexOutOfBoundsException.
		sql = "insert into test(id) values(3)";
		stmt.executeUpdate(sql);
		conn.commit();

		sql = "select * from test order by id";
		rs = stmt.executeQuery(sql);
		CloudSplitDataDownloader downloader = new CloudSplitDataDownloader(rs);
		CloudSplitMetaData[] cloudSplitMetaDatas = downloader.getSplitMetaDatas();
		// A plain table created by SQL is expected to come back as a single split holding all
		// three rows.
		Assert.assertTrue(cloudSplitMetaDatas.length == 1);
		Assert.assertTrue(cloudSplitMetaDatas[0].getRecordCount() == 3);
		int columnCount = cloudSplitMetaDatas[0].getColumnName().length;
		Assert.assertTrue(columnCount == 3);
		// Here the expected names carry the table prefix, unlike the bare names in test002. Only
		// the returned side is upper-cased, so the expected strings must already be upper case.
		String[] columnNames = new String[]{"TEST.ID", "TEST.NAME", "TEST.AGE"};
		for(int i=0; i<columnCount; i++) {
			Assert.assertTrue(cloudSplitMetaDatas[0].getColumnName()[i].toUpperCase().equals(columnNames[i]));
		}
		Object[][] original = new Object[][]{{1, "James", 35}, {2, "Kobe", 32}, {3}};
		// With one split, getSplitDatas is expected to give the same three rows that getSplitData
		// returns further down.
		Object[][] records = downloader.getSplitDatas(cloudSplitMetaDatas);
		System.out.println("Records : ");
		StringBuilder sb = new StringBuilder("");
		for(int i=0; i<cloudSplitMetaDatas[0].getColumnName().length; i++) {
			sb.append("    ");
			sb.append(cloudSplitMetaDatas[0].getColumnName()[i]);
			sb.append("    ");
		}
		System.out.println(sb);
		sb = new StringBuilder("");
		for(int i=0; i<records.length; i++) {
			for(int j=0; j<records[i].length; j++) {
				sb.append("    ");
				if(records[i][j] != null) {
					// Cells are compared by printed text rather than by type, so the numeric class
					// the driver returns need not be Integer as long as it prints as 1, 2 or 35.
					Assert.assertTrue(records[i][j].toString().equals(original[i][j].toString()));
					sb.append(records[i][j].toString());
					sb.append("    ");
				}
			}
			System.out.println(sb);
			sb = new StringBuilder("");
		}
		
		Object[][] records2 = downloader.getSplitData(cloudSplitMetaDatas[0]);
		for(int i=0; i<records2.length; i++) {
			for(int j=0; j<records2[i].length; j++) {
				if(records2[i][j] != null) {
					Assert.assertTrue(records2[i][j].toString().equals(original[i][j].toString()));
				}
			}
		}
		
		Object[][] origina3 = new Object[][]{{1, "James", 35}, {2, "Kobe", 32}};
		// getSplitData(start, count, meta) reads a window inside one split, with start as a
		// zero-based row offset: (0, 2) yields ids 1 and 2.
		Object[][] records3 = downloader.getSplitData(0, 2, cloudSplitMetaDatas[0]);
		for(int i=0; i<records3.length; i++) {
			for(int j=0; j<records3[i].length; j++) {
				if(records3[i][j] != null) {
					Assert.assertTrue(records3[i][j].toString().equals(origina3[i][j].toString()));
				}
			}
		}
		
		Object[][] origina4 = new Object[][]{{1, "James", 35}, {2, "Kobe", 32}, {3}};
		Object[][] records4 = downloader.getSplitData(0, 3, cloudSplitMetaDatas[0]);
		for(int i=0; i<records4.length; i++) {
			for(int j=0; j<records4[i].length; j++) {
				if(records4[i][j] != null) {
					Assert.assertTrue(records4[i][j].toString().equals(origina4[i][j].toString()));
				}
			}
		}
		
		Object[][] origina5 = new Object[][]{{1, "James", 35}, {2, "Kobe", 32}, {3}};
		// A count of 5 is larger than the three stored rows. The loop indexes origina5 by
		// records5.length, so a fourth row would throw; the window is expected to stop at the
		// split's end.
		Object[][] records5 = downloader.getSplitData(0, 5, cloudSplitMetaDatas[0]);
		for(int i=0; i<records5.length; i++) {
			for(int j=0; j<records5[i].length; j++) {
				if(records5[i][j] != null) {
					Assert.assertTrue(records5[i][j].toString().equals(origina5[i][j].toString()));
				}
			}
		}
		
		Object[][] origina6 = new Object[][]{{2, "Kobe", 32}};
		// (1, 1) skips the first row and returns only id 2; (1, 4) below returns ids 2 and 3 and
		// is cut at the end of the split.
		Object[][] records6 = downloader.getSplitData(1, 1, cloudSplitMetaDatas[0]);
		for(int i=0; i<records6.length; i++) {
			for(int j=0; j<records6[i].length; j++) {
				if(records6[i][j] != null) {
					Assert.assertTrue(records6[i][j].toString().equals(origina6[i][j].toString()));
				}
			}
		}
		
		Object[][] origina7 = new Object[][]{{2, "Kobe", 32}, {3}};
		Object[][] records7 = downloader.getSplitData(1, 4, cloudSplitMetaDatas[0]);
		for(int i=0; i<records7.length; i++) {
			for(int j=0; j<records7[i].length; j++) {
				if(records7[i][j] != null) {
					Assert.assertTrue(records7[i][j].toString().equals(origina7[i][j].toString()));
				}
			}
		}
		downloader.close();
		stmt.close();
		conn.close();
		
	}
	
	@Test
	public void test002() throws Exception {
		
		dropUserSchema();
		createUserSchema();
		// The table is created through a separate system connection before the test connects as
		// itest, so it must exist before any tablet is inserted.
		createAutoTabletTableEx();

		// The cast is needed because insertTablet, used by createAutoTablet, is called on
		// CloudConnection.
		CloudConnection conn = (CloudConnection) connect("itest", "itest");
		int tabletRecordCount = 10;
		int tabletCount = 4;
		createAutoTablet(conn, tabletCount, tabletRecordCount);
		
		Statement stmt = conn.createStatement();
		String sql = "select * from test";
		ResultSet rs = stmt.executeQuery(sql);
		CloudSplitDataDownloader downloader = new CloudSplitDataDownloader(rs);
		CloudSplitMetaData[] cloudSplitMetaDatas = downloader.getSplitMetaDatas();
		// createAutoTablet makes one insertTablet call and one commit per tablet, and the test
		// expects one split per call: 4 splits of 10 rows each.
		Assert.assertTrue(cloudSplitMetaDatas.length == tabletCount);
		
		Object[][][] source = new Object[tabletCount][][];
		for(int i=0; i<tabletCount; i++) {
			Assert.assertTrue(cloudSplitMetaDatas[i].getRecordCount() == tabletRecordCount);
			int columnCount = cloudSplitMetaDatas[i].getColumnName().length;
			Assert.assertTrue(columnCount == 6);
			String[] columnNames = new String[]{"ID", "CLASSE", "GROUPE", "JOB", "NAME", "SALARY"};
			for(int j=0; j<columnCount; j++) {
				Assert.assertTrue(cloudSplitMetaDatas[i].getColumnName()[j].toUpperCase().equals(columnNames[j]));
			}
			
			Object[][] original = new Object[tabletRecordCount][];
			for(int m=0; m<tabletRecordCount; m++) {
				// Same formula as createAutoTablet: tablet i, row m holds id m+i*10. For example
				// i=2, m=5 gives 25, "class25", "group25", "job25", "name25" and salary 2500.
				original[m] = new Object[]{m+i*tabletRecordCount, "class"+(m+i*tabletRecordCount), "group"+(m+i*tabletRecordCount), "job"+(m+i*tabletRecordCount), "name"+(m+i*tabletRecordCount), (m+i*tabletRecordCount)*100};
			}
			source[i] = original;
			Object[][] records = downloader.getSplitData(cloudSplitMetaDatas[i]);
			for(int m=0; m<records.length; m++) {
				for(int n=0; n<records[m].length; n++) {
					if(records[m][n] != null) {
						Assert.assertTrue(records[m][n].toString().equals(original[m][n].toString()));
					}
				}
			}
		}

		// getSplitDatas is expected to join the splits in array order, so the result has 40 rows
		// with tablet 0 first.
		Object[][] records = downloader.getSplitDatas(cloudSplitMetaDatas);
		int totalRecordCount = tabletCount*tabletRecordCount;
		Assert.assertTrue(records.length == totalRecordCount);
		int cpt = 0;
		for(int i=0; i<totalRecordCount; i++) {
			for(int j=0; j<cloudSplitMetaDatas[0].getColumnName().length; j++) {
				if(records[i][j] != null) {
					// cpt always equals i, so cpt/10 picks the tablet and i%10 picks the row
					// within it. For example i=25 maps to source[2][5], which is id 25.
					Assert.assertTrue(records[i][j].toString().equals(source[cpt/tabletRecordCount][i%tabletRecordCount][j].toString()));
				}
			}
			cpt++;
		}
		
		int start = 5;
		int recordCount = 3;
		// A window inside the third split: start 5, count 3 covers rows 5 to 7 of source[2], ids
		// 25, 26 and 27.
		Object[][] records2 = downloader.getSplitData(start, recordCount, cloudSplitMetaDatas[2]);
		for(int i=0; i<recordCount; i++) {
			for(int j=0; j<cloudSplitMetaDatas[2].getColumnName().length; j++) {
				if(records2[i][j] != null) {
					Assert.assertTrue(records2[i][j].toString().equals(source[2][i+start][j].toString()));
				}
			}
		}
		
		downloader.close();
		stmt.close();
		conn.close();
		
	}
	
	@Test
	public void test003() throws Exception {
		
		dropUserSchema();
		createUserSchema();
		createAutoTabletTableEx();

		CloudConnection conn = (CloudConnection) connect("itest", "itest");
		// 50 tablets of 100000 rows, 5,000,000 rows in all. They are held in memory once by
		// createAutoTablet's array and again by records below.
		int tabletRecordCount = 100000;
		int tabletCount = 50;
		createAutoTablet(conn, tabletCount, tabletRecordCount);

		Statement stmt = conn.createStatement();
		String sql = "select * from test";
		ResultSet rs = stmt.executeQuery(sql);
		CloudSplitDataDownloader downloader = new CloudSplitDataDownloader(rs);

		long start = System.currentTimeMillis();
		CloudSplitMetaData[] cloudSplitMetaDatas = downloader.getSplitMetaDatas();
		long time0 = System.currentTimeMillis();
		System.out.println("Get " + tabletCount + " tablets meta info need time : " + (time0-start)/1000.0 + "s.");
		Assert.assertTrue(cloudSplitMetaDatas.length == tabletCount);
		
		Object[][] records = downloader.getSplitDatas(cloudSplitMetaDatas);
		long time1 = System.currentTimeMillis();
		// Both timings are measured from the same start, so the second figure includes the
		// metadata time.
		System.out.println("Get " + tabletCount + " tablets records need time : " + (time1-start)/1000.0 + "s.");
		Assert.assertTrue(records.length == tabletCount * tabletRecordCount);
		
		for(int i=0; i<tabletCount; i++) {
			Object[][] r = downloader.getSplitData(cloudSplitMetaDatas[i]);
			Assert.assertTrue(r.length == tabletRecordCount);
		}
		
		downloader.close();
		stmt.close();
		conn.close();
		
	}

	public void test004() throws Exception {
		
		CloudConnection conn = (CloudConnection) connect("itest", "itest");

		Statement stmt = conn.createStatement();
		String sql = "select * from test0";
		ResultSet rs = stmt.executeQuery(sql);
		CloudSplitDataDownloader downloader = new CloudSplitDataDownloader(rs);

		long start = System.currentTimeMillis();
		CloudSplitMetaData[] cloudSplitMetaDatas = downloader.getSplitMetaDatas();
		int size = cloudSplitMetaDatas.length;
		long time0 = System.currentTimeMillis();
		System.out.println("Get " + size + " tablets meta info need time : " + (time0-start)/1000.0 + "s.");
		Assert.assertTrue(cloudSplitMetaDatas.length == 303);
		
		Object[][] records = null;
		int totalRecordCount = 0;
		for(int i=0; i<cloudSplitMetaDatas.length; i++) {
			long time1 = System.currentTimeMillis();
			records = downloader.getSplitData(cloudSplitMetaDatas[i]);
			long time2 = System.currentTimeMillis();
			System.out.println("Get " + i + " th tablet, record count : "+ records.length +" need time : " + (time2-time1)/1000.0 + "s.");
			totalRecordCount += records.length;
		}
		Assert.assertTrue(totalRecordCount == 200000000);
		downloader.close();
		stmt.close();
		conn.close();
		
	}

	@Test
	public void test005() throws Exception {

		dropUserSchema();
		createUserSchema();

		CloudConnection conn = (CloudConnection) connect("itest", "itest");
		Statement stmt = conn.createStatement();
		// name has a default value and temps has none. Inserts that leave a column out below show
		// how defaults and nulls come back.
		String sql = "create table itest(id integer, name varchar(15) default 'ABCDEF', temps TimeStamp)";
		stmt.executeUpdate(sql);
		
		stmt.executeUpdate("insert into itest(id, name) values(0, 'James')");
		stmt.executeUpdate("insert into itest(id) values(1)");
		PreparedStatement ps = conn.prepareStatement("insert into itest values(?, ?, ?)");
		// Batch rows by id: 2 and 3 set name explicitly to null with a timestamp, 4 and 5 set an
		// empty name with a null timestamp, and 6 to 9 get "name_"+i with a timestamp.
		for(int i=2; i<10; i++) {
			if(i<4) {
				ps.setInt(1, i);
				ps.setString(2, null);
				ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				ps.addBatch();
			} else if (i<6) {
				ps.setInt(1, i);
				ps.setString(2, "");
				ps.setTimestamp(3, null);
				ps.addBatch();
			} else {
				ps.setInt(1, i);
				ps.setString(2, "name_"+i);
				ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				ps.addBatch();
			}
			
		}
		@SuppressWarnings("unused")
		int[] r = ps.executeBatch();
		
		ps = conn.prepareStatement("insert into itest(id) values(?)");
		ps.setInt(1, 10);
		ps.addBatch();
		// id 10 goes in through a column list naming only id, so like row 1 it takes the default
		// name and a null temps.
		r = ps.executeBatch();
		
		conn.commit();

		sql = "select * from itest order by id";
		ResultSet rs = stmt.executeQuery(sql);
		CloudSplitDataDownloader downloader = new CloudSplitDataDownloader(rs);
		CloudSplitMetaData[] cloudSplitMetaDatas = downloader.getSplitMetaDatas();
		Assert.assertTrue(cloudSplitMetaDatas.length == 1);
		
		Object[][] records = downloader.getSplitDatas(cloudSplitMetaDatas);
		Assert.assertTrue(records.length == 11);
		Assert.assertTrue(records[0].length == 3);
		Assert.assertTrue(records[0][1].toString().equals("James"));
		
		// 空值验证
		int[][] isNulls = new int[][] {{0,2},{1,2},{2,1},{3,1},{4,2},{5,2},{10,2}};
		// Each isNulls pair is {row, column}. Since the query orders by id, row equals id, so
		// {2,1} is id 2's name: it was set explicitly to null and must stay null rather than take
		// the default.
		for(int i=0; i<isNulls.length; i++) {
			Assert.assertTrue(records[isNulls[i][0]][isNulls[i][1]] == null);
		}
		
		// 非空值又与默认值不相等的验证
		Assert.assertTrue(records[6][1].toString().equals("name_6"));
		
		// 空字符串验证
		Assert.assertTrue(records[4][1].toString().equals(""));
		Assert.assertTrue(records[5][1].toString().equals(""));
		
		// 默认值验证
		Assert.assertTrue(records[1][1].toString().equals("ABCDEF"));
		// Rows 1 and 10 leave name out of their column lists, so the default applies; the explicit
		// nulls in rows 2 and 3 do not get it.
		Assert.assertTrue(records[10][1].toString().equals("ABCDEF"));
		
		downloader.close();
		stmt.close();
		conn.close();
		
	}

	@Test
	public void test006() throws Exception {
		
		dropUserSchema();
		createUserSchema();
		createAutoTabletTableEx();

		CloudConnection conn = (CloudConnection) connect("itest", "itest");
		int tabletRecordCount = 10;
		int tabletCount = 4;
		createAutoTablet(conn, tabletCount, tabletRecordCount);
		
		Statement stmt = conn.createStatement();
		String sql = "select * from test";
		ResultSet rs = stmt.executeQuery(sql);
		CloudSplitDataDownloader downloader = new CloudSplitDataDownloader(rs);
		CloudSplitMetaData[] cloudSplitMetaDatas = downloader.getSplitMetaDatas();
		Assert.assertTrue(cloudSplitMetaDatas.length == tabletCount);
		int start0 = 0;
		int size0 = 10;
		// getSplitDatas(start, size, metas) treats the given splits as one row sequence. Offset 0
		// with size 10 is exactly split 0, so position 9 is class9.
		Object[][] records0 = downloader.getSplitDatas(start0, size0, cloudSplitMetaDatas);
		Assert.assertTrue(records0[0][0].toString().equals("0"));
		Assert.assertTrue(records0[6][2].toString().equals("group6"));
		Assert.assertTrue(records0[9][1].toString().equals("class9"));
		
		int start1 = 0;
		int size1 = 9;
		Object[][] records1 = downloader.getSplitDatas(start1, size1, cloudSplitMetaDatas);
		Assert.assertTrue(records1[0][1].toString().equals("class0"));
		Assert.assertTrue(records1[5][3].toString().equals("job5"));
		Assert.assertTrue(records1[8][5].toString().equals("800"));
		
		int start2 = 0;
		int size2 = 29;
		Object[][] records2 = downloader.getSplitDatas(start2, size2, cloudSplitMetaDatas);
		Assert.assertTrue(records2[0][5].toString().equals("0"));
		Assert.assertTrue(records2[15][1].toString().equals("class15"));
		Assert.assertTrue(records2[28][4].toString().equals("name28"));
		
		int start3 = 0;
		int size3 = 30;
		Object[][] records3 = downloader.getSplitDatas(start3, size3, cloudSplitMetaDatas);
		Assert.assertTrue(records3[0][2].toString().equals("group0"));
		Assert.assertTrue(records3[19][0].toString().equals("19"));
		Assert.assertTrue(records3[29][5].toString().equals("2900"));
		
		int start4 = 10;
		int size4 = 10;
		Object[][] records4 = downloader.getSplitDatas(start4, size4, cloudSplitMetaDatas);
		Assert.assertTrue(records4[0][0].toString().equals("10"));
		Assert.assertTrue(records4[9][1].toString().equals("class19"));
		
		int start5 = 9;
		int size5 = 2;
		// Start 9, size 2 crosses a split boundary: the last row of split 0 (id 9) is followed by
		// the first row of split 1 (id 10, class10).
		Object[][] records5 = downloader.getSplitDatas(start5, size5, cloudSplitMetaDatas);
		Assert.assertTrue(records5[0][2].toString().equals("group9"));
		Assert.assertTrue(records5[1][1].toString().equals("class10"));
		
		int start6 = 9;
		int size6 = 11;
		Object[][] records6 = downloader.getSplitDatas(start6, size6, cloudSplitMetaDatas);
		Assert.assertTrue(records6[0][0].toString().equals("9"));
		Assert.assertTrue(records6[10][3].toString().equals("job19"));
		
		int start7 = 9;
		int size7 = 11;
		// Splits 0 and 3 are not adjacent but are expected to join with no gap. In the window (9,
		// 11), position 10 is row 9 of split 3: id 39, job39.
		CloudSplitMetaData[] cloudSplitMetaDatas2 = new CloudSplitMetaData[2];
		cloudSplitMetaDatas2[0] = cloudSplitMetaDatas[0];
		cloudSplitMetaDatas2[1] = cloudSplitMetaDatas[3];
		Object[][] records7 = downloader.getSplitDatas(start7, size7, cloudSplitMetaDatas2);
		Assert.assertTrue(records7[0][0].toString().equals("9"));
		Assert.assertTrue(records7[10][3].toString().equals("job39"));
		
		int start8 = 2;
		int size8 = 8;
		Object[][] records8 = downloader.getSplitDatas(start8, size8, cloudSplitMetaDatas2);
		Assert.assertTrue(records8[0][1].toString().equals("class2"));
		Assert.assertTrue(records8[7][3].toString().equals("job9"));
		
		int start9 = 3;
		int size9 = 17;
		// Start 3, size 17 over splits 0 and 3: positions 0 to 6 are ids 3 to 9, position 7 is the
		// first row of split 3 (id 30, salary 3000), and position 16 is id 39.
		Object[][] records9 = downloader.getSplitDatas(start9, size9, cloudSplitMetaDatas2);
		Assert.assertTrue(records9[0][1].toString().equals("class3"));
		Assert.assertTrue(records9[6][2].toString().equals("group9"));
		Assert.assertTrue(records9[7][5].toString().equals("3000"));
		Assert.assertTrue(records9[16][3].toString().equals("job39"));


		downloader.close();
		stmt.close();
		conn.close();
		
	}
	
	
	protected final void createAutoTabletTableEx() throws Exception {
	
		// Creates itest.test through a system connection. Any failure is printed and swallowed, so
		// a missing table only shows up later when tablets are inserted.
		Connection conn = connect("system", "CHANGEME");
		Statement statement = conn.createStatement();
		String sql = "create table itest.test (id number(10) , classe varchar(10), groupe varchar(10),job varchar(10),name varchar(10),salary integer) ";
		try {
			statement.execute(sql);
		} catch(Throwable t) {
			t.printStackTrace();
		}
		statement.close();
		conn.commit();
		conn.close();
	}

	private void createAutoTablet(CloudConnection conn, int tabletCount, int tabletRecordCount) throws Exception {
		
		// The whole data set is built in memory up front, tabletCount*tabletRecordCount rows of
		// six cells each.
		Object[][][] records = new Object[tabletCount][tabletRecordCount][6];
		for (int i = 0; i < tabletCount; i++) {
			for (int j = 0; j < tabletRecordCount; j++) {
				records[i][j][0] = j+i*tabletRecordCount;
				records[i][j][1] = "class"+(j+i*tabletRecordCount);
				records[i][j][2] = "group"+(j+i*tabletRecordCount);
				records[i][j][3] = "job"+(j+i*tabletRecordCount);
				records[i][j][4] = "name"+(j+i*tabletRecordCount);
				records[i][j][5] = (j+i*tabletRecordCount)*100;

				// When a tablet's last row is filled, all its rows are inserted in one
				// insertTablet call and committed. This gives one tablet per value of i.
				if (j == tabletRecordCount-1) {
					conn.insertTablet("test", records[i], records[i].length);
					conn.commit();
				}
			}
		}
	}
	
}
