/*
 * Serializes and parses primitives, arrays and strings in big-endian order over one byte array,
 * with a single index that both reads and writes advance. Writes grow the array through ensure.
 * Reads do no bounds checks of their own, so reading past the end throws
 * ArrayIndexOutOfBoundsException. wrap lets a received frame be parsed in place. getBackingBytes
 * with getByteIndex lets a caller send the written prefix directly, as the connection code does
 * when it writes a header at offset 0 and restores the index.
 */
package com.ralnovik.common;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * 可增长的大端字节缓冲区, 读写共用一个字节下标
 */
public class DataBuffer implements DataInput, DataOutput {

    /**
     * Only bytes before byteIndex are meaningful after writing. The array may be replaced by a
     * larger one on growth, so a reference from getBackingBytes goes stale after later writes.
     */
    private byte[] bytes;
    private int byteIndex;

    public DataBuffer() {
        this(256);
    }

    public DataBuffer(int capacity) {
        bytes = new byte[capacity];
        byteIndex = 0;
    }

    public static DataBuffer wrap(byte[] bytes) {
        return wrap(bytes, 0);
    }

    /**
     * Uses the given array itself, and the zero-capacity array from the constructor is discarded
     * at once.
     */
    public static DataBuffer wrap(byte[] bytes, int byteIndex) {
        DataBuffer dataBuffer = new DataBuffer(0);
        dataBuffer.bytes = bytes;
        dataBuffer.byteIndex = byteIndex;
        return dataBuffer;
    }

    public int getByteIndex() {
        return byteIndex;
    }

    public void setByteIndex(int byteIndex) {
        this.byteIndex = byteIndex;
    }

    public byte[] getBackingBytes() {
        return bytes;
    }

    /**
     * Copies only the bytes before the index, so after writing 10 bytes into a 256-byte buffer it
     * returns 10 bytes.
     */
    public byte[] toByteArray() {
        byte[] localBytes = new byte[byteIndex];
        System.arraycopy(bytes, 0, localBytes, 0, byteIndex);
        return localBytes;
    }

    /**
     * Only rewinds the index; old contents stay in the array until later writes overwrite them.
     */
    public void reset() {
        byteIndex = 0;
    }

    /**
     * Grows to byteIndex + size, or to double the length when that is larger. With 256 bytes and
     * the index at 250, a 10-byte write gives max(260, 512) = 512. On a zero-length array doubling
     * gives 0, so the exact need is used.
     */
    private void ensure(int size) {
        int newSize = byteIndex + size;
        if (newSize > bytes.length) { // Resize buffer to double size or to requested new size
            int maxSize = Math.max(newSize, bytes.length << 1);
            byte[] newBytes = new byte[maxSize];
            // Only the bytes before the index are carried over to the new array.
            System.arraycopy(bytes, 0, newBytes, 0, byteIndex);
            bytes = newBytes;
        }
    }

    // ---------------- read ----------------

    public boolean readBoolean() {
        return bytes[byteIndex++] != 0;
    }

    public byte readByte() {
        return bytes[byteIndex++];
    }

    public int readUnsignedByte() {
        throw new UnsupportedOperationException();
    }

    public short readShort() {
        // The increments run left to right, so the first byte is the high one. It is sign-extended
        // while the second is masked, giving a signed 16-bit result.
        return (short) ((bytes[byteIndex++] << 8) | (bytes[byteIndex++] & 0xFF));
    }

    public int readUnsignedShort() {
        throw new UnsupportedOperationException();
    }

    public char readChar() {
        return (char) readShort();
    }

    public int readInt() {
        // Two shorts form the int. Masking the low short stops its sign extension from overwriting
        // the high half, e.g. bytes 00 01 FF FF give 0x0001FFFF.
        return (readShort() << 16) | (readShort() & 0xFFFF);
    }

