/*
 * Digests the text's bytes, taken in the platform default charset, with the named MessageDigest
 * algorithm and returns BASE64Encoder.encode of the digest; an unknown algorithm makes getInstance
 * throw.
 */
package com.ralnovik.common;

import java.security.MessageDigest;

public class Encrypter {        
        
    public static String encrypt(String text,String algorithm) throws Exception{
        MessageDigest digester =  MessageDigest.getInstance(algorithm);
        BASE64Encoder encoder = new BASE64Encoder();
        byte[] bs = text.getBytes();           
        bs = digester.digest(bs);          
        return encoder.encode(bs);            
    }
}
