/*
 * Checks ObjectConverter by writing each supported value into a DataBuffer, rewinding with
 * setByteIndex(0), reading it back and comparing, then calling reset before the next case. Each
 * conversion test expects a RuntimeException from its second call, after the first call's
 * assertion has passed.
 */
package com.ralnovik.common;

import com.ralnovik.jdbc.bfile.CloudClientBfile;
import com.ralnovik.jdbc.lob.CloudBlob;
import com.ralnovik.jdbc.lob.CloudClob;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.junit.Assert;
import org.junit.Test;

public class ObjectConverterTest {
	
	@Test
	public void testReadWrite()
	{
		DataBuffer db = new DataBuffer();
		
		Object obj = null;
		ObjectConverter.write(obj, db);
		db.setByteIndex(0);
		Assert.assertTrue(ObjectConverter.read(db) == null);
		db.reset();
		
		// A non-ASCII character checks that the full 16-bit char value survives the round trip.
		Character c = '测';
		ObjectConverter.write(c, db);
		db.setByteIndex(0);
		Assert.assertTrue(c.equals((Character)ObjectConverter.read(db)));
		db.reset();
		
		String s = "test";
		ObjectConverter.write(s, db);
		db.setByteIndex(0);
		Assert.assertTrue(s.equals((String)ObjectConverter.read(db)));
		db.reset();
		
		Byte b = 1;
		ObjectConverter.write(b, db);
		db.setByteIndex(0);
		Assert.assertTrue(b.equals((Byte)ObjectConverter.read(db)));
		db.reset();
		
		Short st = 1;
		ObjectConverter.write(st, db);
		db.setByteIndex(0);
		// Short and Integer share one type tag and are stored as an int, so a Short comes back as
		// an Integer.
		Assert.assertTrue(new Integer(st.shortValue()).equals((Integer)ObjectConverter.read(db)));
		db.reset();
		
		Integer i = 1;
		ObjectConverter.write(i, db);
		db.setByteIndex(0);
		Assert.assertTrue(i.equals((Integer)ObjectConverter.read(db)));
		db.reset();
		
		Long l = 1L;
		ObjectConverter.write(l, db);
		db.setByteIndex(0);
		Assert.assertTrue(l.equals((Long)ObjectConverter.read(db)));
		db.reset();
		
		Float f = 1f;
		ObjectConverter.write(f, db);
		db.setByteIndex(0);
		Assert.assertTrue(f.equals((Float)ObjectConverter.read(db)));
		db.reset();
		
		Double d = 1d;
		ObjectConverter.write(d, db);
		db.setByteIndex(0);
		Assert.assertTrue(d.equals((Double)ObjectConverter.read(db)));
		db.reset();
		
		Date date = Date.valueOf("2011-12-20");
		ObjectConverter.write(date, db);
		db.setByteIndex(0);
		Assert.assertTrue(date.equals((Date)ObjectConverter.read(db)));
		db.reset();
		
		Time time = Time.valueOf("18:04:50");
		ObjectConverter.write(time, db);
		db.setByteIndex(0);
		Assert.assertTrue(time.equals((Time)ObjectConverter.read(db)));
		db.reset();
		
		Timestamp ts = Timestamp.valueOf("2011-12-20 18:04:50");
		ObjectConverter.write(ts, db);
		db.setByteIndex(0);
		Assert.assertTrue(ts.equals((Timestamp)ObjectConverter.read(db)));
		db.reset();
		
		Boolean bool = true;
		ObjectConverter.write(bool, db);
		db.setByteIndex(0);
		Assert.assertTrue(bool.equals((Boolean)ObjectConverter.read(db)));
		db.reset();
		
		BigDecimal bd = new BigDecimal(1);
		ObjectConverter.write(bd, db);
		db.setByteIndex(0);
		Assert.assertTrue(bd.equals((BigDecimal)ObjectConverter.read(db)));
		db.reset();
		
		BigInteger bi = new BigInteger("1");
		ObjectConverter.write(bi, db);
		db.setByteIndex(0);
		Assert.assertTrue(bi.equals((BigInteger)ObjectConverter.read(db)));
		db.reset();
		
		byte[] bs = {1,2,3};
		ObjectConverter.write(bs, db);
		db.setByteIndex(0);
		// Only the length is compared, because equals on arrays compares identity.
		Assert.assertTrue(bs.length == (((byte[])ObjectConverter.read(db)).length));
		db.reset();
		
		CloudBlob cb = new CloudBlob(null, 0, true);
		ObjectConverter.write(cb, db);
		db.setByteIndex(0);
		// Only the id is stored for blobs and clobs, so the id is all that can be compared.
		Assert.assertTrue(cb.getId() == ((CloudBlob)ObjectConverter.read(db)).getId());
		db.reset();
		
		CloudClob cc = new CloudClob(null, 0, true);
		ObjectConverter.write(cc, db);
		db.setByteIndex(0);
		Assert.assertTrue(cc.getId() == ((CloudClob)ObjectConverter.read(db)).getId());
		db.reset();
		
		// Three values written back to back and read in order show that each record carries its
		// own null flag, tag and lengths, so no separators are needed; the bfile's strings go
		// through writeUTF.
		int[] ints = {1,2,3};
		ObjectConverter.write(ints, db);
		ObjectConverter.write(new CloudClientBfile(7, "a.txt", ts, 3, "S0", "host:AAAA:1978"), db);
		ObjectConverter.write(s, db);
		db.setByteIndex(0);
		Assert.assertArrayEquals(ints, (int[])ObjectConverter.read(db));
		Assert.assertEquals("host:AAAA:1978", ((CloudClientBfile)ObjectConverter.read(db)).getTabletServer());
		Assert.assertEquals(s, ObjectConverter.read(db));
		db.reset();
		
		Byte[] bs2 = {1,2,3};
		// Each element is written recursively as a Byte with its own null flag and tag, and is
		// read back as a Byte.
		ComparableArray ca = new ComparableArray(bs2);
		ObjectConverter.write(ca, db);
		db.setByteIndex(0);
		Assert.assertTrue(ca.compareTo((ComparableArray)ObjectConverter.read(db)) == 0);
		db.reset();
	}
	
