package com.ralnovik.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Random;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.junit.Test;

import com.ralnovik.jdbc.lob.CloudBlobUtil;
import com.ralnovik.jdbc.lob.CloudClobUtil;

/** Blobs and clobs written, inserted, queried back and read through DriverManager. */
public class LobTest extends StandInServerTest {

	/**
	 * Seeding the generator with the size makes equal sizes give equal bytes, so the batch test
	 * can rebuild its expected content with bytes(10 + i).
	 */
	static byte[] bytes(int size) {
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		return bytes;
	}

	static String text(int size) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++)
			sb.append((char) ('a' + i % 26)).append(i % 1000 == 0 ? "中" : "");
		return sb.toString();
	}

	@Test
	public void blobAndClobRoundTrip() throws Exception {
		byte[] content = bytes(70000);
		String text = text(30000) + "needle";
		try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
			stmt.executeUpdate("create table docs(id int, b blob, c clob)");
			Blob blob = conn.createBlob();
			blob.setBytes(1, content);
			Clob clob = conn.createClob();
			clob.setString(1, text);
			PreparedStatement ps = conn.prepareStatement("insert into docs values (?, ?, ?)");
			ps.setInt(1, 1);
			ps.setBlob(2, blob);
			ps.setClob(3, clob);
			ps.executeUpdate();
			ps.setInt(1, 2);
			// The length arguments, 100 and 8, match exactly what the stream and reader supply.
			ps.setBinaryStream(2, new ByteArrayInputStream(content, 0, 100), 100);
			ps.setCharacterStream(3, new StringReader("streamed"), 8);
			ps.executeUpdate();
			Blob streamedBlob = conn.createBlob();
			try (OutputStream os = streamedBlob.setBinaryStream(1)) {
				os.write(content, 0, 5000);
			}
			Clob streamedClob = conn.createClob();
			try (Writer writer = streamedClob.setCharacterStream(1)) {
				writer.write("written");
			}
			ps.setInt(1, 3);
			ps.setObject(2, streamedBlob);
			ps.setObject(3, streamedClob);
			ps.executeUpdate();

			ResultSet rs = stmt.executeQuery("select b, c from docs order by id");
			assertTrue(rs.next());
			Blob readBlob = rs.getBlob(1);
			assertEquals(content.length, readBlob.length());
			assertArrayEquals(content, readBlob.getBytes(1, content.length));
			// Blob positions are 1-based, so position 9001 is content[9000].
			assertArrayEquals(new byte[] { content[9000], content[9001] }, readBlob.getBytes(9001, 2));
			assertArrayEquals(content, CloudBlobUtil.loadBytes(readBlob.getBinaryStream()));
			// Positions 65001 to 70000 are the last 5000 of the 70000 bytes, so the stream must
			// then report end of data.
			InputStream range = readBlob.getBinaryStream(65001, 5000);
			byte[] tail = CloudBlobUtil.loadBytes(range);
			assertEquals(5000, tail.length);
			assertEquals(content[65000], tail[0]);
			assertEquals(-1, range.read());
			assertArrayEquals(Arrays.copyOfRange(content, 9000, 17000), CloudBlobUtil.loadBytes(readBlob.getBinaryStream(9001, 8000)));
			// The pattern is copied from index 16384, which is 1-based position 16385 (8192 * 2 +
			// 1). The search starts at 10000, before it.
			assertEquals(8192 * 2 + 1, readBlob.position(Arrays.copyOfRange(content, 16384, 16388), 10000));
			assertEquals(-1, readBlob.position(new byte[] { 1, 2, 3, 4, 5 }, 1));

			Clob readClob = rs.getClob(2);
			assertEquals(text.length(), readClob.length());
			assertEquals(text, rs.getString(2));
			assertEquals(text.substring(1000, 1010), readClob.getSubString(1001, 10));
			assertEquals(text.substring(1000, 1010), new String(CloudClobUtil.loadChars(readClob.getCharacterStream(1001, 10))));
			assertEquals(text, new String(CloudClobUtil.loadChars(readClob.getCharacterStream())));
			// The needle starts at index length - 6, which is 1-based position length - 5.
			assertEquals(text.length() - 5, readClob.position("needle", 1));

			readClob.truncate(3);
			assertEquals(text.substring(0, 3), readClob.getSubString(1, 3));
			// Reading a Clob past its truncated end gives an empty string. The blob read below
			// must throw instead.
			assertEquals("", readClob.getSubString(4, 2));
			readBlob.truncate(10);
			assertEquals(10, readBlob.length());
			try {
				readBlob.getBytes(5, 20);
				fail("read past the end");
			} catch (SQLException e) {
				// refused
			}
			readBlob.free();

			assertTrue(rs.next());
			assertArrayEquals(Arrays.copyOf(content, 100), rs.getBytes(1));
			assertEquals("streamed", rs.getString(2));
			assertTrue(rs.next());
			assertArrayEquals(Arrays.copyOf(content, 5000), rs.getBytes(1));
			assertEquals("written", rs.getString(2));

			Clob asciiClob = conn.createClob();
			try (OutputStream os = asciiClob.setAsciiStream(1)) {
				os.write("plain ascii".getBytes("US-ASCII"));
			}
			assertEquals("plain ascii", asciiClob.getSubString(1, 11));
		}
	}

	@Test
	public void batchInsertUploadsLobs() throws Exception {
		try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
			stmt.executeUpdate("create table loaded(id int, b blob, c clob)");
			Object[][] records = new Object[3][];
			for (int i = 0; i < records.length; i++) {
				records[i] = new Object[] { i, new SerialBlob(bytes(10 + i)), new SerialClob(("row" + i).toCharArray()) };
			}
			((CloudStatement) stmt).executeBatchInsert("loaded", new String[] { "id", "b", "c" }, records, 3, true);
			// One update is counted for each of the three records.
			assertEquals(3, stmt.getUpdateCount());
			ResultSet rs = stmt.executeQuery("select b, c from loaded order by id");
			for (int i = 0; i < records.length; i++) {
				assertTrue(rs.next());
				assertArrayEquals(bytes(10 + i), rs.getBytes(1));
				assertEquals("row" + i, CloudClobUtil.loadClobAsString(rs.getClob(2)));
			}
		}
	}
}
