/*
 * Carries a timestamp and position pair and serializes it as two consecutive longs, timestamp
 * first, through a DataBuffer or a DataInput/DataOutput stream. This is the same leading layout
 * that CloudLogRecord writes before its type and content.
 */
package com.ralnovik.jdbc;

import com.ralnovik.common.DataBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class CloudLogSequence {
	private long timestamp;
	private long position;
	
	public CloudLogSequence(){
	}
	
	public CloudLogSequence(long timestamp, long position){
		this.timestamp = timestamp;
		this.position = position;
	}
	
	public long getTimestamp(){
		return timestamp;
	}
	
	public long getPosition(){
		return position;
	}
	
	public void read(DataBuffer dataBuffer) {
		timestamp = dataBuffer.readLong();
		position = dataBuffer.readLong();
	}
	
	public void write(DataBuffer dataBuffer) {
		dataBuffer.writeLong(timestamp);
		dataBuffer.writeLong(position);
	}
	
	/**
	 * Reads exactly the 16 bytes that the DataOutput write produces; a shorter stream makes
	 * readLong throw EOFException.
	 */
	public void read(DataInput input) throws IOException{
		timestamp = input.readLong();
		position = input.readLong();
	}
	
	public void write(DataOutput output) throws IOException{
		output.writeLong(timestamp);
		output.writeLong(position);
	}
}