    public long readLong() {
        // Same scheme at 32 bits: the low int is masked to unsigned before the OR.
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    public void readFully(byte[] b) {
        readFully(b, 0, b.length);
    }

    public void readFully(byte[] b, int off, int len) {
        System.arraycopy(bytes, byteIndex, b, off, len);
        byteIndex += len;
    }

    public int skipBytes(int n) {
        // Moves the index without checking the array length and always reports all n bytes as
        // skipped.
        byteIndex += n;
        return n;
    }

    public String readLine() {
        throw new UnsupportedOperationException();
    }

    public String readUTF() throws IOException {
        // Reads the 2-byte unsigned length, then gives DataInputStream a view that starts back at
        // that prefix, so it decodes the modified UTF-8 itself. For "ab", the bytes 00 02 61 62
        // leave the index 4 bytes further on.
        int length = readShort() & 0xFFFF;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, byteIndex - 2, length + 2));
        byteIndex += length;
        return in.readUTF();
    }

    public byte[] read(int length) {
        byte[] b = new byte[length];
        readFully(b);
        return b;
    }

    public char[] readVChars() {
        // Reads the layout written by writeVChars: an int count followed by that many 2-byte
        // chars.
        char[] values = new char[readInt()];
        loadChars(values);
        return values;
    }

    public void loadBytes(byte[] v) {
        readFully(v);
    }

    public void loadChars(char[] v) {
        for (int i = 0; i < v.length; i++)
            v[i] = readChar();
    }

    public void loadShorts(short[] v) {
        for (int i = 0; i < v.length; i++)
            v[i] = readShort();
    }

    public void loadInts(int[] v) {
        for (int i = 0; i < v.length; i++)
            v[i] = readInt();
    }

    public void loadBooleans(boolean[] v) {
        for (int i = 0; i < v.length; i++)
            v[i] = readBoolean();
    }

    public void loadLongs(long[] v) {
        for (int i = 0; i < v.length; i++)
            v[i] = readLong();
    }

    public void loadFloats(float[] v) {
        for (int i = 0; i < v.length; i++)
            v[i] = readFloat();
    }

    public void loadDoubles(double[] v) {
        for (int i = 0; i < v.length; i++)
            v[i] = readDouble();
    }

    // ---------------- write ----------------

    public void write(int b) {
        ensure(1);
        bytes[byteIndex++] = (byte) b;
    }

    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int length) {
        write(b, 0, length);
    }

    public void write(byte[] b, int off, int len) {
        ensure(len);
        System.arraycopy(b, off, bytes, byteIndex, len);
        byteIndex += len;
    }

    public void write(char[] chars) {
        writeChars(chars, 0, chars.length);
    }

    public void writeBoolean(boolean v) {
        write(v ? 1 : 0);
    }

    public void writeByte(byte v) {
        write(v);
    }

    public void writeByte(int v) {
        write(v);
    }

    public void writeBytes(byte[] values, int size) {
        write(values, 0, size);
    }

    public void writeBytes(byte[] values, int start, int size) {
        write(values, start, size);
    }

    public void writeShort(short v) {
        writeShort((int) v);
    }

    public void writeShort(int v) {
        ensure(2);
        bytes[byteIndex++] = (byte) (v >> 8);
        bytes[byteIndex++] = (byte) v;
    }

    public void writeChar(char v) {
        writeShort(v);
    }

    public void writeChar(int v) {
        writeShort(v);
    }

    public void writeInt(int v) {
        writeShort(v >> 16);
        writeShort(v);
    }

    public void writeLong(long v) {
        writeInt((int) (v >> 32));
        writeInt((int) v);
    }

    public void writeFloat(float v) {
        writeInt(Float.floatToIntBits(v));
    }

    public void writeDouble(double v) {
        writeLong(Double.doubleToLongBits(v));
    }

    /**
     * Writes only the low 8 bits of each char, so characters above 0xFF lose their high byte.
     */
    public void writeBytes(String s) {
        for (int i = 0; i < s.length(); i++)
            write(s.charAt(i));
    }

    public void writeChars(String s) {
        writeChars(s, s.length());
    }

    public void writeChars(char[] values, int size) {
        writeChars(values, 0, size);
    }

    /**
     * Writes the first size chars of the sequence as 2-byte values. A size beyond its length
     * throws IndexOutOfBoundsException.
     */
    public void writeChars(CharSequence values, int size) {
        for (int i = 0; i < size; i++)
            writeShort(values.charAt(i));
    }

    public void writeChars(char[] values, int startIndex, int size) {
        for (int i = startIndex; i < startIndex + size; i++)
            writeShort(values[i]);
    }

    /** 长度(int)加字符 */
    public void writeVChars(char[] values) {
        writeVChars(values, 0, values.length);
    }

    public void writeVChars(String values) {
        writeVChars(values, 0, values.length());
    }

    public void writeVChars(char[] values, int startIndex, int size) {
        writeInt(size);
        writeChars(values, startIndex, size);
    }

    /**
     * Writes the count, then only the substring from startIndex to startIndex + size as chars.
     */
    public void writeVChars(String values, int startIndex, int size) {
        writeInt(size);
        writeChars(values.substring(startIndex, startIndex + size), size);
    }

    public void writeShorts(short[] values, int size) {
        for (int i = 0; i < size; i++)
            writeShort(values[i]);
    }

    public void writeInts(int[] values, int size) {
        writeInts(values, 0, size);
    }

    public void writeInts(int[] values, int startIndex, int size) {
        for (int i = startIndex; i < startIndex + size; i++)
            writeInt(values[i]);
    }

    public void writeBooleans(boolean[] values, int size) {
        for (int i = 0; i < size; i++)
            writeBoolean(values[i]);
    }

    public void writeLongs(long[] values, int size) {
        writeLongs(values, 0, size);
    }

    public void writeLongs(long[] values, int startIndex, int size) {
        for (int i = startIndex; i < startIndex + size; i++)
            writeLong(values[i]);
    }

    public void writeFloats(float[] values, int size) {
        for (int i = 0; i < size; i++)
            writeFloat(values[i]);
    }

    public void writeDoubles(double[] values, int size) {
        for (int i = 0; i < size; i++)
            writeDouble(values[i]);
    }

    /** 与 java.io.DataOutputStream.writeUTF 相同的格式 */
    public void writeUTF(String s) {
        // Two bytes are reserved for the length and filled in after encoding, because the encoded
        // size is only known at the end.
        int start = byteIndex;
        writeShort(0);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Char 0 falls through to the two-byte branch and becomes C0 80, so the output never
            // contains a zero byte. For example, U+00E9 becomes C3 A9 and U+20AC becomes E2 82 AC.
            if (c >= 0x0001 && c <= 0x007F) {
                write(c);
            } else if (c > 0x07FF) {
                write(0xE0 | ((c >> 12) & 0x0F));
                write(0x80 | ((c >> 6) & 0x3F));
                write(0x80 | (c & 0x3F));
            } else {
                write(0xC0 | ((c >> 6) & 0x1F));
                write(0x80 | (c & 0x3F));
            }
        }
        int length = byteIndex - start - 2;
        // Lengths over 65535 cannot fit the 2-byte prefix, so they throw IllegalArgumentException.
        if (length > 65535)
            throw new IllegalArgumentException("encoded string too long: " + length + " bytes");
        bytes[start] = (byte) (length >> 8);
        bytes[start + 1] = (byte) length;
    }

    /** 变长整数: 每字节7位, 高位为1表示后面还有 */
    public void writeVInt(int value) {
        // Masks to the unsigned 32-bit value so negatives are not sign-extended: -1 is encoded
        // from 0xFFFFFFFF as 5 bytes rather than 10.
        writeVarLong(value & 0xFFFFFFFFL);
    }

    public void writeVInts(int[] values, int startIndex, int size) throws IOException {
        for (int i = startIndex; i < startIndex + size; i++)
            writeVInt(values[i]);
    }

    public void writeVLong(long value) throws IOException {
        writeVarLong(value);
    }

    public void writeVLongs(long[] values, int startIndex, int size) throws IOException {
        for (int i = startIndex; i < startIndex + size; i++)
            writeVarLong(values[i]);
    }

    /**
     * Emits the low 7 bits with the continuation bit set while higher bits remain. The unsigned
     * shift ends the loop for negatives too. 300 (0x12C) becomes AC 02, and 0 becomes a single 00
     * byte.
     */
    private void writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        write((int) value);
    }
}
