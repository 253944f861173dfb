/*
 * Client-side handle for a character large object on the server, exposed as an NClob, with the
 * same request layout and status-byte protocol as CloudBlob. Characters travel as two bytes each.
 * getAsciiStream opens a byte stream over the whole value, and every reader is built on that
 * stream: it seeks to twice the zero-based character position and stops after the requested number
 * of characters. Writes go through setCharacterStream, which registers the zero-based position
 * with the server and returns a CloudClobWriter. setString shortens its count before it writes.
 */
package com.ralnovik.jdbc.lob;

import com.ralnovik.common.CharToByte;
import com.ralnovik.common.DataBuffer;
import com.ralnovik.jdbc.CloudConnection;
import com.ralnovik.jdbc.CloudTypes;
import com.ralnovik.jdbc.RequestType;
import com.ralnovik.jdbc.SQLExceptionFactory;

import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.SQLException;

public class CloudClob extends CloudLob implements NClob {

	/**
	 * Character cap that setString uses to shorten writes; it is Long.MAX_VALUE unless the
	 * four-argument constructor supplies a value.
	 */
	private long maxLength;

	public CloudClob(CloudConnection connection, long id, boolean owned) {
		super(connection, id, owned);
		this.maxLength = Long.MAX_VALUE;
	}

	public CloudClob(CloudConnection connection, long id, boolean owned, long maxLength) {
		super(connection, id, owned);
		this.maxLength = maxLength;
	}

	@Override
	public long getMaxLength() {
		return maxLength;
	}

	public byte getType() {
		return CloudTypes.CLOB;
	}

	/**
	 * Always requests the entire value from byte 0 with CLOB_GET_ASCII_STREAM, whatever range a
	 * caller later reads; a 5-character clob gives a read length of 10. length() makes its own
	 * round trip while this request is being built.
	 */
	@Override
	public CloudLobInputStream getAsciiStream() throws SQLException {
		try {
			CloudConnection connection = getConnection();
			DataBuffer output = connection.createRequestBuffer();
			output.writeInt(getStatementId());
			output.writeInt(getCursorId());
			output.writeLong(getId());
			output.writeLong(0);
			// two bytes per character
			long readLength = length() << 1;
			output.writeLong(readLength);

			int requestType = RequestType.CLOB_GET_ASCII_STREAM;
			byte[] responseBytes = connection.requestServer(requestType, output);

			DataBuffer input = DataBuffer.wrap(responseBytes);
			byte responseCode = input.readByte();
			if (responseCode != 1) {
				throw SQLExceptionFactory.build(input);
			}

			return new CloudLobInputStream(this, 0, readLength);
		} catch (Throwable t) {
			throw SQLExceptionFactory.build(t);
		}
	}

	/**
	 * Reader over the full value, with start 0 and a limit equal to the character count.
	 */
	@Override
	public Reader getCharacterStream() throws SQLException {
		try {
			CloudClobReader reader = new CloudClobReader(getAsciiStream(), 0, length());
			return reader;
		} catch (Throwable t) {
			throw SQLExceptionFactory.build(t);
		}
	}

	/**
	 * Turns one-based pos into zero-based before building the reader, which seeks to twice that
	 * value; pos 3 becomes 2 and the stream moves to byte 4. Each call opens a new stream over the
	 * whole value.
	 */
	@Override
	public Reader getCharacterStream(long pos, long length) throws SQLException {
		try {
			if (pos < 1) {
				throw new Exception("pos is less than 1");
			}

			if (length < 0) {
				throw new Exception("length is less than 0");
			}
			pos--;

			return new CloudClobReader(getAsciiStream(), pos, length);
		} catch (Throwable t) {
			throw SQLExceptionFactory.build(t);
		}
	}

	/**
	 * Reads the range through getCharacterStream and loadChars, so the string holds no more than
	 * length characters.
	 */
	@Override
	public String getSubString(long pos, int length) throws SQLException {
		try {
			if (pos < 1) {
				throw new Exception("pos is less than 1");
			}

			if (length < 0) {
				throw new Exception("length is less than 0");
			}

			Reader reader = getCharacterStream(pos, length);

			return new String(CloudClobUtil.loadChars(reader));
		} catch (Throwable t) {
			throw SQLExceptionFactory.build(t);
		}
	}

