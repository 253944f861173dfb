/*
 * Round-trips arrays through StringArrayUtil.toBytesNullable and readNullable over an in-memory
 * stream. It checks that an array with ASCII and non-ASCII text comes back equal and that a null
 * array comes back null.
 */
package com.ralnovik.common;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Assert;
import org.junit.Test;

public class StringArrayUtilTest
{
    private String[] readWriteNullable(String[] ds)
    {
        byte[] bs = StringArrayUtil.toBytesNullable(ds);
        ByteArrayInputStream bis = new ByteArrayInputStream(bs);
        DataInputStream dis = new DataInputStream(bis);
        return StringArrayUtil.readNullable(dis);
    }
    
    @Test
    public void testReadWriteNullable()
    {
        String[] ds = new String[] {"test", "测试"};
        String[] rs = readWriteNullable(ds);
        Assert.assertTrue(ds.length == rs.length && ds[0].equals(rs[0]) && ds[1].equals(rs[1]));
        
        rs = readWriteNullable(null);
        Assert.assertTrue(rs == null);
    }
}
