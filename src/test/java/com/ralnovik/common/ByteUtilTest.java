/*
 * Tests ByteUtil's text formatting, bit lookup, array comparison, merging and sign-bit conversion
 * on small fixed inputs.
 */
package com.ralnovik.common;

import org.junit.Assert;
import org.junit.Test;

public class ByteUtilTest {

	@Test
	public void testToHexStringByte() {
		byte b = 47;
		// 47 is 0x2f, so the expected text is lower-case "2f".
		Assert.assertTrue(ByteUtil.toHexString(b).equals("2f"));
	}

	@Test
	public void testToBinaryString() {
		byte b = 47;
		Assert.assertTrue(ByteUtil.toBinaryString(b).equals("00101111"));
	}

	@Test
	public void testToHexStringByteArrayInt() {
		byte[] b = {47, 47};
		Assert.assertTrue(ByteUtil.toHexString(b,2).equals("2f 2f"));
	}

	@Test
	public void testToHexStringByteArrayIntInt() {
		byte[] b = {42, 43, 44, 45};
		Assert.assertTrue(ByteUtil.toHexString(b,1,2).equals("2b 2c"));
	}

	@Test
	public void testToIntString() {
		byte[] b = {42, 43, 44, 45};
		Assert.assertTrue(ByteUtil.toIntString(b,1, 2).equals("43 44"));
	}

	@Test
	public void testGetBit() {
		// 0xEF is 11101111 in binary, so bit 3 is 1 and bit 4 is 0.
		byte b = (byte)0xEF;
		Assert.assertTrue(ByteUtil.getBit(b, 3) == 1 && ByteUtil.getBit(b, 4)==0);
	}

	@Test
	public void testEqualsByteArrayByteArray() {
		byte[] b ={1,2,3};
		byte[] b2 ={1,2,3};
		Assert.assertTrue(ByteUtil.equals(b, b2));
	}

	@Test
	public void testMerge() {
		byte[] b1 = {1 , 2};
		byte[] b2 = {3 };
		byte[] b3 = {1,2,3};
		Assert.assertTrue(ByteUtil.equals(ByteUtil.merge(b1, b2),b3));
	}

	@Test
	public void testToNegative() {
		byte b = 1;
		// Setting the sign bit of 1 gives 0x81, which is -127 as a signed byte.
		Assert.assertTrue(ByteUtil.toNegative(b) == -127);
	}

	@Test
	public void testToNonNegative() {
		byte b = -1;
		// Clearing the sign bit of -1 (0xFF) leaves 0x7F, which is 127.
		Assert.assertTrue(ByteUtil.toNonNegative(b) == 127);
	}

}
