/*
 * Holds one log entry (a timestamp, a position, an integer type and a byte payload) and serializes
 * it through either a DataBuffer or a DataInput/DataOutput stream. Each write emits the fields in
 * the order its matching read consumes them: two longs, the type int, a length int, then the
 * content bytes.
 */
package com.ralnovik.jdbc;

import com.ralnovik.common.DataBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class CloudLogRecord {
	private long timestamp;
	private long position;
	private int type;
	
	private byte[] content;
	
	public CloudLogRecord(){
	}
	
	public CloudLogRecord(long timestamp, long position, int type, byte[] content){
		this.timestamp = timestamp;
		this.position = position;
		this.type = type;
		this.content = content;
	}
	
	public long getTimestamp(){
		return timestamp;
	}
	
	public long getPosition(){
		return position;
	}
	
	public int getType(){
		return type;
	}
	
	public int getContentLength(){
		// Requires content to be set, either by the four-argument constructor or by a read call;
		// after the no-argument constructor alone this throws NullPointerException.
		return content.length;
	}
	
	public void read(DataBuffer dataBuffer) {
		timestamp = dataBuffer.readLong();
		position = dataBuffer.readLong();
		type = dataBuffer.readInt();
		// The length prefix written by write sizes the new array, so the payload is read back to
		// exactly its original byte count.
		int length = dataBuffer.readInt();
		content = new byte[length];
		dataBuffer.readFully(content);
	}
	
	public void write(DataBuffer dataBuffer) {
		dataBuffer.writeLong(timestamp);
		dataBuffer.writeLong(position);
		dataBuffer.writeInt(type);
		dataBuffer.writeInt(content.length);
		dataBuffer.write(content);
	}
	
	public void read(DataInput input) throws IOException{
		timestamp = input.readLong();
		position = input.readLong();
		type = input.readInt();
		// readFully throws EOFException if the stream ends before length bytes arrive, leaving the
		// record partly filled.
		int length = input.readInt();
		content = new byte[length];
		input.readFully(content);
	}
	
	public void write(DataOutput output) throws IOException{
		output.writeLong(timestamp);
		output.writeLong(position);
		output.writeInt(type);
		output.writeInt(content.length);
		output.write(content);
	}
	
	public byte[] getContent(){
		return this.content;
	}
}
