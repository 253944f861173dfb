/*
 * Unit tests for DataBuffer's write, read and load methods. Before every test, setup wraps {1,2,3}
 * with length 3, so append-style tests start with three bytes and expect toByteArray to grow by
 * the bytes written, e.g. 3 + 4 = 7 after one int. The expected byte positions put the high byte
 * of multi-byte values first. Round-trip tests call setByteIndex(0) before writing and again
 * before reading, because one index serves both.
 */
package com.ralnovik.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.Charset;

import org.junit.Before;
import org.junit.Test;

public class DataBufferTest{
    /**
     * JUnit builds a new instance per test and setup refills this, so no test sees another's
     * writes.
     */
    DataBuffer db = null;
    @Before
    public void setup(){
        byte[] bs = {1,2,3};
        db = DataBuffer.wrap(bs,bs.length);
    }
    @Test
    public void testWrapByteArrayInt() {
        byte[] bs = {1,2,3};
        // A length below the array size limits the content: only 2 of the 3 bytes come back.
        DataBuffer db = DataBuffer.wrap(bs,2); 
        assertTrue(db.toByteArray().length == 2);
    }
    @Test
    public void testReset() {
        // reset empties the content, so the copy has length 0.
        db.reset();
        assertTrue(db.toByteArray().length == 0);
    }
    @Test
    public void testWriteByteByte() {
        byte b = 1;
        db.writeByte(b);
        // The byte lands right after the three wrapped ones, at index 3.
        assertTrue(db.toByteArray().length == 4 && db.toByteArray()[3] == b);
    }
    @Test
    public void testWriteBytesByteArrayInt() {
        byte[] bs = {4,5,6};
        // The count starts at element 0: bs[0] and bs[1] are appended, 3 + 2 = 5 bytes.
        db.writeBytes(bs,2);
        assertTrue(db.toByteArray().length == 5 && db.toByteArray()[3] == bs[0]);
    }
    @Test
    public void testWriteBytesByteArrayIntInt() {
        byte[] bs = {4,5,6};
        // Offset 1 and count 2 append bs[1] and bs[2], so index 3 holds bs[1].
        db.writeBytes(bs,1,2);
        assertTrue(db.toByteArray().length == 5 && db.toByteArray()[3] == bs[1]);
    }
    @Test
    public void testWriteCharChar() {
        char c = 'a';
        // A char takes indices 3 and 4; its low byte is at 4, so the high byte comes first.
        db.writeChar(c);
        assertTrue(db.toByteArray().length == 5 && db.toByteArray()[4] == (byte)c);
    }
    @Test
    public void testWriteCharsCharArrayInt() {
        char[] cs = {'a','b','c'};
        // Two chars of two bytes: 3 + 4 = 7, with the low byte of cs[0] at index 4.
        db.writeChars(cs,2);
        assertTrue(db.toByteArray().length == 7 && db.toByteArray()[4] == (byte)cs[0]);
    }
    @Test
    public void testWriteShortShort() {
        short st = 1;
        // A short also takes two bytes; its low byte, 1, sits at index 4.
        db.writeShort(st);
        assertTrue(db.toByteArray().length == 5 && db.toByteArray()[4] == (byte)st);
    }
    @Test
    public void testWriteShorts() {
        short[] ss = {1,2,3};
        db.writeShorts(ss,2);
        assertTrue(db.toByteArray().length == 7 && db.toByteArray()[4] == (byte)ss[0]);
    }
    @Test
    public void testWriteInt() {
        int st = 1;
        // The int takes indices 3 to 6, and the value 1 shows in the last of them.
        db.writeInt(st);
        assertTrue(db.toByteArray().length == 7 && db.toByteArray()[6] == (byte)st);
    }
    @Test
    public void testWriteIntsIntArrayInt() {
        int[] ss = {1,2,3};
        // Two ints from the start: 3 + 8 = 11, with the low byte of ss[0] at index 6.
        db.writeInts(ss,2);
        assertTrue(db.toByteArray().length == 11 && db.toByteArray()[6] == (byte)ss[0]);
    }

