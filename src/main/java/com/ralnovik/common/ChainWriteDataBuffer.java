/*
 * Collects written data in a chain of DataBuffer blocks instead of one growing array. Every write
 * goes to the active block. After each multi-value write, that block's byte index is checked
 * against the threshold; once the threshold is reached, a new 256-byte block is appended to the
 * list and becomes active. getByteIndex adds the sizes of retired blocks to the active block's
 * index, so it reports the total written across the chain.
 */
package com.ralnovik.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChainWriteDataBuffer extends DataBuffer {

	/**
	 * Holds every block in creation order, with the active one as its last element; the
	 * constructor adds the first block, so the list is never empty.
	 */
	private List<DataBuffer> dataBuffers = new ArrayList<DataBuffer>();

	private DataBuffer activeDataBuffer;

	/**
	 * Sum of the byte indexes of all blocks before the active one, added as each block is retired.
	 */
	private int lastTotalByteIndex;

	/**
	 * Byte count at which the active block is retired; values at or below 65536 are raised to
	 * 65536.
	 */
	private int threshold;

	/** 默认4M加一层 */
	public ChainWriteDataBuffer() {
		this(4 << 20);
	}

	public ChainWriteDataBuffer(int threshold) {
		super();
		this.threshold = threshold;

		// For example, 1000 becomes 65536, while the default 4 << 20 (4194304) is kept.
		if (this.threshold <= 64 << 10) {
			this.threshold = 64 << 10;
		}

		this.lastTotalByteIndex = 0;

		createActiveDataBuffer();
	}

	/** 这个函数只能重置当前的数据块 */
	@Override
	public void setByteIndex(int byteIndex) {
		// lastTotalByteIndex is left alone, so the value is relative to the start of the active
		// block, and getByteIndex afterwards returns lastTotalByteIndex plus this value.
		activeDataBuffer.setByteIndex(byteIndex);
	}

	@Override
	public int getByteIndex() {
		return lastTotalByteIndex + activeDataBuffer.getByteIndex();
	}

	public DataBuffer first() {
		// Cannot hit an empty list because the constructor always creates one block.
		return dataBuffers.get(0);
	}

	public List<DataBuffer> getDataBuffers() {
		// Returns the live list, so callers also see blocks added by later writes.
		return dataBuffers;
	}

	private void createActiveDataBuffer() {
		// Folds the retired block's length into the running total before replacing it; the first
		// call from the constructor skips this because no block exists yet.
		if (activeDataBuffer != null)
			lastTotalByteIndex += activeDataBuffer.getByteIndex();

		activeDataBuffer = new DataBuffer(256);

		dataBuffers.add(activeDataBuffer);
	}

	private void checkActiveDataBuffer() {
		// Checked only after a write completes, so one large write stays whole in a single block;
		// with threshold 65536, two 40000-byte writes leave 80000 bytes in the block, then a new
		// block starts and getByteIndex still returns 80000.
		if (activeDataBuffer.getByteIndex() >= threshold) {
			createActiveDataBuffer();
		}
	}

	@Override
	public void writeByte(byte v) {
		// Single-value writes skip the threshold check, so the active block can pass the threshold
		// until the next multi-value write rolls it over.
		activeDataBuffer.writeByte(v);
	}

	@Override
	public void writeBytes(byte[] values, int size) {
		activeDataBuffer.writeBytes(values, size);
		checkActiveDataBuffer();
	}

	@Override
	public void writeBytes(byte[] values, int start, int size) {
		activeDataBuffer.writeBytes(values, start, size);
		checkActiveDataBuffer();
	}

	@Override
	public void writeChar(char v) {
		activeDataBuffer.writeChar(v);
	}

	@Override
	public void writeChars(char[] values, int size) {
		activeDataBuffer.writeChars(values, size);
		checkActiveDataBuffer();
	}

	@Override
	public void writeChars(CharSequence values, int size) {
		activeDataBuffer.writeChars(values, size);
		checkActiveDataBuffer();
	}

	@Override
	public void writeChars(char[] values, int startIndex, int size) {
		activeDataBuffer.writeChars(values, startIndex, size);
		checkActiveDataBuffer();
	}

	@Override
	public void writeVChars(char[] values) {
		activeDataBuffer.writeVChars(values);
		checkActiveDataBuffer();
	}

	@Override
	public void writeVChars(String values) {
		activeDataBuffer.writeVChars(values);
		checkActiveDataBuffer();
	}

	@Override
	public void writeVChars(char[] values, int startIndex, int size) {
		activeDataBuffer.writeVChars(values, startIndex, size);
		checkActiveDataBuffer();
	}

	@Override
	public void writeVChars(String values, int startIndex, int size) {
		activeDataBuffer.writeVChars(values, startIndex, size);
		checkActiveDataBuffer();
	}

	@Override
	public void writeShort(short v) {
		activeDataBuffer.writeShort(v);
	}

	@Override
	public void writeShorts(short[] values, int size) {
		activeDataBuffer.writeShorts(values, size);
		checkActiveDataBuffer();
	}

	@Override
	public void writeInt(int v) {
		activeDataBuffer.writeInt(v);
	}

	@Override
	public void writeInts(int[] values, int size) {
		activeDataBuffer.writeInts(values, size);
		checkActiveDataBuffer();
	}

	@Override
	public void writeInts(int[] values, int startIndex, int size) {
		activeDataBuffer.writeInts(values, startIndex, size);
		checkActiveDataBuffer();
	}

	@Override
	public void writeBooleans(boolean[] values, int size) {
		activeDataBuffer.writeBooleans(values, size);
		checkActiveDataBuffer();
	}

	@Override
	public void writeLong(long v) {
		activeDataBuffer.writeLong(v);
	}

	@Override
	public void writeLongs(long[] values, int size) {
		activeDataBuffer.writeLongs(values, size);
		checkActiveDataBuffer();
	}

	@Override
	public void writeLongs(long[] values, int startIndex, int size) {
		activeDataBuffer.writeLongs(values, startIndex, size);
		checkActiveDataBuffer();
	}

	@Override
	public void writeFloat(float v) {
		activeDataBuffer.writeFloat(v);
	}

	@Override
	public void writeFloats(float[] values, int size) {
		activeDataBuffer.writeFloats(values, size);
		checkActiveDataBuffer();
	}

	@Override
	public void writeDouble(double v) {
		activeDataBuffer.writeDouble(v);
	}

	@Override
	public void writeDoubles(double[] values, int size) {
		activeDataBuffer.writeDoubles(values, size);
		checkActiveDataBuffer();
	}

	@Override
	public void write(byte[] v) {
		activeDataBuffer.write(v);
		checkActiveDataBuffer();
	}

	@Override
	public void write(byte[] v, int length) {
		activeDataBuffer.write(v, length);
		checkActiveDataBuffer();
	}

	@Override
	public void write(byte[] v, int start, int length) {
		activeDataBuffer.write(v, start, length);
		checkActiveDataBuffer();
	}

	@Override
	public void write(char[] chars) {
		activeDataBuffer.write(chars);
		checkActiveDataBuffer();
	}

	@Override
	public void write(int b) {
		activeDataBuffer.write(b);
	}

	@Override
	public void writeBoolean(boolean v) {
		activeDataBuffer.writeBoolean(v);
	}

	@Override
	public void writeByte(int v) {
		activeDataBuffer.writeByte(v);
	}

	@Override
	public void writeShort(int v) {
		activeDataBuffer.writeShort(v);
	}

	@Override
	public void writeChar(int v) {
		activeDataBuffer.writeChar(v);
	}

	@Override
	public void writeBytes(String s) {
		activeDataBuffer.writeBytes(s);
	}

	@Override
	public void writeChars(String s) {
		activeDataBuffer.writeChars(s);
	}

	@Override
	public void writeUTF(String s) {
		activeDataBuffer.writeUTF(s);
	}

	@Override
	public void writeVInt(int value) {
		activeDataBuffer.writeVInt(value);
	}

	@Override
	public void writeVInts(int[] values, int startIndex, int size) throws IOException {
		activeDataBuffer.writeVInts(values, startIndex, size);
		checkActiveDataBuffer();
	}

	@Override
	public void writeVLong(long value) throws IOException {
		// Like the other single-value writes, this does not check the threshold.
		activeDataBuffer.writeVLong(value);
	}

	@Override
	public void writeVLongs(long[] values, int startIndex, int size) throws IOException {
		activeDataBuffer.writeVLongs(values, startIndex, size);
		checkActiveDataBuffer();
	}

}
