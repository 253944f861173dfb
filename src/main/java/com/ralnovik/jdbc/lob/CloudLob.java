/*
 * Holds the state shared by every LOB handle: its connection, server-side id, an ownership flag,
 * and the statement and cursor ids sent at the head of each stream request. Subclasses report the
 * maximum length and whether the content is compressed.
 */
package com.ralnovik.jdbc.lob;

import com.ralnovik.jdbc.CloudConnection;

public abstract class CloudLob {

	/**
	 * CloudLobInputStream reads the LOB in units of this many bytes.
	 */
	public static final int LOB_CHUNK_SIZE = 8192;

	private CloudConnection connection;

	/**
	 * The stream classes treat -1 as not yet assigned and replace it with the id from the first
	 * successful write.
	 */
	protected long id;

	private boolean owned;

	private int statementId;

	private int cursorId;

	public CloudLob(CloudConnection connection, long id, boolean owned) {
		this.connection = connection;
		this.id = id;
		this.owned = owned;
		// Both ids stay at this sentinel until a setter runs, and they are sent as they are.
		this.cursorId = Integer.MIN_VALUE;
		this.statementId = Integer.MIN_VALUE;
	}

	public CloudConnection getConnection() {
		return connection;
	}

	public void setConnection(CloudConnection connection) {
		this.connection = connection;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public boolean isOwned() {
		return owned;
	}

	public void setOwned(boolean owned) {
		this.owned = owned;
	}

	public int getCursorId() {
		return cursorId;
	}

	public void setCursorId(int cursorId) {
		this.cursorId = cursorId;
	}

	public int getStatementId() {
		return statementId;
	}

	public void setStatementId(int statementId) {
		this.statementId = statementId;
	}

	public abstract long getMaxLength();

	public abstract boolean isCompressed();
}
