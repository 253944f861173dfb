/*
 * Client-side handle for a binary large object that the server holds under a long id, addressed
 * through the statement and cursor ids from CloudLob. Every operation asks the connection for a
 * request buffer and writes the statement id, the cursor id and the blob id, then its own fields.
 * It sends the buffer with requestServer and reads a status byte: 1 means success and the rest of
 * the buffer holds the result, while any other value means the buffer holds an error that
 * SQLExceptionFactory decodes. Positions come in one-based as JDBC requires and go out zero-based.
 * The stream methods hand their streams this object and a zero-based start.
 */
package com.ralnovik.jdbc.lob;

import com.ralnovik.common.DataBuffer;
import com.ralnovik.jdbc.CloudConnection;
import com.ralnovik.jdbc.CloudTypes;
import com.ralnovik.jdbc.RequestType;
import com.ralnovik.jdbc.SQLExceptionFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

public class CloudBlob extends CloudLob implements Blob {

	/**
	 * Size cap returned by getMaxLength; it is Long.MAX_VALUE when the three-argument constructor
	 * is used, and this class reads it nowhere else.
	 */
	private long maxLength;

	public CloudBlob(CloudConnection connection, long id, boolean owned) {
		super(connection, id, owned);
		this.maxLength = Long.MAX_VALUE;
	}

	public CloudBlob(CloudConnection connection, long id, boolean owned, long maxLength) {
		super(connection, id, owned);
		this.maxLength = maxLength;
	}

	@Override
	public long getMaxLength() {
		return maxLength;
	}

	public byte getType() {
		return CloudTypes.BLOB;
	}

	/**
	 * Asks for the byte length with a BLOB_LENGTH request, and each call is a new round trip. The
	 * catch-all passes both the server error and any local exception through
	 * SQLExceptionFactory.build(Throwable).
	 */
	@Override
	public long length() throws SQLException {
		try {
			CloudConnection connection = getConnection();
			DataBuffer output = connection.createRequestBuffer();
			output.writeInt(getStatementId());
			output.writeInt(getCursorId());
			output.writeLong(getId());

			byte[] responseBytes = connection.requestServer(RequestType.BLOB_LENGTH, output);
			DataBuffer input = DataBuffer.wrap(responseBytes);
			byte responseCode = input.readByte();
			if (responseCode != 1) {
				throw SQLExceptionFactory.build(input);
			}
			return input.readLong();
		} catch (Throwable t) {
			throw SQLExceptionFactory.build(t);
		}
	}

	/**
	 * Reads length bytes from one-based pos with a LOB_READ_BUFFER request; for example, pos 1 and
	 * length 10 send offset 0 and count 10. The array is sized to the requested length and filled
	 * from the response after the status byte, so the response must carry that many bytes.
	 */
	@Override
	public byte[] getBytes(long pos, int length) throws SQLException {
		try {
			if (pos < 1) {
				throw new Exception("pos is less than 1");
			}

			if (length < 0) {
				throw new Exception("length is less than 0");
			}

			pos--;

			CloudConnection connection = getConnection();
			DataBuffer output = connection.createRequestBuffer();
			output.writeInt(getStatementId());
			output.writeInt(getCursorId());
			output.writeLong(getId());
			output.writeLong(pos);
			output.writeInt(length);
			output.writeBoolean(true);

			byte[] responseBytes = connection.requestServer(RequestType.LOB_READ_BUFFER, output);
			DataBuffer input = DataBuffer.wrap(responseBytes);
			byte responseCode = input.readByte();
			if (responseCode != 1) {
				throw SQLExceptionFactory.build(input);
			}

			byte[] readBytes = new byte[length];
			input.readFully(readBytes);
			return readBytes;
		} catch (Throwable t) {
			throw SQLExceptionFactory.build(t);
		}
	}

	/**
	 * Streams the whole blob. length() runs here and again inside getBinaryStream(long, long), so
	 * two length round trips come before the stream request.
	 */
	@Override
	public InputStream getBinaryStream() throws SQLException {
		return getBinaryStream(1L, length());
	}

