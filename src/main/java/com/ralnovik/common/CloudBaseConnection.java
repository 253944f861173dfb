/*
 * Frames and sends one request at a time over a stream pair and reads back one length-prefixed
 * response. Each request is tagged with the session time and sequence given at construction.
 * Callers get a buffer from createRequestBuffer, write their payload after the reserved header,
 * and pass it to requestServer, which fills the header in place before sending.
 */
package com.ralnovik.common;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 主服务器与 tablet server 连接的公共部分: 一个 socket 上一问一答
 */
public class CloudBaseConnection {

	/**
	 * The header is 1 marker byte, a 4-byte length, a 4-byte request type and two 8-byte session
	 * values: 1+4+4+8+8 = 25.
	 */
	public final static int HEADER_SIZE = 25;

	protected InputStream inputStream;
	protected OutputStream outputStream;
	protected long sessionTime;
	protected long sessionSequence;
	protected boolean closed;
	protected Socket socket;
	protected String server;

	public CloudBaseConnection(InputStream in, OutputStream out, long sessionTime, long sessionSequence) {
		this.inputStream = in;
		this.outputStream = out;
		this.sessionTime = sessionTime;
		this.sessionSequence = sessionSequence;
	}

	public long getSessionTime() {
		return sessionTime;
	}

	public long getSessionSequence() {
		return sessionSequence;
	}

	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	public void setServer(String server) {
		this.server = server;
	}

	/** 预留了 25 字节请求头的缓冲区 */
	public DataBuffer createRequestBuffer() {
		DataBuffer request = new DataBuffer(HEADER_SIZE);
		request.setByteIndex(HEADER_SIZE);
		return request;
	}

	public byte[] requestServer(int requestType) throws IOException {
		return requestServer(requestType, createRequestBuffer());
	}

	/** 在缓冲区的前 25 字节写请求头, 发送, 读回一个应答帧 */
	public synchronized byte[] requestServer(int requestType, DataBuffer request) throws IOException {
		// The payload end is saved so the header can be written at offset 0 and the index restored
		// afterwards. The length field excludes the marker byte and itself, so a 10-byte payload
		// (index 35) is sent with length 30.
		int byteIndex = request.getByteIndex();
		request.setByteIndex(0);
		request.write(2);
		request.writeInt(byteIndex - 5);
		request.writeInt(requestType);
		request.writeLong(sessionTime);
		request.writeLong(sessionSequence);
		request.setByteIndex(byteIndex);

		outputStream.write(request.getBackingBytes(), 0, byteIndex);
		outputStream.flush();

		DataInputStream dis = new DataInputStream(inputStream);
		// The response's first int counts its own 4 bytes, so only the remainder is allocated and
		// read. readFully blocks until all of it arrives or throws EOFException.
		byte[] response = new byte[dis.readInt() - 4];
		dis.readFully(response);
		return response;
	}

	/**
	 * Reads two modified-UTF strings, an error code and a stack trace, and joins them with a
	 * newline. The exception is returned, not thrown.
	 */
	protected IOException buildIOException(DataBuffer input) throws IOException {
		String errorCode = input.readUTF();
		String errorStack = input.readUTF();
		return new IOException(errorCode + "\n" + errorStack);
	}
}