    @Test
    public void testWriteIntsIntArrayIntInt() {
        int[] ss = {1,2,3};
        // Offset 1 makes ss[1] the first int, so index 6 holds 2.
        db.writeInts(ss,1,2);
        assertTrue(db.toByteArray().length == 11 && db.toByteArray()[6] == (byte)ss[1]);
    }
        @Test
    public void testWriteBooleans() {
        boolean[] ss = {false,true,false};
        // Each boolean takes one byte: false then true gives 3 + 2 = 5, with true stored as 1 at
        // index 4.
        db.writeBooleans(ss,2);
        assertTrue(db.toByteArray().length == 5 && db.toByteArray()[4] == (byte)1);
    }
    @Test
    public void testWriteLong() {
        long ss = 1;
        // Eight bytes at indices 3 to 10, low byte last.
        db.writeLong(ss);
        assertTrue(db.toByteArray().length == 11 && db.toByteArray()[10] == (byte)ss);
    }
    @Test
    public void testWriteLongsLongArrayInt() {
        long[] ss = {1,2,3};
        // 3 + 16 = 19; index 10 ends the first long, ss[0].
        db.writeLongs(ss,2);
        assertTrue(db.toByteArray().length == 19 && db.toByteArray()[10] == (byte)ss[0]);
    }
    @Test
    public void testWriteLongsLongArrayIntInt() {
        long[] ss = {1,2,3};
        db.writeLongs(ss,1,2);
        assertTrue(db.toByteArray().length == 19 && db.toByteArray()[10] == (byte)ss[1]);
    }
    @Test
    public void testWriteFloat() {
        float ss = 2.2f;
        // 2.2f has the IEEE 754 bits 0x400CCCCD, so its last byte, at index 6, is 0xCD.
        db.writeFloat(ss);
        assertTrue(db.toByteArray().length == 7 && db.toByteArray()[6] == (byte)0xCD);
    }
    @Test
    public void testWriteFloats() {
        float[] ss = {2.1f,2.2f,2.3f};
        // 2.1f takes indices 3 to 6, so index 10 ends 2.2f, again 0xCD.
        db.writeFloats(ss,2);
        assertTrue(db.toByteArray().length == 11 && db.toByteArray()[10] == (byte)0xCD);
    }
    @Test
    public void testWriteDouble() {
        double ss = 2.2;
        // 2.2 as a double is 0x400199999999999A; its last byte, 0x9A, lands at index 10.
        db.writeDouble(ss);
        assertTrue(db.toByteArray().length == 11 && db.toByteArray()[10] == (byte)0x9A);
    }
    @Test
    public void testWriteDoubles() {
        double[] ss = {2.1,2.2,2.3};
        // Index 18 ends the second double, 2.2.
        db.writeDoubles(ss,2);
        assertTrue(db.toByteArray().length == 19 && db.toByteArray()[18] == (byte)0x9A);
    }
    @Test
    public void testWriteByteArray() {
        byte[] ss = {1,2,3};
        // write(byte[]) appends the whole array: 3 + 3 bytes.
        db.write(ss);
        assertTrue(db.toByteArray().length == 3+ss.length && db.toByteArray()[3] == ss[0]);
    }
    @Test
    public void testWriteByteArrayInt() {
        byte[] ss = {1,2,3};
        db.write(ss,2);
        assertTrue(db.toByteArray().length == 5 && db.toByteArray()[3] == ss[0]);
    }
    @Test
    public void testWriteByteArrayIntInt() {
        byte[] ss = {1,2,3};
        db.write(ss,1,2);
        assertTrue(db.toByteArray().length == 5 && db.toByteArray()[3] == ss[1]);
    }
    @Test
    public void testWriteCharArray() {
        char[] ss = {'a','b','c'};
        // Two bytes per char: 3 + 6 = 9, with the low byte of 'a' at index 4.
        db.write(ss);
        assertTrue(db.toByteArray().length == 3+ss.length*2 && db.toByteArray()[4] == (byte)ss[0]);
    }
    @Test
    public void testReadByte() {
        byte dt = 1;
        byte dt2 = 0;
        // Rewinding makes the write overwrite the first wrapped byte; the second rewind reads it
        // back.
        db.setByteIndex(0);
        db.writeByte(dt);
        db.setByteIndex(0);
        dt2 = db.readByte();
        assertTrue(dt == dt2);        
    }
    @Test
    public void testLoadBytes() {
        byte[] dt = {1,2,3};
        byte[] dt2 = new byte[dt.length];
        db.setByteIndex(0);
        db.writeBytes(dt,dt.length);
        db.setByteIndex(0);
        // loadBytes fills the whole destination, here all three bytes.
        db.loadBytes(dt2);
        assertTrue(dt.length == dt2.length && dt[0] == dt2[0]);        
    }
    @Test
    public void testReadChar() {
        char dt = 1;
        char dt2 = 0;
        db.setByteIndex(0);
        db.writeChar(dt);
        db.setByteIndex(0);
        dt2 = db.readChar();
        assertTrue(dt == dt2);        
    }
    @Test
    public void testLoadChars() {
        char[] dt = {'a','b','c'};
        char[] dt2 = new char[dt.length];
        db.setByteIndex(0);
        db.writeChars(dt,dt.length);
        db.setByteIndex(0);
        db.loadChars(dt2);
        assertTrue(dt.length == dt2.length && dt[0] == dt2[0]);        
    }
    @Test
    public void testReadShort() {
        short dt = 1;
        short dt2 = 0;
        db.setByteIndex(0);
        db.writeShort(dt);
        db.setByteIndex(0);
        dt2 = db.readShort();
        assertTrue(dt == dt2);        
    }
    @Test
    public void testLoadShorts() {
        short[] dt = {1,2,3};
        short[] dt2 = new short[dt.length];
        db.setByteIndex(0);
        db.writeShorts(dt,dt.length);
        db.setByteIndex(0);
        db.loadShorts(dt2);
        assertTrue(dt.length == dt2.length && dt[0] == dt2[0]);        
    }
    