	/**
	 * Sends the pattern length, the pattern bytes, start minus one and the isCompressed flag,
	 * which is 0 for blobs. The server's result is returned unchanged, and a null pattern fails on
	 * pattern.length and is rewrapped.
	 */
	@Override
	public long position(byte[] pattern, long start) throws SQLException {
		try {
			if (start < 1) {
				throw new Exception("start is less than 1");
			}

			CloudConnection connection = getConnection();
			DataBuffer output = connection.createRequestBuffer();
			output.writeInt(getStatementId());
			output.writeInt(getCursorId());
			output.writeLong(getId());
			output.writeInt(pattern.length);
			output.write(pattern);
			output.writeLong(start - 1);
			output.write(isCompressed() ? 1 : 0);

			int requestType = RequestType.BLOB_POSITION_BYTEARRAY_PATTERN;
			byte[] responseBytes = connection.requestServer(requestType, output);

			DataBuffer input = DataBuffer.wrap(responseBytes);
			byte responseCode = input.readByte();
			if (responseCode != 1) {
				throw SQLExceptionFactory.build(input);
			}
			return input.readLong();
		} catch (Throwable t) {
			throw SQLExceptionFactory.build(t);
		}
	}

	/**
	 * Sends the pattern blob by its id only, so the argument must be a CloudBlob; any other Blob
	 * fails the cast and surfaces as an SQLException from the catch block.
	 */
	@Override
	public long position(Blob blob, long start) throws SQLException {
		try {
			if (start < 1) {
				throw new Exception("start is less than 1");
			}

			CloudConnection connection = getConnection();
			DataBuffer output = connection.createRequestBuffer();
			output.writeInt(getStatementId());
			output.writeInt(getCursorId());
			output.writeLong(getId());
			output.writeLong(((CloudBlob) blob).getId());
			output.writeLong(start - 1);

			int requestType = RequestType.BLOB_POSITION_BLOB_PATTERN;
			byte[] responseBytes = connection.requestServer(requestType, output);

			DataBuffer input = DataBuffer.wrap(responseBytes);
			byte responseCode = input.readByte();
			if (responseCode != 1) {
				throw SQLExceptionFactory.build(input);
			}
			return input.readLong();
		} catch (Throwable t) {
			throw SQLExceptionFactory.build(t);
		}
	}

	@Override
	public int setBytes(long pos, byte[] bytes) throws SQLException {
		return setBytes(pos, bytes, 0, bytes.length);
	}

