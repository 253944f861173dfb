/*
 * Carries a server-assigned tablet for bulk inserts: the inherited server, schema, table and
 * tablet id, plus the sequence id the tablet starts from.
 */
package com.ralnovik.jdbc;

/**
 * 服务器为批量插入分配的自动 tablet
 */
public class CloudAutoTablet extends RemoteBaseTabletId {

	private long startSequenceId;

	public CloudAutoTablet(String schemaName, String tableName, long tabletId, long startSequenceId, String tabletServer) {
		super(tabletServer, schemaName, tableName, tabletId);
		this.startSequenceId = startSequenceId;
	}

	public long getStartSequenceId() {
		return startSequenceId;
	}
}
