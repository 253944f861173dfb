/*
 * Tests that ByteToChar decodes byte pairs high byte first into chars and maps single bytes to
 * chars.
 */
package com.ralnovik.common;

import org.junit.Assert;
import org.junit.Test;

public class ByteToCharTest {

	@Test
	public void testToCharsByteArray() {
		byte[] bytes =new byte[]{0,97,0,98};
		char [] testChars = ByteToChar.toChars(bytes);
		Assert.assertTrue(testChars.length == bytes.length/2 && testChars[0]=='a' && testChars[1]=='b');
	}

	@Test
	public void testToCharsByteArrayIntInt() {
		byte[] bytes =new byte[]{0,97,0,98};
		// Offset 2 with length 2 covers only the second pair, giving the single char 'b'.
		char [] testChars = ByteToChar.toChars(bytes, 2, 2);
		Assert.assertTrue(testChars.length == 1 && testChars[0]=='b');
	}

	@Test
	public void testToChar() {
		byte a = 97;
		byte b = 0;
		char testChar = ByteToChar.toChar(b,a);
		Assert.assertTrue(testChar == 'a');
	}

	@Test
	public void testFillChars() {
		byte[] readBytes =new byte[]{0,97,0,98};
		// The target has one spare slot; the four bytes fill only the first two chars.
		char[] chars = new char[readBytes.length/2+1]; 
		ByteToChar.fillChars(readBytes, readBytes.length, chars, 0);
		Assert.assertTrue(chars[0]=='a' && chars[1]=='b');
	}

	@Test
	public void testToAsciiChars() {
		byte[] bytes =new byte[]{0,97,0,98};
		char [] testChars = ByteToChar.toAsciiChars(bytes);
		// Each byte becomes its own char, so the zero bytes land at even indexes and 'a' and 'b'
		// sit at indexes 1 and 3.
		Assert.assertTrue(testChars[1]=='a' && testChars[3]=='b');
	}

}
