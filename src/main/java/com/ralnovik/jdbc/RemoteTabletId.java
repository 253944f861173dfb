/*
 * Common view of a tablet id that can serialize itself. getType returns the tag that the helper
 * stores ahead of the fields.
 */
package com.ralnovik.jdbc;

import com.ralnovik.common.DataBuffer;

import java.io.IOException;

public interface RemoteTabletId {
	public final static byte BASE = 0;
	public final static byte LOCAL = 1;
	
	public String getTabletServer();
	
	public byte getType();
	
	public void write(DataBuffer dataBuffer) throws IOException;

	public void read(DataBuffer dataBuffer) throws IOException;
}
