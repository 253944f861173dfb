/*
 * Reads a LOB from the server one chunk at a time, with the inherited chunk logic deciding when
 * each chunk is needed. For each chunk, readChunk works out its position and length and sends a
 * LOB_READ_BUFFER request. It then hands back the response buffer with the status byte already
 * read, so the caller reads the data directly.
 */
package com.ralnovik.jdbc.lob;

import com.ralnovik.common.DataBuffer;
import com.ralnovik.jdbc.CloudChunkInputStream;
import com.ralnovik.jdbc.CloudConnection;
import com.ralnovik.jdbc.RequestType;
import com.ralnovik.jdbc.SQLExceptionFactory;

import java.io.IOException;

public class CloudLobInputStream extends CloudChunkInputStream {

	private CloudLob lob;

	public CloudLobInputStream(CloudLob lob, long readPos, long maxLength) {
		super(readPos, maxLength, CloudLob.LOB_CHUNK_SIZE, 65536);
		this.lob = lob;
	}

	@Override
	protected DataBuffer readChunk(int chunkNo) throws IOException {
		try {
			CloudConnection connection = lob.getConnection();
			int readLength;
			// Every chunk but the last asks for chunkSize * readChunkCount bytes. The last asks
			// only for the remainder: with maxLength 20000 and chunkSize 8192, remain is 3616. If
			// maxLength is an exact multiple, the last chunk asks for the full span.
			if (chunkNo != chunkCount - 1) {
				readLength = chunkSize * readChunkCount;
			} else {
				int remain = (int) (maxLength % chunkSize);
				if (remain > 0) {
					readLength = remain;
				} else {
					readLength = chunkSize * readChunkCount;
				}
			}
			// The long cast keeps large chunk numbers from overflowing int before the multiply.
			long readPos = (long) chunkNo * chunkSize;
			DataBuffer output = connection.createRequestBuffer();
			output.writeInt(lob.getStatementId());
			output.writeInt(lob.getCursorId());
			output.writeLong(lob.getId());
			output.writeLong(readPos);
			output.writeInt(readLength);
			// This flag is true only for a CloudBlob, so the request marks binary content apart
			// from other LOBs.
			output.writeBoolean(lob instanceof CloudBlob);
			int requestType = RequestType.LOB_READ_BUFFER;
			byte[] responseBytes = connection.requestServer(requestType, output);
			DataBuffer input = DataBuffer.wrap(responseBytes);
			byte responseCode = input.readByte();
			if (responseCode == 1) {
				return input;
			} else {
				throw SQLExceptionFactory.build(input);
			}
		} catch (Throwable t) {
			throw new IOException(t);
		}
	}
}
