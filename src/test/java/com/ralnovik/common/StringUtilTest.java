/*
 * Tests StringUtil's stream helpers by writing to an in-memory DataOutputStream, then reading its
 * bytes back through a DataInputStream, for one non-ASCII string and a two-element array. writeUTF
 * stores those characters as multi-byte sequences, so the tests exercise the length-prefixed
 * encoding. The tests also check isEndWithSemicolon.
 */
package com.ralnovik.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

public class StringUtilTest
{

    @Test
    public void testReadWrite() throws IOException
    {
        String ds = "测试";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        StringUtil.write(dos, ds);
        dos.flush();
        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
        DataInputStream dis = new DataInputStream(bis);
        Assert.assertTrue(ds.equals(StringUtil.read(dis)));
    }
    
    @Test
    public void testReadWriteArray() throws IOException
    {
        String[] ds = new String[]{"test", "测试"};
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        StringUtil.writeArray(dos, ds);
        dos.flush();
        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
        DataInputStream dis = new DataInputStream(bis);
        String[] rs = StringUtil.readArray(dis);
        
        Assert.assertTrue(ds.length == rs.length && ds[0].equals(rs[0]) && ds[1].equals(rs[1]));
    }
    
    @Test
    public void testIsEndWithSemicolon()
    {
        Assert.assertTrue(StringUtil.isEndWithSemicolon(";"));
        // An empty string has no characters to scan, so the loop never runs and the method returns
        // false.
        Assert.assertTrue(!StringUtil.isEndWithSemicolon(""));
        Assert.assertTrue(!StringUtil.isEndWithSemicolon(null));
    }
}