    @Test
    public void testReadInt() {
        int dt = 1;
        int dt2 = 0;
        db.setByteIndex(0);
        db.writeInt(dt);
        db.setByteIndex(0);
        dt2 = db.readInt();
        assertTrue(dt == dt2);        
    }
    @Test
    public void testLoadInts() {
        int[] dt = {1,2,3};
        int[] dt2 = new int[dt.length];
        db.setByteIndex(0);
        db.writeInts(dt,dt.length);
        db.setByteIndex(0);
        db.loadInts(dt2);
        assertTrue(dt.length == dt2.length && dt[0] == dt2[0]);        
    }
     @Test
    public void testLoadBooleans() {
        boolean[] dt = {true,false,true};
        boolean[] dt2 = new boolean[dt.length];
        db.setByteIndex(0);
        db.writeBooleans(dt,dt.length);
        db.setByteIndex(0);
        db.loadBooleans(dt2);
        assertTrue(dt.length == dt2.length && dt[0] == dt2[0]);        
    }
    @Test
    public void testReadLong() {
        long dt = 1;
        long dt2 = 0;
        db.setByteIndex(0);
        db.writeLong(dt);
        db.setByteIndex(0);
        dt2 = db.readLong();
        assertTrue(dt == dt2);        
    }
     @Test
    public void testLoadLongs() {
        long[] dt = {1,2,3};
        long[] dt2 = new long[dt.length];
        db.setByteIndex(0);
        db.writeLongs(dt,dt.length);
        db.setByteIndex(0);
        db.loadLongs(dt2);
        assertTrue(dt.length == dt2.length && dt[0] == dt2[0]);        
    }
    @Test
    public void testReadFloat() {
        float dt = 2.2f;
        float dt2 = 0;
        db.setByteIndex(0);
        db.writeFloat(dt);
        db.setByteIndex(0);
        dt2 = db.readFloat();
        // Exact == comparison: the round trip must keep every bit of the float.
        assertTrue(dt == dt2);        
    }
     @Test
    public void testLoadFloats() {
        float[] dt = {2.1f,2.2f,2.3f};
        float[] dt2 = new float[dt.length];
        db.setByteIndex(0);
        db.writeFloats(dt,dt.length);
        db.setByteIndex(0);
        db.loadFloats(dt2);
        assertTrue(dt.length == dt2.length && dt[0] == dt2[0]);        
    }
    @Test
    public void testReadDouble() {
        double dt = 2.2;
        double dt2 = 0;
        db.setByteIndex(0);
        db.writeDouble(dt);
        db.setByteIndex(0);
        dt2 = db.readDouble();
        assertTrue(dt == dt2);        
    }
    