	@Test(expected=RuntimeException.class)
	public void testToBigDecimal()
	{
		// This must pass so that only the Date conversion below, which is not a Number, raises the
		// expected exception.
		Assert.assertTrue(ObjectConverter.toBigDecimal(new BigDecimal(1)).byteValue() == 1);
		ObjectConverter.toBigDecimal(Date.valueOf("2011-12-21"));
	}
	
	@Test
	public void testWriteBigDecimal()
	{
		// setScale(4) keeps unscaled value 100010 (bytes 01 86 AA) and scale 4. The dump shows the
		// null flag, the tag, marker 1, length 3, those bytes and scale 4; nothing is asserted.
		BigDecimal bd = new BigDecimal("10.0010");
		bd = bd.setScale(4);
		DataBuffer buffer = new DataBuffer();
		ObjectConverter.write(bd, buffer);
        byte[] bytes = buffer.getBackingBytes();
        for (int i=0; i<bytes.length ; i++) {
        	System.out.printf("%02X ", bytes[i]);
        	if (i%10 == 9) {
        		System.out.println();
        	}
        }
	}
	
	@Test(expected=RuntimeException.class)
	public void testToTime()
	{
		Assert.assertTrue(ObjectConverter.toTime(Time.valueOf("10:03:00")).toString().equals("10:03:00"));
		// Integer is not a Time, Timestamp or Date, so each converter throws here.
		ObjectConverter.toTime(new Integer(1));
	}
	
	@Test(expected=RuntimeException.class)
	public void testToTimestamp()
	{
		// startsWith is used because Timestamp.toString appends a fraction such as ".0".
		Assert.assertTrue(ObjectConverter.toTimestamp(Timestamp.valueOf("2011-12-21 10:03:00")).toString().startsWith("2011-12-21 10:03:00"));
		ObjectConverter.toTimestamp(new Integer(1));
	}
	
	@Test(expected=RuntimeException.class)
	public void testToDate()
	{
		Assert.assertTrue(ObjectConverter.toDate(Date.valueOf("2011-12-21")).toString().equals("2011-12-21"));
		ObjectConverter.toDate(new Integer(1));
	}
}
