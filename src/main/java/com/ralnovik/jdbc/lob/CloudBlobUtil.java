/*
 * Static helpers that copy bytes between InputStreams, byte arrays and blobs in 4096-byte chunks.
 * Writes always start at blob position 1 through setBinaryStream and close that stream afterwards.
 * Reads loop until read returns 0 or less.
 */
package com.ralnovik.jdbc.lob;

import com.ralnovik.common.DataBuffer;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;

public class CloudBlobUtil {

	public static void writeBlob(CloudBlob blob, InputStream is) throws Exception {
		OutputStream os = blob.setBinaryStream(1);

		byte[] buffer = new byte[4096];

		int readLength = is.read(buffer);
		while (readLength > 0) {
			os.write(buffer, 0, readLength);
			readLength = is.read(buffer);
		}
		os.close();
	}

	public static void writeBlob(CloudBlob blob, byte[] bytes) throws Exception {
		OutputStream os = blob.setBinaryStream(1);
		os.write(bytes, 0, bytes.length);
		os.close();
	}

	/**
	 * Works with any Blob through getBinaryStream(), and closes the stream only after a complete
	 * read.
	 */
	public static DataBuffer loadBlobAsDataBuffer(Blob blob) throws Exception {
		DataBuffer dataBuffer = new DataBuffer();

		byte[] buffer = new byte[4096];
		InputStream is = blob.getBinaryStream();
		int readLength = is.read(buffer);
		while (readLength > 0) {
			dataBuffer.write(buffer, 0, readLength);
			readLength = is.read(buffer);
		}
		is.close();

		return dataBuffer;
	}

	/**
	 * Drains the stream into a byte array without closing it, so the caller still owns the stream.
	 */
	public static byte[] loadBytes(InputStream is) throws Exception {
		DataBuffer dataBuffer = new DataBuffer();

		byte[] buffer = new byte[4096];
		int readLength = is.read(buffer);
		while (readLength > 0) {
			dataBuffer.write(buffer, 0, readLength);
			readLength = is.read(buffer);
		}
		return dataBuffer.toByteArray();
	}

}
