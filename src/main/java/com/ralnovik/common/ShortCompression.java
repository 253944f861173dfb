/*
 * Packs a non-negative short into one or two bytes and unpacks it. Values up to ZERO_MAX take one
 * byte with the top bit clear. Larger values set the top bit of the first byte as a marker and
 * split the 15-bit value across both bytes. getPersistLength gives the byte count that write will
 * use, so callers can size space before writing.
 */
package com.ralnovik.common;

import java.nio.ByteBuffer;

public class ShortCompression {

	public static final short ZERO_MAX = (1<<7) - 1;
	
	private static final byte TAG_MASK = (byte) (1<<7);
	
	private static final byte CONTENT_MASK = (byte) (TAG_MASK - 1);
	
	
	private static final byte ONE = (byte) (1<<7);
	
	
	public static short read(ByteBuffer byteBuffer) {
		byte firstByte = byteBuffer.get();
		byte tag = (byte)(firstByte & TAG_MASK);
		// The low seven bits are the whole value in the one-byte form, or bits 8 to 14 in the
		// two-byte form; e.g. first byte 0x82 and second byte 0x01 give (2 << 8) + 1 = 513.
		short shortId = (short) (firstByte & CONTENT_MASK);
		
		switch(tag) {
		case ONE:
			shortId = (short) (shortId << 8);
			shortId += (byteBuffer.get() & 0xFF);
			break;
		}
		assert shortId >= 0;
		assert shortId <= Short.MAX_VALUE;
		return shortId;
	}
	
	
	public static void write(short shortId, ByteBuffer byteBuffer) {
		assert shortId >= 0;
		assert shortId <= Short.MAX_VALUE;
		//Less than 7 bits.
		if (shortId <= ZERO_MAX) {
			
			byte firstByte = (byte) shortId;
			byteBuffer.put(firstByte);
		} else {
			
			byte firstByte = (byte) (shortId >>> 8);
			// Valid input is at most 0x7FFF, so the high byte fits in seven bits and OR-ing in the
			// marker loses nothing; e.g. 32767 is written as 0xFF 0xFF.
			firstByte = (byte) (ONE | firstByte);
			byteBuffer.put(firstByte);
			
			byte secondByte = (byte) (shortId & 0xFF);
			byteBuffer.put(secondByte);
		}
	}
	
	public static int getPersistLength(int recordId) {
		assert recordId >= 0;
		assert recordId <= Short.MAX_VALUE;
		int len = 2;
		if (recordId <= ZERO_MAX) {
			len = 1;
		}
		return len;
	}
	
	/**
	 * Round-trip check of the boundary values and of every value from 0 to 32766; the asserts only
	 * check anything when the JVM runs with assertions enabled.
	 */
	public static void main(String[] args) throws Exception {
		ByteBuffer byteBuffer = ByteBuffer.allocate(4);
		short recordId = 0;
		short recordId0 = 0;
		
		write(recordId, byteBuffer);
		byteBuffer.flip();
		recordId0 = read(byteBuffer);
		assert recordId == recordId0;
		
		assert 1 == getPersistLength(recordId);
		
		byteBuffer.clear();
		recordId = ZERO_MAX;
		write(recordId, byteBuffer);
		byteBuffer.flip();
		recordId0 = read(byteBuffer);
		assert recordId == recordId0;
		
		assert 1 == getPersistLength(recordId);
		
		byteBuffer.clear();
		recordId = ZERO_MAX + 1;
		write(recordId, byteBuffer);
		byteBuffer.flip();
		recordId0 = read(byteBuffer);
		assert recordId == recordId0;
		assert 2 == getPersistLength(recordId);
		
		byteBuffer.clear();
		recordId = Short.MAX_VALUE;
		write(recordId, byteBuffer);
		byteBuffer.flip();
		recordId0 = read(byteBuffer);
		assert recordId == recordId0;
		assert 2 == getPersistLength(recordId);
		
		for (int i=0; i<Short.MAX_VALUE; i++) {
			byteBuffer.clear();
			recordId = (short) i;
			write(recordId, byteBuffer);
			byteBuffer.flip();
			recordId0 = read(byteBuffer);
			assert recordId == recordId0;
		}
		
		System.out.println("Successful!");
	}
}
