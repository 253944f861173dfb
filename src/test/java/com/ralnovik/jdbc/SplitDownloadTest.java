/*
 * Each test loads ids 1 to 6, with names a to f, through CloudConnection.insert and expects two
 * tablets of three rows. It then reads the rows back by split: through CloudSplitDataDownloader,
 * through ResultSetDownloader files, through the downloader's main, and through MapReduce block
 * reads. Expected strings such as "345" are the first-column values joined by ids().
 */
package com.ralnovik.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.ralnovik.common.DataBuffer;
import com.ralnovik.server.tablet.BaseTabletId;
import com.ralnovik.server.tablet.LocalTabletId;
import com.ralnovik.server.tablet.RecordSegment;

/** Split data download and the MapReduce reads of a table loaded through two auto tablets. */
public class SplitDownloadTest extends StandInServerTest {

	/**
	 * The caller owns and closes the returned connection; the tests expect the six rows split 3
	 * and 3 over two tablets.
	 */
	static Connection loaded(String table) throws Exception {
		Connection conn = connect();
		Statement stmt = conn.createStatement();
		stmt.executeUpdate("create table " + table + "(id int, name varchar(10))");
		((CloudConnection) conn).insert(table, new Object[][] { { 1, "a" }, { 2, "b" }, { 3, "c" }, { 4, "d" }, { 5, "e" }, { 6, "f" } }, 3);
		conn.commit();
		return conn;
	}

	static String ids(Object[][] rows) {
		StringBuilder sb = new StringBuilder();
		for (Object[] row : rows)
			sb.append(row[0]);
		return sb.toString();
	}

	@Test
	public void splitMetaDataAndData() throws Exception {
		// Loading, dropping and loading again under one name checks that the dropped table's
		// tablets don't count: two tablet ids come back, not four.
		try (Connection dropped = loaded("split")) {
			dropped.createStatement().executeUpdate("drop table split");
		}
		try (Connection conn = loaded("split")) {
			CloudResultSet rs = (CloudResultSet) conn.createStatement().executeQuery("select * from split");
			assertEquals(6, rs.getRecordCount());
			assertEquals(2, rs.getTabletIds().length);
			CloudSplitDataDownloader downloader = new CloudSplitDataDownloader(rs);
			CloudSplitMetaData[] metas = downloader.getSplitMetaDatas();
			assertEquals(2, metas.length);
			assertEquals(3, metas[1].getRecordCount());
			assertArrayEquals(new String[] { "ID", "NAME" }, metas[0].getColumnName());
			assertEquals("123", ids(downloader.getSplitData(metas[0])));
			// The second tablet holds 4, 5, 6; skipping 1 and taking 1 gives 5.
			assertEquals("5", ids(downloader.getSplitData(1, 1, metas[1])));
			assertEquals("123456", ids(downloader.getSplitDatas(metas)));
			// These offsets run across all splits: skip 2 of 1..6 and take 3, so 3, 4, 5 come from
			// both tablets.
			assertEquals("345", ids(downloader.getSplitDatas(2, 3, metas)));
			// Skipping 5 leaves only row 6, so asking for 10 returns that one row, whose name is
			// f.
			assertEquals("f", downloader.getSplitDatas(5, 10, metas)[0][1]);
			downloader.close();
			assertTrue(rs.isClosed());
		}
	}

	@Test
	public void splitsHoldTheRowsThatAreThere() throws Exception {
		try (Connection conn = loaded("thinned")) {
			Statement stmt = conn.createStatement();
			// After the delete the first tablet holds only id 1, and its split count must say so.
			stmt.executeUpdate("delete from thinned where id in (2, 3)");
			CloudSplitDataDownloader downloader = new CloudSplitDataDownloader(stmt.executeQuery("select * from thinned"));
			CloudSplitMetaData[] metas = downloader.getSplitMetaDatas();
			assertEquals(1, metas[0].getRecordCount());
			assertEquals("1456", ids(downloader.getSplitDatas(metas)));

			// A table never loaded through tablets still comes back as one split.
			stmt.executeUpdate("create table unsplit(id int)");
			stmt.executeUpdate("insert into unsplit values (7), (8)");
			downloader = new CloudSplitDataDownloader(stmt.executeQuery("select * from unsplit"));
			metas = downloader.getSplitMetaDatas();
			assertEquals(1, metas.length);
			assertEquals("78", ids(downloader.getSplitDatas(metas)));
		}
	}

