/*
 * Digests a fixed sentence with "SHA" and prints the result; with no assertion it fails only if
 * encrypt throws.
 */
package com.ralnovik.common;

import org.junit.Test;

public class EncrypterTest{
    @Test
    public void testEncrypt() throws Exception{             
        String dt = "this is test data";
        System.out.println("TC: Encrypter.encrypt(SHA)\n    " + Encrypter.encrypt(dt, "SHA"));        
    }
}
