/*
 * Static helpers for byte arrays: they format bytes as hex, binary or decimal text, read single
 * bits, compare and concatenate arrays, and set or clear a byte's sign bit. The methods keep no
 * state beyond the constant tables, so they can be called in any order.
 */
package com.ralnovik.common;

public class ByteUtil {

	public static final int LARGE_BYTES_THRESHOLD = 2048;

	public static final byte[] EMPTY_BYTES = new byte[0];

	/**
	 * Indexed by a nibble value 0-15, so bytesToHex emits upper-case digits, while
	 * toHexString(byte) relies on Integer.toHexString and yields lower case.
	 */
	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking with 0xFF turns a negative byte into 0-255 so that the unsigned shift picks
			// the high nibble; for example -1 gives 255, written as "FF".
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	public static String toHexString(byte b) {
		// A negative byte is sign-extended here, so -1 gives "ffffffff"; prefixing "0" and keeping
		// the last two characters yields "ff", and 5 yields "05".
		String s = Integer.toHexString(b);
		s = "0" + s;
		s = s.substring(s.length() - 2, s.length());
		return s;
	}

	public static String toBinaryString(byte b) {
		// Uses the same trick as toHexString: seven leading zeros pad short results, and keeping
		// the last eight characters also cuts the 32-bit sign-extended form of a negative byte.
		String s = Integer.toBinaryString(b);
		s = "0000000" + s;
		s = s.substring(s.length() - 8, s.length());
		return s;
	}

	public static String toHexString(byte[] bs, int len) {
		if (bs == null)
			return null;

		StringBuilder buf = new StringBuilder();
		// Reads indexes 0 to len-1 regardless of bs.length, so len must not exceed the array
		// length.
		for (int i = 0; i < len; i++) {
			byte b = bs[i];

			if (i > 0)
				buf.append(" ");

			buf.append(toHexString(b));
		}
		return buf.toString();
	}

	public static String toHexString(byte[] bs, int off, int len) {
		if (bs == null)
			return null;

		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < len; i++) {
			byte b = bs[off + i];

			if (i > 0)
				buf.append(" ");

			buf.append(toHexString(b));
		}
		return buf.toString();
	}

	public static String toIntString(byte[] bs, int off, int len) {
		if (bs == null)
			return null;

		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < len; i++) {
			byte b = bs[off + i];

			if (i > 0)
				buf.append(" ");

			buf.append(b);
		}
		return buf.toString();
	}

	/**
	 * @return the value (0 or 1) of the index-th bit of x
	 */
	public static byte getBit(byte x, int index) {
		assert (index >= 0 && index < 8);
		// For index 7 the mask becomes -128; masking r with 0xFF before the unsigned shift keeps
		// the result at 1 instead of a negative value.
		byte mask = (byte) (0x1 << index);
		byte r = (byte) (x & mask);
		r = (byte) ((r & 0xFF) >>> index);
		return r;
	}

	/**
	 * Compare byte arrays
	 * 
	 * @param b1
	 *            b2 arrays to compare
	 * @return true if byte arrays b1 equal to b2 otherwise return false
	 */
	public static boolean equals(byte[] b1, byte[] b2) {
		if (b1 == null && b2 == null)
			return true;

		if (b1 == null || b2 == null)
			return false;

		if (b1.length != b2.length)
			return false;

		for (int i = 0; i < b1.length; ++i) {
			if (b1[i] != b2[i]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Concatenate two byte arrays to form a byte array
	 * 
	 * @param pre
	 *            back arrays to concatenate
	 * @return merge result
	 */
	public static byte[] merge(byte[] pre, byte[] back) {
		// When one side is empty, the other array itself is returned rather than a copy, so the
		// result may share storage with an argument.
		if (pre.length == 0)
			return back;
		if (back.length == 0)
			return pre;

		int tlen = pre.length + back.length;
		byte[] tbytes = new byte[tlen];
		int dstPos = 0, len = pre.length;
		System.arraycopy(pre, 0, tbytes, dstPos, len);

		dstPos += len;
		len = back.length;
		System.arraycopy(back, 0, tbytes, dstPos, len);

		return tbytes;
	}

	public static byte[] merge(byte[] b1, int off1, int len1, byte[] b2, int off2, int len2) {
		int tlen = len1 + len2;
		byte[] tbytes = new byte[tlen];
		int dstPos = 0, len = len1;
		System.arraycopy(b1, off1, tbytes, dstPos, len);

		dstPos += len;
		len = len2;
		System.arraycopy(b2, off2, tbytes, dstPos, len);

		return tbytes;
	}

	public static byte[] merge(byte[] b1, byte[] b2, int off, int len) {
		int tlen = b1.length + len;
		byte[] tbytes = new byte[tlen];
		int dstPos = 0, tlength = b1.length;
		System.arraycopy(b1, 0, tbytes, dstPos, tlength);

		dstPos += tlength;
		tlength = len;
		System.arraycopy(b2, off, tbytes, dstPos, tlength);

		return tbytes;
	}

	/** 转换成负码表示 */
	public static final byte N_SIGN_MASK = (byte) 0x80;
	public static final byte P_SIGN_MASK = (byte) 0x7F;

	public static final byte toNegative(byte v) {
		// The assert only runs with assertions enabled; without it, a value that is already
		// negative comes back unchanged. Example: 1 becomes 0x81, which is -127.
		assert v >= 0;
		return (byte) (v | N_SIGN_MASK);
	}

	public static final byte toNonNegative(byte v) {
		// Clears only the sign bit, so -1 (0xFF) becomes 127, not 1.
		assert v < 0;
		return (byte) (v & P_SIGN_MASK);
	}

	public static char[] toChars(byte[] b) {
		return ByteToChar.toChars(b);
	}

}
