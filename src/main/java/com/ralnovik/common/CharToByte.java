/*
 * Encodes chars as two bytes each, high byte first, which is the reverse of ByteToChar's decoding;
 * toAsciiBytes instead keeps one byte per char.
 */
package com.ralnovik.common;

public class CharToByte {

	public static void fillInBytes(byte[] b, int index, char c) {
		b[index] = (byte) ((c >>> 8) & 0xFF);
		b[index + 1] = (byte) ((c >>> 0) & 0xFF);
	}

	public static byte[] toBytes(char[] c) {
		return toBytes(c, 0, c.length);
	}

	public static byte[] toBytes(char[] c, int offset, int sz) {// 可处理中文
		// The output holds two bytes per char; for example 'a' (0x0061) becomes 0x00, 0x61.
		byte[] b = new byte[sz << 1];

		for (int i = 0; i < sz; ++i) {
			int index = (i << 1);
			char v = c[offset + i];
			b[index] = (byte) ((v >>> 8) & 0xFF);
			b[index + 1] = (byte) ((v >>> 0) & 0xFF);
		}

		return b;
	}

	public static byte[] toBytes(CharSequence cs, int offset, int sz) {// 可处理中文
		byte[] b = new byte[sz << 1];

		for (int i = 0; i < sz; ++i) {
			int index = (i << 1);
			char v = cs.charAt(offset + i);
			b[index] = (byte) ((v >>> 8) & 0xFF);
			b[index + 1] = (byte) ((v >>> 0) & 0xFF);
		}

		return b;
	}

	public static byte[] toAsciiBytes(char[] c) {
		int sz = c.length;

		byte[] b = new byte[sz];

		for (int i = 0; i < sz; ++i) {
			// Only the low byte survives, so chars above 0xFF lose their high byte.
			b[i] = (byte) (c[i] & 0XFF);
		}

		return b;
	}
}
