/*
 * Streams characters into a server-side CLOB, turning each written slice into bytes and sending it
 * at once as one CLOB_WRITE request. Each request carries the clob's statement id, cursor id, clob
 * id, write offset and byte payload. On success the writer advances its own offset and, if the
 * clob still has id -1, takes the id the server returns. Nothing is buffered, so flush and close
 * have no work to do.
 */
package com.ralnovik.jdbc.lob;

import com.ralnovik.common.CharToByte;
import com.ralnovik.common.DataBuffer;
import com.ralnovik.jdbc.CloudConnection;
import com.ralnovik.jdbc.RequestType;
import com.ralnovik.jdbc.SQLExceptionFactory;

import java.io.IOException;
import java.io.Writer;

public class CloudClobWriter extends Writer {

	private CloudClob clob;

	private long startPos;

	private long writePos;

	public CloudClobWriter(CloudClob clob, long startPos) {
		this.clob = clob;
		this.startPos = startPos;
		this.writePos = startPos;
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		try {
			byte[] writeBytes = CharToByte.toBytes(cbuf, off, len);
			CloudConnection connection = clob.getConnection();
			long id;
			// The limit is checked against the character count len, not the converted byte length.
			if (writePos + len <= clob.getMaxLength()) {
				id = clob.getId();
			} else {
				throw new IOException("Maximum length is reached");
			}
			DataBuffer output = connection.createRequestBuffer();
			output.writeInt(clob.getStatementId());
			output.writeInt(clob.getCursorId());
			output.writeLong(id);
			output.writeLong(writePos);
			output.writeInt(writeBytes.length);
			output.write(writeBytes);
			int requestType = RequestType.CLOB_WRITE;
			byte[] responseBytes = connection.requestServer(requestType, output);
			DataBuffer input = DataBuffer.wrap(responseBytes);
			byte responseCode = input.readByte();
			if (responseCode == 1) {
				// The offset advances by characters, so 10 chars at offset 5 move it to 15
				// whatever their byte size.
				writePos += len;
				// the server assigns an id to a new clob on its first write
				id = input.readLong();
				if (clob.getId() == -1) {
					clob.setId(id);
				}
			} else {
				throw SQLExceptionFactory.build(input);
			}
		} catch (Throwable t) {
			// Every failure, including the IOException raised for the length limit, is wrapped
			// once more as the cause of a new IOException.
			throw new IOException(t);
		}
	}

	@Override
	public void flush() throws IOException {
	}

	@Override
	public void close() throws IOException {
	}
}
