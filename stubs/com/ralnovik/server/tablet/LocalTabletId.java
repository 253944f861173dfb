package com.ralnovik.server.tablet;

import com.ralnovik.common.DataBuffer;

/**
 * STAND-IN for the server's id of a tablet local to one tablet server.
 */
public class LocalTabletId {

	private long tabletId;

	public LocalTabletId(long tabletId) {
		this.tabletId = tabletId;
	}

	public void write(DataBuffer output) {
		output.writeLong(tabletId);
	}
}