	@Test
	public void downloaderWritesOneFileATablet() throws Exception {
		File dir = Files.createTempDirectory("download").toFile();
		try (Connection conn = loaded("downloaded")) {
			ResultSet rs = conn.createStatement().executeQuery("select * from downloaded");
			// Rows go to rs_0.txt and rs_1.txt; the lines are sorted so the check ignores which
			// file each row landed in and in what order.
			new ResultSetDownloader(rs, 2, "|", new File(dir, "rs").getPath()).download();
		}
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < 2; i++)
			lines.addAll(Files.readAllLines(new File(dir, "rs_" + i + ".txt").toPath()));
		Collections.sort(lines);
		assertEquals("[1|a, 2|b, 3|c, 4|d, 5|e, 6|f]", lines.toString());
		try (Connection conn = connect()) {
			ResultSet rs = conn.createStatement().executeQuery("select * from downloaded");
			// The directories don't exist, so download must fail with an IOException as the cause.
			new ResultSetDownloader(rs, 1, "|", new File(dir, "no/such/dir/rs").getPath()).download();
			fail("a file that can't be written");
		} catch (Exception e) {
			assertTrue(e.getCause() instanceof IOException);
		}
	}

	@Test
	public void mainPrintsTheRows() throws Exception {
		// main is expected to read this file from the class path root; the file is removed in the
		// finally block.
		File properties = new File(new File(getClass().getResource("/").toURI()), "sqlexe.properties");
		try (FileWriter writer = new FileWriter(properties)) {
			writer.write("sqlexe.server=localhost:" + server.getPort() + "\nsqlexe.sql=select * from printed\n");
		}
		loaded("printed").close();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured in a buffer and restored in finally, even if main throws.
		System.setOut(new PrintStream(printed));
		try {
			CloudSplitDataDownloader.main(new String[0]);
		} finally {
			System.setOut(out);
			properties.delete();
		}
		assertTrue(printed.toString(), printed.toString().contains("6    ") && printed.toString().contains("NAME"));
	}

	@Test
	public void mapReduceReads() throws Exception {
		try (Connection conn = loaded("blocks")) {
			CloudConnection cloud = (CloudConnection) conn;
			// The split bytes begin with a byte 1 and a tablet count of 2, then the first tablet
			// id and its record count 3.
			DataBuffer splits = DataBuffer.wrap(cloud.getCloudInputSplit("PUBLIC", "blocks"));
			assertEquals(1, splits.readByte());
			assertEquals(2, splits.readInt());
			RemoteBaseTabletId first = (RemoteBaseTabletId) RemoteTabletIdHelper.read(splits);
			assertEquals(3, splits.readInt());

			CloudStatement stmt = (CloudStatement) conn.createStatement();
			ResultSet rs = ResponseHelper.read(cloud, stmt, DataBuffer.wrap(stmt.executeQuery4MR("select name from blocks where id = 4")));
			assertTrue(rs.next());
			assertEquals("d", rs.getString(1));

			CloudTabletServerConnection tablets = cloud.connectTabletServer(first.getTabletServer());
			// Block 0 of the first tablet, skipping 1 row and reading column 1 only, gives names b
			// and c.
			RecordSegment block = tablets.readNextBlock(new BaseTabletId("PUBLIC", "BLOCKS", first.getTabletId()), 0, 1, new int[] { 1 });
			assertEquals("[[b], [c]]", java.util.Arrays.deepToString(block.getRecords()));
			// The second tablet is expected to have the next id, so first+1 reads rows 4 to 6 in
			// both columns.
			block = tablets.readNextBlock4selfSQL(new LocalTabletId(first.getTabletId() + 1), 0, 0, new int[] { 0, 1 });
			assertEquals("[[4, d], [5, e], [6, f]]", java.util.Arrays.deepToString(block.getRecords()));
			// Block 1 of a three-row tablet has no rows and comes back as null.
			assertNull(tablets.readNextBlock4selfSQL(new LocalTabletId(first.getTabletId()), 1, 0, new int[] { 0 }));
			tablets.close4MapReduce();
		}
	}
}
