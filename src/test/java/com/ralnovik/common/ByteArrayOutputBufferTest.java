/*
 * Unit tests for ByteArrayOutputBuffer, covering single and ranged writes, copying to a
 * ByteArrayOutputStream, reset, count changes and access to the backing array.
 */
package com.ralnovik.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ByteArrayOutputBufferTest {
	private static final int BUFSZ = 32;
	ByteArrayOutputBuffer baob = new ByteArrayOutputBuffer(BUFSZ);
	@Before
	public void setUp() throws Exception {
		// Clears any bytes written earlier so that each test starts with size 0.
		baob.reset();
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testWriteInt() {
		baob.write(97);
		Assert.assertTrue(baob.size() == 1 && baob.toByteArray()[0]== 97);
	}

	@Test
	public void testWriteByteArray() {
		byte [] bs = new byte[]{97, 98, 99, 100};
		// Writes the two bytes starting at offset 1, which are 98 and 99.
		baob.write(bs,1,2);
		Assert.assertTrue(baob.size() == 2 && baob.toByteArray()[0]== 98 && baob.toByteArray()[1]== 99);
	}

	@Test
	public void testWriteTo() throws IOException {
		ByteArrayOutputStream sBaob = new ByteArrayOutputStream();
		byte [] bs = new byte[]{97, 98, 99, 100};
		baob.write(bs,1,2);
		baob.writeTo(sBaob);
		Assert.assertTrue(sBaob.size() == 2 && sBaob.toByteArray()[0]== 98 && sBaob.toByteArray()[1]== 99);
	}

	@Test
	public void testReset() {
		byte [] bs = new byte[]{97, 98, 99, 100};
		baob.write(bs,1,2);
		baob.reset();
		Assert.assertTrue(baob.size() == 0);
	}

	@Test
	public void testGetBackingBytes() {
		byte [] bs = new byte[]{97, 98, 99, 100};
		baob.write(bs,1,2);
		// Shows that lowering the count does not erase bytes: the backing array still holds 98 and
		// 99, and its length stays at the initial 32.
		baob.setCount(1);
		bs = baob.getBackingBytes();
		Assert.assertTrue(bs.length == BUFSZ && bs[0] == 98 && bs[1] == 99);
	}

	@Test
	public void testSetCount() {
		byte [] bs = new byte[]{97, 98, 99, 100};
		baob.write(bs,1,2);
		baob.setCount(1);

		Assert.assertTrue(baob.size() == 1);
	}

}
