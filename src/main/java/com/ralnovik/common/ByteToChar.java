package com.ralnovik.common;

/**
 * Utility class that converts byte arrays to chars.
 */
public class ByteToChar {

	/**
	 * Converts byte array to chars, two bytes (high, low) per char.
	 * 
	 * @param b
	 *            byte array
	 * @return chars[] byte[] --> char[]
	 */
	public static char[] toChars(byte[] b) { // 可处理中文
		int sz = b.length;
		// With assertions off, an odd length silently drops the last byte, because sz >> 1 rounds
		// down.
		assert sz % 2 == 0;
		char[] chs = new char[sz >> 1];

		for (int i = 0; i < chs.length; ++i) {
			int index = (i << 1);
			chs[i] = (char) (((b[index] & 0xFF) << 8) | (b[index + 1] & 0xFF));
		}

		return chs;
	}

	public static char[] toChars(byte[] b, int off, int len) { // 可处理中文
		assert len % 2 == 0;
		char[] chs = new char[len >> 1];

		for (int i = 0; i < chs.length; ++i) {
			int index = off + (i << 1);
			chs[i] = (char) (((b[index] & 0xFF) << 8) | (b[index + 1] & 0xFF));
		}

		return chs;
	}

	public static char toChar(byte high, byte low) { // 可处理中文
		return (char) (((high & 0xFF) << 8) | (low & 0xFF));
	}

	/**
	 * Bytes are always read from b[0]; offset applies only to c.
	 */
	public static void fillChars(final byte[] b, int readBytesLength, char[] c, int offset) {
		int sz = readBytesLength >> 1;

		assert offset + sz <= c.length;

		for (int i = 0; i < sz; ++i) {
			int index = (i << 1);
			c[offset + i] = (char) (((b[index] & 0xFF) << 8) | (b[index + 1] & 0xFF));
		}
	}

	/**
	 * One byte per char, giving values 0 to 255.
	 */
	public static char[] toAsciiChars(byte[] b) {
		int sz = b.length;

		char[] chs = new char[sz];

		for (int i = 0; i < sz; ++i) {
			chs[i] = (char) (b[i] & 0XFF);
		}

		return chs;
	}
}
