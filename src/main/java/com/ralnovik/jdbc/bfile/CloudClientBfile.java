/*
 * Represents a BFILE stored on a tablet server and reads and writes it through a connection to
 * that server obtained from the base connection. The output stream sends each write at its running
 * position and grows the cached length. The input stream pulls chunks of at most 64 KiB.
 * setBaseConnection must be called before any stream, delete or full-text call, since they all
 * connect through it.
 */
package com.ralnovik.jdbc.bfile;

import com.ralnovik.common.DataBuffer;
import com.ralnovik.jdbc.CloudConnection;
import com.ralnovik.jdbc.CloudTabletServerConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;

/**
 * 客户端的 BFILE: 通过保存它的 tablet server 读写
 */
public class CloudClientBfile implements CloudBfile {

	public final static String TYPE = "BFILE";

	private final static int READ_SIZE = 65536;

	private long id;
	private String name;
	private Timestamp timestamp;
	private long length;
	private String segmentName;
	private String tabletServer;
	private CloudConnection baseConnection;

	public CloudClientBfile(long id, String name, Timestamp timestamp, long length, String segmentName, String tabletServer) {
		this.id = id;
		this.name = name;
		this.timestamp = timestamp;
		this.length = length;
		this.segmentName = segmentName;
		this.tabletServer = tabletServer;
	}

	public void setBaseConnection(CloudConnection baseConnection) {
		this.baseConnection = baseConnection;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Milliseconds since the epoch; a null timestamp throws NullPointerException.
	 */
	public long getTimestamp() {
		return timestamp.getTime();
	}

	public long getLength() {
		return length;
	}

	public String getSegmentName() {
		return segmentName;
	}

	public String getTabletServer() {
		return tabletServer;
	}

	/**
	 * Each call asks the base connection for a tablet server connection; a null base connection
	 * throws NullPointerException.
	 */
	private CloudTabletServerConnection connect() throws IOException {
		return baseConnection.connectTabletServer(tabletServer);
	}

	public OutputStream getOutputStream(final int offset) throws IOException {
		final CloudTabletServerConnection conn = connect();
		return new OutputStream() {
			private long pos = offset;

			@Override
			public void write(int b) throws IOException {
				// Routes a single byte through the array path, so each byte costs one server
				// write.
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Writes len bytes at pos, then advances. The cached length grows only when
				// writing past it: with length 100, offset 90 and 20 bytes, pos and length both
				// become 110.
				conn.bfileWrite(id, segmentName, TYPE, pos, b, off, len);
				pos += len;
				length = Math.max(length, pos);
			}

			@Override
			public void flush() throws IOException {
				conn.bfileFlush();
			}

			@Override
			public void close() throws IOException {
				// Closing only flushes; the tablet server connection is left open.
				flush();
			}
		};
	}

	/** 应答: i32 n, n 个字节; n 为 0 表示文件结束 */
	public InputStream getInputStream(final int offset) throws IOException {
		final CloudTabletServerConnection conn = connect();
		return new InputStream() {
			private int pos = offset;

			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// Requests at most 64 KiB per call, so a larger len returns a short read.
				DataBuffer input = conn.bfileRead(id, TYPE, pos, Math.min(len, READ_SIZE));
				int size = input.readInt();
				// A non-positive size marks end of file: the method returns -1, or 0 when zero
				// bytes were asked for.
				if (size <= 0) {
					return len == 0 ? 0 : -1;
				}
				input.readFully(b, off, size);
				pos += size;
				return size;
			}
		};
	}

	public void delete() throws IOException {
		connect().bfileDelete(id, segmentName);
	}

	public String getFullText() throws IOException {
		return connect().bfileGetFullText(id, TYPE);
	}

	@Override
	public String toString() {
		return "Bfile[id=" + id + ", name=" + name + ", length=" + length + "]";
	}
}
