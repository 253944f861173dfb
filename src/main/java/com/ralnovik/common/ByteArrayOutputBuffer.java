/*
 * Exposes the inherited buffer and byte count of ByteArrayOutputStream, so callers can read or
 * fill the array in place and then set the logical length.
 */
package com.ralnovik.common;

import java.io.ByteArrayOutputStream;

/**
 * 可直接访问内部数组的 ByteArrayOutputStream
 */
public class ByteArrayOutputBuffer extends ByteArrayOutputStream {

    public ByteArrayOutputBuffer(int size) {
        super(size);
    }

    public byte[] getBackingBytes() {
        return buf;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
