/*
 * Streams a byte range fetched from the server one chunk at a time, starting at readPos and ending
 * at the absolute position maxLength. All reads go through load, which calls the subclass's
 * readChunk only when pos falls outside the cached chunk. seek only moves pos, so the next read
 * refetches as needed.
 */
package com.ralnovik.jdbc;

import com.ralnovik.common.DataBuffer;

import java.io.IOException;
import java.io.InputStream;

/**
 * 按块从服务器读取的输入流: 从 readPos 起的 maxLength 字节, 每次用 readChunk 取 readChunkCount 块.
 * 块号和 maxLength 都按从头算起的绝对位置: maxLength 为流结束处
 */
public abstract class CloudChunkInputStream extends InputStream {

	protected long maxLength;
	protected int chunkSize;
	protected int chunkCount;
	protected int readChunkCount;

	private long pos;
	private DataBuffer chunk;
	private long chunkStart;
	private int chunkLength;

	public CloudChunkInputStream(long readPos, long maxLength, int chunkSize, int readBufferSize) {
		this.pos = readPos;
		this.maxLength = readPos + maxLength;
		this.chunkSize = chunkSize;
		// Chunks fetched per read: readBufferSize 10000 with chunkSize 4096 gives 2, and any
		// buffer smaller than one chunk still gives 1.
		this.readChunkCount = Math.max(1, readBufferSize / chunkSize);
		// Ceiling division on the absolute end position: an end of 10000 with chunkSize 4096 gives
		// 3 chunks.
		this.chunkCount = (int) ((this.maxLength + chunkSize - 1) / chunkSize);
	}

	/** 读取从 chunkNo * chunkSize 开始的数据, 返回的缓冲区下标指向数据开头 */
	protected abstract DataBuffer readChunk(int chunkNo) throws IOException;

	public void seek(long pos) {
		this.pos = pos;
	}

	@Override
	public int read() throws IOException {
		if (!load()) {
			return -1;
		}
		return chunk.getBackingBytes()[chunk.getByteIndex() + (int) (pos++ - chunkStart)] & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		int total = 0;
		while (total < len && load()) {
			// The copy stops at whichever comes first, the chunk's end or the stream's end, so a
			// chunk that runs past maxLength is cut there.
			int size = (int) Math.min(len - total, Math.min(chunkStart + chunkLength, maxLength) - pos);
			System.arraycopy(chunk.getBackingBytes(), chunk.getByteIndex() + (int) (pos - chunkStart), b, off + total, size);
			pos += size;
			total += size;
		}
		return total == 0 ? -1 : total;
	}

	/** 每个字符两个字节(大端) */
	public int readChars(char[] cbuf, int off, int len) throws IOException {
		int count = 0;
		while (count < len) {
			int high = read();
			int low = read();
			if (low < 0) {
				break;
			}
			// The high byte comes first. An odd trailing byte is dropped.
			cbuf[off + count++] = (char) ((high << 8) | low);
		}
		return count == 0 && len > 0 ? -1 : count;
	}

	@Override
	public int available() {
		return (int) Math.max(0, Math.min(Integer.MAX_VALUE, maxLength - pos));
	}

	/** 保证 pos 所在的数据已取到, 到末尾时返回 false */
	private boolean load() throws IOException {
		if (pos >= maxLength) {
			return false;
		}
		// A refetch is also triggered when a seek moves pos before the cached chunk.
		if (chunk == null || pos < chunkStart || pos >= chunkStart + chunkLength) {
			int chunkNo = (int) (pos / chunkSize);
			chunk = readChunk(chunkNo);
			chunkStart = (long) chunkNo * chunkSize;
			chunkLength = chunk.getBackingBytes().length - chunk.getByteIndex();
			if (chunkLength <= 0 || pos >= chunkStart + chunkLength) {
				return false;
			}
		}
		return true;
	}
}