     @Test
    public void testLoadDoubles() {
        // The float literals widen to double before writing, so the check is an exact round trip
        // of the widened 2.1f.
        double[] dt = {2.1f,2.2f,2.3f};
        double[] dt2 = new double[dt.length];
        db.setByteIndex(0);
        db.writeDoubles(dt,dt.length);
        db.setByteIndex(0);
        db.loadDoubles(dt2);
        assertTrue(dt.length == dt2.length && dt[0] == dt2[0]);        
    }
    @Test
    public void testRead() {
        byte[] dt = {1,2,3};
        byte[] dt2 = null;
        db.setByteIndex(0);
        db.writeBytes(dt,dt.length);
        db.setByteIndex(0);
        // read(n) returns a new array of the next n bytes from the index.
        dt2 = db.read(dt.length);
        assertTrue(dt.length == dt2.length && dt[0] == dt2[0]);        
    }
    @Test
    public void testWriteInt1() {
        byte dt = 1;
        byte dt2 = 0;
        db.setByteIndex(0);
        // The byte reaches write(int) widened to int; the first byte read back must be 1.
        db.write(dt);
        db.setByteIndex(0);
        dt2 = db.readByte();
        assertTrue(dt == dt2);        
    }
    
    @Test
    public void testWriteBoolean() {
        boolean dt = true;
        boolean dt2 = false;
        db.setByteIndex(0);
        db.writeBoolean(dt);
        db.setByteIndex(0);
        dt2 = db.readBoolean();
        assertTrue(dt == dt2);        
    }
    
    @Test
    public void testWriteByteInt() {
        int dt = 1;
        int dt2 = 0;
        db.setByteIndex(0);
        db.writeByte(dt);
        db.setByteIndex(0);
        dt2 = db.readByte();
        assertTrue(dt == dt2);        
    }

