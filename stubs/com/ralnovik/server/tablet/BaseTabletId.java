package com.ralnovik.server.tablet;

import com.ralnovik.common.DataBuffer;

/**
 * STAND-IN for the server's id of a base tablet, as the MapReduce reads send it.
 */
public class BaseTabletId {

	private String schemaName;
	private String tableName;
	private long tabletId;

	public BaseTabletId(String schemaName, String tableName, long tabletId) {
		this.schemaName = schemaName;
		this.tableName = tableName;
		this.tabletId = tabletId;
	}

	public void write4MR(DataBuffer output) {
		output.writeUTF(schemaName);
		output.writeUTF(tableName);
		output.writeLong(tabletId);
	}
}
