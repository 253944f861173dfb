/*
 * Appends the 7 chars of "abcdefg" ten times to a 32-char buffer and prints the text and length,
 * with no assertion.
 */
package com.ralnovik.common;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DataCharBufferTest {

    public DataCharBufferTest() {
    }

    @BeforeClass
    public static void setUpClass() {
    }

    @AfterClass
    public static void tearDownClass() {
    }

    @Before
    public void setUp() {
    }

    @After
    public void tearDown() {
    }

    /**
     * Test of append method, of class DataCharBuffer.
     */
    @Test
    public void test() {
        DataCharBuffer buffer = new DataCharBuffer(32);
        char[] sourceChars = "abcdefg".toCharArray();
        for(int i = 0; i < 10; i++) {
            // The 5th append needs 35 > 32 and grows to max(35, 64) = 64; the 10th needs 70 > 64
            // and grows to 128, leaving 70 chars.
            buffer.append(sourceChars,0,sourceChars.length);
        }
        System.out.println(buffer.toString());
        char[] allChars = buffer.toCharArray();
        System.out.println(allChars.length);
    }
}