    @Test
    public void testWriteShortInt() {
        short dt = 1;
        short dt2 = 0;
        db.setByteIndex(0);
        db.writeShort(dt);
        db.setByteIndex(0);
        dt2 = db.readShort();
        assertTrue(dt == dt2);        
    }
    @Test
    public void testWriteCharInt() {
        char dt = 'a';
        char dt2 = '0';
        db.setByteIndex(0);
        db.writeChar(dt);
        db.setByteIndex(0);
        dt2 = db.readChar();
        assertTrue(dt == dt2);        
    }
    @Test
    public void testWriteBytesString() {
        String dt = "test";
        db.setByteIndex(0);
        // Reads back getBytes().length bytes, 4 for this text, and decodes them in the default
        // charset.
        db.writeBytes(dt);
        db.setByteIndex(0);
        assertTrue(dt.equals(new String(db.read(dt.getBytes().length))));
    }
    @Test
    public void testWriteCharsString() {
        String dt = "test";
        db.setByteIndex(0);
        db.writeChars(dt);
        db.setByteIndex(0);
        // Java's UTF-16 decoder treats input with no byte-order mark as big-endian, so this holds
        // only if writeChars stores each char as two high-byte-first bytes with no mark.
        assertTrue(dt.equals(new String(db.read(dt.length() * 2),Charset.forName("UTF-16"))));
    }
    @Test
    public void testReadFullyByteArray() {
        byte[] dt = {1,2,3};
        byte[] dt2 = new byte[dt.length];
        db.setByteIndex(0);
        db.write(dt);
        db.setByteIndex(0);
        db.readFully(dt2);
        assertTrue(dt2[0] == dt[0] && dt2[1] == dt[1]);
    }
    @Test
    public void testReadFullyByteArrayIntInt() {
        byte[] dt = {1,2,3};
        byte[] dt2 = new byte[dt.length];
        db.setByteIndex(0);
        db.write(dt);
        db.setByteIndex(0);
        // Offset 1 and length 2 fill dt2[1] and dt2[2] from the first two stored bytes; dt2[0]
        // stays 0.
        db.readFully(dt2,1,2);
        assertTrue(dt2[1] == dt[0]&& dt2[2] == dt[1]);
    }
    @Test
    public void testSkipBytes() {
        byte[] dt = {1,2,3};
        byte[] dt2 = new byte[1];
        db.setByteIndex(0);
        db.write(dt);
        db.setByteIndex(0);
        // Skipping 2 passes dt[0] and dt[1], so the next byte read is dt[2].
        db.skipBytes(2);
        db.readFully(dt2);
        assertTrue(dt2[0] == dt[2]);
    }
    /**
     * These three DataInput methods must throw UnsupportedOperationException instead of returning
     * a value.
     */
    @Test(expected = UnsupportedOperationException.class)
    public void testReadUnsignedByte() throws IOException{
        db.readUnsignedByte();
    }
    @Test(expected = UnsupportedOperationException.class)
    public void testReadUnsignedShort() throws IOException{
        db.readUnsignedShort();
    }
    @Test(expected = UnsupportedOperationException.class)
    public void testReadLine() throws IOException{
        db.readLine();
    }
     
    @Test
    public void readWriteUTF() throws Exception {
        DataBuffer dataBuffer = new DataBuffer();
               
        final String name = "";
        // Round-trips a zero-length string; setByteIndex(0) moves back to the start before
        // reading.
        dataBuffer.writeUTF(name);
        dataBuffer.setByteIndex(0);
        final String readName = dataBuffer.readUTF();
        System.out.println("readName:" + readName);
        assertEquals(readName, name);
    }
  
    @Test
    public void testToByteArray() {
        byte[] dt = {1,2,3};
        byte[] dt2 = null;
        db.setByteIndex(0);
        db.write(dt);
        dt2 = db.toByteArray();
        assert(dt.length == dt2.length );        
    }
    
    @Test
    public void testPerf() {
        // Times ten million writeInt calls, 40,000,000 bytes into one growing buffer, and prints
        // the milliseconds; with no assertion it fails only if a write throws.
        long time0 = System.currentTimeMillis();
        DataBuffer dataBuffer = new DataBuffer();
        int count = 10000000;
        for (int i = 0; i < count; i++) {
            dataBuffer.writeInt(i);
        }
        long time1 = System.currentTimeMillis();
        System.out.println("Written " + count + " integers, time: " + (time1 - time0));
    }

    @Test
    public void testVChars() {
        char[] chars = "abcd1234".toCharArray();
        DataBuffer dataBuffer = new DataBuffer();
        
        dataBuffer.writeVChars(chars);
        dataBuffer.setByteIndex(0);
        // Each char read back is compared with the source char at the same position, looping over
        // the length of read.
        char[] read = dataBuffer.readVChars();
        for (int i = 0; i < read.length; i++) {
            assertTrue(chars[i] == read[i]);
        }
        System.out.print("read=" + new String(read));
    }
}
