/*
 * Returns DataBuffer.wrap over the given bytes, readable as a DataInput.
 */
package com.ralnovik.common;

public class DataInputFactory {
    public static DataBuffer build(byte[] inputBytes) {
        return DataBuffer.wrap(inputBytes);
    }
}