	/**
	 * Returns the count from CLOB_LENGTH. The readers treat it as a number of characters, and
	 * getAsciiStream doubles it to get bytes.
	 */
	@Override
	public long length() throws SQLException {
		try {
			CloudConnection connection = getConnection();
			DataBuffer output = connection.createRequestBuffer();
			output.writeInt(getStatementId());
			output.writeInt(getCursorId());
			output.writeLong(getId());

			int requestType = RequestType.CLOB_LENGTH;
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
	 * Sends the pattern clob by id, so it must be a CloudClob; any other Clob fails the cast and
	 * is rewrapped as an SQLException. start goes out zero-based.
	 */
	@Override
	public long position(Clob searchstr, long start) throws SQLException {
		try {
			if (start < 1) {
				throw new Exception("pos is less than 1");
			}

			CloudConnection connection = getConnection();
			DataBuffer output = connection.createRequestBuffer();
			output.writeInt(getStatementId());
			output.writeInt(getCursorId());
			output.writeLong(getId());
			CloudClob patternClob = (CloudClob) searchstr;
			output.writeLong(patternClob.getId());
			output.writeLong(start - 1);

			int requestType = RequestType.CLOB_POSITION_CLOB;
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
	 * Encodes the search string with CharToByte and sends the encoded byte count, the bytes and
	 * the zero-based start. The server's result is returned unchanged, and a null string fails on
	 * length() and is rewrapped.
	 */
	@Override
	public long position(String searchstr, long start) throws SQLException {
		try {
			if (start < 1) {
				throw new Exception("pos is less than 1");
			}

			CloudConnection connection = getConnection();
			int length = searchstr.length();
			byte[] searchstrBytes = CharToByte.toBytes(searchstr, 0, length);

			DataBuffer output = connection.createRequestBuffer();
			output.writeInt(getStatementId());
			output.writeInt(getCursorId());
			output.writeLong(getId());
			output.writeInt(searchstrBytes.length);
			output.write(searchstrBytes);
			output.writeLong(start - 1);

			int requestType = RequestType.CLOB_POSITION_STRING;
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
	 * Returns a byte-level stream at the zero-based position after CLOB_SET_ASCII_STREAM succeeds.
	 * The position is sent as given and is not doubled into bytes here.
	 */
	@Override
	public OutputStream setAsciiStream(long pos) throws SQLException {
		try {
			if (pos < 1) {
				throw new Exception("pos is less than 1");
			}
			pos--;

			CloudConnection connection = getConnection();
			DataBuffer output = connection.createRequestBuffer();
			output.writeInt(getStatementId());
			output.writeInt(getCursorId());
			output.writeLong(getId());
			output.writeLong(pos);

			int requestType = RequestType.CLOB_SET_ASCII_STREAM;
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
	 * Registers the zero-based write position with CLOB_SET_CHARACTER_STREAM, then returns a
	 * CloudClobWriter that starts there.
	 */
	@Override
	public Writer setCharacterStream(long pos) throws SQLException {
		try {
			if (pos < 1) {
				throw new Exception("pos is less than 1");
			}
			pos--;

			CloudConnection connection = getConnection();
			DataBuffer output = connection.createRequestBuffer();
			output.writeInt(getStatementId());
			output.writeInt(getCursorId());
			output.writeLong(getId());
			output.writeLong(pos);

			int requestType = RequestType.CLOB_SET_CHARACTER_STREAM;
			byte[] responseBytes = connection.requestServer(requestType, output);

			DataBuffer input = DataBuffer.wrap(responseBytes);
			byte responseCode = input.readByte();
			if (responseCode != 1) {
				throw SQLExceptionFactory.build(input);
			}

			return new CloudClobWriter(this, pos);
		} catch (Throwable t) {
			throw SQLExceptionFactory.build(t);
		}
	}

	@Override
	public int setString(long pos, String str) throws SQLException {
		return setString(pos, str, 0, str.length());
	}

	/**
	 * Shortens the count before writing: a negative offset becomes 0, len drops to the characters
	 * left after offset, and then to the room left under maxLength. For "abcdef" with offset 2 and
	 * len 10, len becomes 4; with maxLength 10 and pos 8, it drops to 3, and that count is written
	 * and returned.
	 */
	@Override
	public int setString(long pos, String str, int offset, int len) throws SQLException {
		try {

			if (pos < 1) {
				throw new Exception("pos is less than 1");
			}

			if (offset < 0) {
				offset = 0;
			}
			if (len > str.length() - offset) {
				len = str.length() - offset;
			}

			len = (int) Math.min(len, maxLength - pos + 1);

			Writer writer = setCharacterStream(pos);
			char[] content = str.toCharArray();
			writer.write(content, offset, len);
			return len;
		} catch (Throwable t) {
			throw SQLExceptionFactory.build(t);
		}
	}

	/**
	 * Sends len unchanged as the new length.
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

			int requestType = RequestType.CLOB_TRUNCATE;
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
	 * Releases the server-side clob with a CLOB_FREE request.
	 */
	@Override
	public void free() throws SQLException {
		try {
			CloudConnection connection = getConnection();
			DataBuffer output = connection.createRequestBuffer();
			output.writeInt(getStatementId());
			output.writeInt(getCursorId());
			output.writeLong(getId());

			int requestType = RequestType.CLOB_FREE;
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

	@Override
	public boolean isCompressed() {
		return true;
	}

	@Override
	public String toString() {
		return "Clob<" + getId() + ">";
	}

	/**
	 * Loads the whole value into a String through a full-value reader. Inside loadChars, the
	 * characters pass through bytes and back.
	 */
	public String toText() throws SQLException {
		try {
			Reader reader = getCharacterStream();
			char[] chars = CloudClobUtil.loadChars(reader);
			reader.close();

			return new String(chars);
		} catch (Throwable t) {
			throw SQLExceptionFactory.build(t);
		}
	}
}
