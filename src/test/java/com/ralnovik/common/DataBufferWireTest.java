package com.ralnovik.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The wire rules that the server relies on: java.io's formats and in-place headers. */
public class DataBufferWireTest {

	@Test
	public void sameBytesAsJavaIo() throws Exception {
		String text = "a\u0000\u00e9\u4e2d\u20ac";
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(expected);
		out.writeUTF(text);
		out.writeInt(-2);
		out.writeLong(Long.MIN_VALUE + 7);
		out.writeDouble(-0.5);
		DataBuffer buffer = new DataBuffer(1);
		buffer.writeUTF(text);
		buffer.writeInt(-2);
		buffer.writeLong(Long.MIN_VALUE + 7);
		buffer.writeDouble(-0.5);
		assertArrayEquals(expected.toByteArray(), buffer.toByteArray());

		DataBuffer read = DataBuffer.wrap(expected.toByteArray());
		assertEquals(text, read.readUTF());
		assertEquals(-2, read.readInt());
		assertEquals(Long.MIN_VALUE + 7, read.readLong());
		assertEquals(-0.5, read.readDouble(), 0);
		assertEquals(text, new DataInputStream(new ByteArrayInputStream(buffer.toByteArray())).readUTF());
	}

	@Test
	public void headerWrittenInPlaceOverReservedBytes() throws Exception {
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		new DataOutputStream(reply).writeInt(7);
		reply.write(new byte[] { 1, 2, 3 });
		CloudBaseConnection connection = new CloudBaseConnection(new ByteArrayInputStream(reply.toByteArray()), sent, 11, 12);
		DataBuffer request = connection.createRequestBuffer();
		request.writeInt(99);
		assertArrayEquals(new byte[] { 1, 2, 3 }, connection.requestServer(6, request));

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(sent.toByteArray()));
		assertEquals(2, in.readByte());
		assertEquals(24, in.readInt());
		assertEquals(6, in.readInt());
		assertEquals(11, in.readLong());
		assertEquals(12, in.readLong());
		assertEquals(99, in.readInt());
		assertEquals(29, request.getByteIndex());
	}

	@Test
	public void vcharsCarryTheirLength() {
		DataBuffer buffer = new DataBuffer();
		buffer.writeVChars("xyz-abc", 4, 3);
		buffer.writeVChars(new char[] { 'q' });
		buffer.setByteIndex(0);
		assertEquals("abc", new String(buffer.readVChars()));
		assertEquals("q", new String(buffer.readVChars()));
	}
}
