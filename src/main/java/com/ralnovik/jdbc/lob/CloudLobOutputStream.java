/*
 * Writes bytes into a server-side LOB through LOB_WRITE_BUFFER requests. Single-byte writes
 * collect in a 4096-byte buffer that is sent when full, or on flush or close. Array writes first
 * send any pending bytes, then send their own slice directly, which keeps offsets in order. Each
 * successful request advances writePos and, if the LOB id is -1, takes the id from the response.
 * Close sends what remains and then frees the LOB.
 */
package com.ralnovik.jdbc.lob;

import com.ralnovik.common.DataBuffer;
import com.ralnovik.jdbc.CloudConnection;
import com.ralnovik.jdbc.RequestType;
import com.ralnovik.jdbc.SQLExceptionFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

public class CloudLobOutputStream extends OutputStream {

	private CloudLob lob;

	private long startPos;

	private long writePos;

	/**
	 * This buffer is allocated lazily by the first single-byte write.
	 */
	private byte[] buffer;

	/**
	 * This holds the index of the most recently stored byte, not the next free slot.
	 */
	private int bufferWriteIndex;

	private int bufferContentLength;

	public CloudLobOutputStream(CloudLob lob, long startPos) {
		this.lob = lob;
		this.startPos = startPos;
		this.writePos = startPos;
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		try {
			// The check counts pending buffered bytes plus the new slice against the LOB's maximum
			// length.
			if (writePos + bufferContentLength + length > lob.getMaxLength()) {
				throw new IOException("Maximum length is reached");
			}
			// Pending single bytes sit at lower offsets, so they must reach the server before this
			// slice.
			if (bufferContentLength > 0) {
				flush();
			}
			CloudConnection connection = lob.getConnection();
			DataBuffer output = connection.createRequestBuffer();
			// read after flushing, which may have assigned the id
			long id = lob.getId();
			output.writeInt(lob.getStatementId());
			output.writeInt(lob.getCursorId());
			output.writeLong(id);
			output.writeLong(writePos);
			output.writeInt(length);
			output.write(buffer, offset, length);
			// This flag is true only when the LOB is a CloudBlob.
			output.writeBoolean(lob instanceof CloudBlob);
			int requestType = RequestType.LOB_WRITE_BUFFER;
			byte[] responseBytes = connection.requestServer(requestType, output);
			DataBuffer input = DataBuffer.wrap(responseBytes);
			byte responseCode = input.readByte();
			if (responseCode == 1) {
				writePos += length;
				id = input.readLong();
				if (lob.getId() == -1) {
					lob.setId(id);
				}
				this.bufferWriteIndex = 0;
				this.bufferContentLength = 0;
			} else {
				throw SQLExceptionFactory.build(input);
			}
		} catch (Throwable t) {
			throw new IOException(t);
		}
	}

	@Override
	public void write(int b) throws IOException {
		try {
			if (buffer == null) {
				// The first byte goes at slot 0 without advancing the index.
				buffer = new byte[4096];
				bufferWriteIndex = 0;
				bufferContentLength = 0;
			} else if (bufferContentLength > 0) {
				// After 4096 bytes the index is 4095. The next byte bumps it to 4096, which sends
				// all 4096 bytes and resets the index, and that byte then lands in slot 0.
				bufferWriteIndex++;
				if (bufferWriteIndex >= buffer.length) {
					writeBuffer();
				}
			}
			buffer[bufferWriteIndex] = (byte) b;
			bufferContentLength++;
		} catch (Throwable t) {
			throw new IOException(t);
		}
	}

	private void writeBuffer() throws IOException {
		try {
			long id;
			if (writePos + bufferContentLength <= lob.getMaxLength()) {
				id = lob.getId();
			} else {
				throw new IOException("Maximum length is reached");
			}
			CloudConnection connection = lob.getConnection();
			DataBuffer output = connection.createRequestBuffer();
			output.writeInt(lob.getStatementId());
			output.writeInt(lob.getCursorId());
			output.writeLong(id);
			output.writeLong(writePos);
			output.writeInt(bufferContentLength);
			output.write(buffer, 0, bufferContentLength);
			output.writeBoolean(lob instanceof CloudBlob);
			int requestType = RequestType.LOB_WRITE_BUFFER;
			byte[] responseBytes = connection.requestServer(requestType, output);
			DataBuffer input = DataBuffer.wrap(responseBytes);
			byte responseCode = input.readByte();
			if (responseCode == 1) {
				// The offset advances by the number of bytes sent, and the buffer counters reset
				// so the next byte starts at slot 0.
				writePos += bufferContentLength;
				id = input.readLong();
				if (lob.getId() == -1) {
					lob.setId(id);
				}
				this.bufferWriteIndex = 0;
				this.bufferContentLength = 0;
			} else {
				throw SQLExceptionFactory.build(input);
			}
		} catch (Throwable t) {
			throw new IOException(t);
		}
	}

	@Override
	public void flush() throws IOException {
		if (bufferContentLength > 0) {
			writeBuffer();
		}
	}

	@Override
	public void close() throws IOException {
		// Pending bytes are written before the LOB is freed. If that write fails, the IOException
		// skips both free and super.close.
		if (bufferContentLength > 0) {
			writeBuffer();
		}
		try {
			if (lob instanceof CloudBlob) {
				((CloudBlob) lob).free();
			} else if (lob instanceof CloudClob) {
				((CloudClob) lob).free();
			}
		} catch (SQLException sqle) {
			// An SQLException from free is only printed, so close still goes on to super.close.
			sqle.printStackTrace();
		}
		super.close();
	}
}
