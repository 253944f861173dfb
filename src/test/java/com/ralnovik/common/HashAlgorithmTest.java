/*
 * Each test expects 33 for the values 1 and 2: 31*0 + 1 = 1, then 31*1 + 2 = 33, since Byte,
 * Integer and char values hash to themselves.
 */
package com.ralnovik.common;

import java.util.Vector;

import org.junit.Assert;
import org.junit.Test;

public class HashAlgorithmTest{
    @Test
    public void testStringHashCodeCollectionOfComparable() {
        Vector<Comparable> vec = new Vector<Comparable>();
        vec.add((byte)1);
        vec.add((byte)2);
        // The int result widens to long, so assertEquals(long, long) compares it with 33L.
        Assert.assertEquals(HashAlgorithm.stringHashCode(vec),33L);
    }
    
    @Test
    public void testStringHashCodeComparableArray() {
        Comparable[] cs = {1,2};
        Assert.assertEquals(HashAlgorithm.stringHashCode(cs),33L);
    }
        @Test
    public void testHashCodeCharArray() {
        char[] cs = {1,2};
        Assert.assertEquals(HashAlgorithm.hashCode(cs),33L);
    }
}
