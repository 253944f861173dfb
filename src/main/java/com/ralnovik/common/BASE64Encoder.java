/*
 * Encodes bytes as standard Base64 text with padding and no line breaks.
 */
package com.ralnovik.common;

import java.util.Base64;

public class BASE64Encoder {

    public String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
