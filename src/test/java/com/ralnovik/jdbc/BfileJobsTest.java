/*
 * Checks bfiles that are created, written, looked up and read back through CloudConnection against
 * the StandInServerTest server, and bfiles bound as statement parameters in several forms. The
 * static read helper drains a bfile's stream from offset 0 into a byte array. The first test
 * writes a 200000-byte pattern and two short files, then checks lookups by name and id, the
 * content table totals and deletion. The second inserts five rows whose bfile column comes from a
 * CloudBfile, a File, a stream, a byte array and a BfileClientContainer, then reads them back in
 * id order.
 */
package com.ralnovik.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import com.ralnovik.jdbc.bfile.BfileClientContainer;
import com.ralnovik.jdbc.bfile.CloudBfile;
import com.ralnovik.jdbc.bfile.CloudClientBfile;
import com.ralnovik.jdbc.internal.CloudInternalPreparedStatement;
import com.ralnovik.jdbc.internal.CloudInternalResultSet;
import com.ralnovik.jdbc.lob.CloudBlobUtil;

/** Bfiles written and read through the tablet server that holds them. */
public class BfileJobsTest extends StandInServerTest {

	/**
	 * Try-with-resources closes the stream once loadBytes has read it, so each call opens a fresh
	 * stream at position 0.
	 */
	static byte[] read(CloudBfile bfile) throws Exception {
		try (InputStream is = bfile.getInputStream(0)) {
			return CloudBlobUtil.loadBytes(is);
		}
	}

	@Test
	public void createWriteFindAndRead() throws Exception {
		// i % 251 keeps each byte in 0..250, and 251 does not divide any power of two, so data
		// read at a block-sized offset from the wrong place would not match.
		byte[] content = new byte[200000];
		for (int i = 0; i < content.length; i++)
			content[i] = (byte) (i % 251);
		try (Connection connection = connect()) {
			CloudConnection conn = (CloudConnection) connection;
			CloudBfile bfile = conn.createBfile("report.bin");
			try (OutputStream os = bfile.getOutputStream(0)) {
				os.write(content);
			}
			// The length is checked only after the stream is closed and the connection committed.
			conn.commit();
			assertEquals(content.length, bfile.getLength());

			CloudBfile[] more = conn.createBfiles(new String[] { "a.txt", "b.txt" });
			more[0].getOutputStream(0).write("first".getBytes());
			more[1].getOutputStream(0).write("second".getBytes());
			// bfileFlush is called instead of closing the two streams, and the later reads expect
			// their content to be stored.
			conn.bfileFlush();

			ResultSet byName = conn.getBfiles("report.bin");
			assertTrue(byName.next());
			long id = byName.getLong("ID");
			assertEquals(content.length, byName.getLong("LENGTH"));
			assertArrayEquals(content, read(((CloudInternalResultSet) byName).getBfile("BFILE")));
			assertFalse(byName.next());

			CloudBfile found = conn.getBfile(id);
			assertEquals(content.length, found.getLength());
			assertArrayEquals(content, read(found));
			// Ids are expected in creation order, so id + 2 is b.txt, the second file created
			// after report.bin, while id + 100 matches no bfile.
			assertEquals("second", new String(read(conn.getBfiles(id + 2)[0])));
			assertNull(conn.getBfile(id + 100));

			ResultSet all = conn.getAllBfiles();
			int count = 0;
			while (all.next())
				count++;
			assertEquals(3, count);
			// The three bfiles hold 200000 + 5 + 6 bytes, which is content.length + 11, and the
			// per-segment lengths are expected to split that total over their first two entries.
			assertEquals(content.length + 11, conn.getBfileContentTableTotalLength());
			long[] segments = conn.getBfileContentTableEveryLength();
			assertEquals(content.length + 11, segments[0] + segments[1]);
			assertTrue(conn.getBfileTableTotalLength() > 0);
			// This server reports no UFS store, and a bfile from createNfsBfile starts with length
			// 0.
			assertFalse(conn.getBfileUfsStore());
			assertEquals(0, conn.createNfsBfile("nfs.bin").getLength());

			CloudClientBfile first = (CloudClientBfile) more[0];
			assertEquals("first", first.getFullText());
			// Once deleted, looking up the same id gives null.
			first.delete();
			assertNull(conn.getBfile(first.getId()));
		}
	}

	@Test
	public void bindBfilesInAPreparedStatement() throws Exception {
		File file = File.createTempFile("bfile", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), "from a file".getBytes());
		try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
			stmt.executeUpdate("create table attachments(id int, f bfile)");
			CloudInternalPreparedStatement ps = (CloudInternalPreparedStatement) conn
					.prepareStatement("insert into attachments values (?, ?)");
			CloudBfile made = ((CloudConnection) conn).createBfile("made.txt");
			made.getOutputStream(0).write("made".getBytes());
			Object[] values = { made, file, new ByteArrayInputStream("streamed".getBytes()), "bytes".getBytes(),
					new BfileClientContainer("container".getBytes(), "c.txt") };
			// Row i binds values[i] through a different setter: i 0 and 1 use the setBfile
			// overloads for a CloudBfile and a File, 2 a stream of 8 bytes (the length of
			// "streamed"), 3 setBytes, and 4 setObject with a BfileClientContainer.
			for (int i = 0; i < values.length; i++) {
				ps.setInt(1, i);
				if (i == 0)
					ps.setBfile(2, made);
				else if (i == 1)
					((CloudPreparedStatement) ps).setBfile(2, file);
				else if (i == 2)
					ps.setBinaryStream(2, (InputStream) values[i], 8L);
				else if (i == 3)
					ps.setBytes(2, (byte[]) values[i]);
				else
					ps.setObject(2, values[i]);
				ps.executeUpdate();
			}
			// The rows come back ordered by id, so each text matches the value bound at that
			// index.
			String[] expected = { "made", "from a file", "streamed", "bytes", "container" };
			CloudInternalResultSet rs = (CloudInternalResultSet) stmt.executeQuery("select f from attachments order by id");
			for (String text : expected) {
				assertTrue(rs.next());
				assertEquals(text, new String(read(rs.getBfile(1))));
			}
		}
	}
}