	/**
	 * Writes len bytes of the array, starting at offset, at one-based pos through a
	 * LOB_WRITE_BUFFER request and returns len. The bounds check rejects, for example, a 5-byte
	 * array with offset 2 and len 4, because 2 + 4 = 6 exceeds 5.
	 */
	@Override
	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
		try {
			if (pos < 1) {
				throw new Exception("pos is less than 1");
			}

			if (offset + len > bytes.length) {
				throw new SQLException("out of bytes boundary");
			}

			CloudConnection connection = getConnection();
			DataBuffer output = connection.createRequestBuffer();
			output.writeInt(getStatementId());
			output.writeInt(getCursorId());
			output.writeLong(getId());
			output.writeLong(pos - 1);
			output.writeInt(len);
			output.write(bytes, offset, len);
			output.writeBoolean(true);

			int requestType = RequestType.LOB_WRITE_BUFFER;
			byte[] responseBytes = connection.requestServer(requestType, output);

			DataBuffer input = DataBuffer.wrap(responseBytes);
			byte responseCode = input.readByte();
			if (responseCode != 1) {
				throw SQLExceptionFactory.build(input);
			}

			// the server may hand back a new id for the written blob
			long readBlobId = input.readLong();
			// Taking the returned id keeps this object's later requests aimed at the blob the
			// server now holds.
			if (readBlobId != id) {
				id = readBlobId;
			}

			return len;
		} catch (Throwable t) {
			throw SQLExceptionFactory.build(t);
		}
	}

	/**
	 * Registers the zero-based write position with a BLOB_SET_BINARY_STREAM request before
	 * creating the stream, so a server rejection surfaces here and no stream is returned.
	 */
	@Override
	public OutputStream setBinaryStream(long pos) throws SQLException {
		try {
			if (pos < 1) {
				throw new SQLException("pos is less than 1");
			}

			pos--;

			CloudConnection connection = getConnection();
			DataBuffer output = connection.createRequestBuffer();
			output.writeInt(getStatementId());
			output.writeInt(getCursorId());
			output.writeLong(getId());
			output.writeLong(pos);

			int requestType = RequestType.BLOB_SET_BINARY_STREAM;
			byte[] responseBytes = connection.requestServer(requestType, output);

			DataBuffer input = DataBuffer.wrap(responseBytes);
			byte responseCode = input.readByte();
			if (responseCode != 1) {
				throw SQLExceptionFactory.build(input);
			}

			return new CloudLobOutputStream(this, pos);
		} catch (Throwable t) {
			throw SQLExceptionFactory.build(t);
		}
	}

	/**
	 * Sends len unchanged, with no one-based conversion and no range check.
	 */
	@Override
	public void truncate(long len) throws SQLException {
		try {
			CloudConnection connection = getConnection();
			DataBuffer output = connection.createRequestBuffer();
			output.writeInt(getStatementId());
			output.writeInt(getCursorId());
			output.writeLong(getId());
			output.writeLong(len);

			int requestType = RequestType.BLOB_TRUNCATE;
			byte[] responseBytes = connection.requestServer(requestType, output);

			DataBuffer input = DataBuffer.wrap(responseBytes);
			byte responseCode = input.readByte();
			if (responseCode != 1) {
				throw SQLExceptionFactory.build(input);
			}
		} catch (Throwable t) {
			throw SQLExceptionFactory.build(t);
		}
	}

	/**
	 * Releases the server-side blob with a BLOB_FREE request; this object still holds the same id
	 * afterwards.
	 */
	@Override
	public void free() throws SQLException {
		try {
			CloudConnection connection = getConnection();
			DataBuffer output = connection.createRequestBuffer();
			output.writeInt(getStatementId());
			output.writeInt(getCursorId());
			output.writeLong(getId());

			int requestType = RequestType.BLOB_FREE;
			byte[] responseBytes = connection.requestServer(requestType, output);

			DataBuffer input = DataBuffer.wrap(responseBytes);
			byte responseCode = input.readByte();
			if (responseCode != 1) {
				throw SQLExceptionFactory.build(input);
			}
		} catch (Throwable t) {
			throw SQLExceptionFactory.build(t);
		}
	}

	/**
	 * Checks the range against the current server length before opening the stream: pos plus
	 * length may not exceed that length plus one. For a 100-byte blob, pos 91 with length 10 gives
	 * 101 and passes, while length 11 gives 102 and fails.
	 */
	@Override
	public InputStream getBinaryStream(long pos, long length) throws SQLException {
		try {
			if (pos < 1) {
				throw new Exception("pos is less than 1");
			}

			if (length < 0) {
				throw new Exception("length is less than 0");
			}

			// This local holds the length reported by the server and hides the field of the same
			// name.
			long maxLength = length();

			if (pos + length > maxLength + 1) {
				throw new Exception("Length is too long!");
			}

			pos--;

			CloudConnection connection = getConnection();
			DataBuffer output = connection.createRequestBuffer();
			output.writeInt(getStatementId());
			output.writeInt(getCursorId());
			output.writeLong(getId());
			output.writeLong(pos);
			output.writeLong(length);

			int requestType = RequestType.BLOB_GET_BINARY_STREAM;
			byte[] responseBytes = connection.requestServer(requestType, output);

			DataBuffer input = DataBuffer.wrap(responseBytes);
			byte responseCode = input.readByte();
			if (responseCode != 1) {
				throw SQLExceptionFactory.build(input);
			}

			return new CloudLobInputStream(this, pos, length);
		} catch (Throwable t) {
			throw SQLExceptionFactory.build(t);
		}
	}

	/**
	 * Always false for blobs; position(byte[], long) sends it as its flag byte.
	 */
	@Override
	public boolean isCompressed() {
		return false;
	}

	@Override
	public String toString() {
		return "Blob<" + getId() + ">";
	}

}
