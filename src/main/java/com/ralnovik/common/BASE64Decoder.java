/*
 * Decodes standard Base64 text to bytes through one shared instance returned by get.
 */
package com.ralnovik.common;

import java.util.Base64;

public class BASE64Decoder {

    private static final BASE64Decoder decoder = new BASE64Decoder();

    public static BASE64Decoder get() {
        return decoder;
    }

    public byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
