/*
 * Round-trips one small and one larger value through ShortCompression in a shared buffer and
 * checks their predicted byte counts.
 */
package com.ralnovik.common;

import java.nio.ByteBuffer;

import org.junit.Assert;
import org.junit.Test;

public class ShortCompressionTest {
	
	@Test
	public void testReadWrite()
	{
		ByteBuffer bb = ByteBuffer.allocate(4);
		// 1 fits in one byte and 513 needs two, so the buffer holds three bytes.
		short r1 = 1, r2 = 513;
		ShortCompression.write(r1, bb);
		ShortCompression.write(r2, bb);
		bb.flip();
		Assert.assertTrue(r1 == ShortCompression.read(bb));
		Assert.assertTrue(r2 == ShortCompression.read(bb));
	}
	
	@Test
	public void testGetPersistLength()
	{
		short r1 = 1, r2 = 513;
		Assert.assertTrue(ShortCompression.getPersistLength(r1) == 1);
		Assert.assertTrue(ShortCompression.getPersistLength(r2) == 2);
	}
}
