/*
 * Static helpers that copy characters between Readers, char arrays and CloudClob values. Writes
 * always start at position 1 through setCharacterStream and close the writer. Loads read in chunks
 * until read returns 0 or less, and gather the characters in a DataBuffer.
 */
package com.ralnovik.jdbc.lob;

import com.ralnovik.common.ByteToChar;
import com.ralnovik.common.DataBuffer;

import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;

public class CloudClobUtil {

	public static void writeClob(CloudClob clob, Reader reader) throws Exception {
		Writer writer = clob.setCharacterStream(1);

		char[] buffer = new char[4096];

		int readLength = reader.read(buffer);
		while (readLength > 0) {
			writer.write(buffer, 0, readLength);
			readLength = reader.read(buffer);
		}
		writer.close();
	}

	public static void writeClob(CloudClob clob, char[] chars) throws Exception {
		Writer writer = clob.setCharacterStream(1);
		writer.write(chars, 0, chars.length);
		writer.close();
	}

	public static DataBuffer loadClobAsDataBuffer(Clob clob) throws Exception {
		DataBuffer dataBuffer = new DataBuffer();

		char[] buffer = new char[4096];
		Reader reader = clob.getCharacterStream();
		int readLength = reader.read(buffer);
		while (readLength > 0) {
			dataBuffer.writeChars(buffer, readLength);
			readLength = reader.read(buffer);
		}
		reader.close();

		return dataBuffer;
	}

	/**
	 * Reads 1000 characters at a time, stores them with DataBuffer.writeChars and returns
	 * ByteToChar's decoding of the gathered bytes. It leaves the reader open.
	 */
	public static char[] loadChars(Reader reader) throws Exception {
		DataBuffer dataBuffer = new DataBuffer();

		char[] buffer = new char[1000];
		int readLength = reader.read(buffer);
		while (readLength > 0) {
			dataBuffer.writeChars(buffer, readLength);
			readLength = reader.read(buffer);
		}
		byte[] bytes = dataBuffer.toByteArray();
		return ByteToChar.toChars(bytes);
	}
	
	/**
	 * Closes the reader in finally, so the reader is closed even when loading fails.
	 */
	public static String loadClobAsString(Clob clob) throws Exception {
		Reader reader = clob.getCharacterStream();
		try {
			String text = new String(loadChars(reader));
			return text;
		} finally {
			reader.close();
		}
	}
}
