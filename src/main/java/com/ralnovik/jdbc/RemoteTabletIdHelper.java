/*
 * Writes and reads tagged tablet ids: one type byte, then the fields of the matching
 * implementation, so a reader can rebuild the right class.
 */
package com.ralnovik.jdbc;

import com.ralnovik.common.DataBuffer;

import java.io.IOException;

public class RemoteTabletIdHelper {
	public static void write(RemoteTabletId tabletId, DataBuffer output) throws IOException{
		output.writeByte(tabletId.getType());
		tabletId.write(output);
	}
	
	public static RemoteTabletId read(DataBuffer input) throws IOException{
		byte type = input.readByte();
		RemoteTabletId tabletId = null;
		if(type == RemoteTabletId.BASE){
			tabletId = new RemoteBaseTabletId();
		}else{
			tabletId = new RemoteLocalTabletId();
		}
		tabletId.read(input);
		return tabletId;
	}
	
	/**
	 * Round-trips a local id through write and read. If the read restores the fields, this prints
	 * "abc: 1".
	 */
	public static void main(String[] args) throws Exception{
		RemoteLocalTabletId tabletId = new RemoteLocalTabletId("abc", 1);
		
		DataBuffer dataBuffer = new DataBuffer();
		write(tabletId, dataBuffer);
		
		
		dataBuffer.reset();
		RemoteTabletId read = read(dataBuffer);
		System.out.println(read);
	}
}
