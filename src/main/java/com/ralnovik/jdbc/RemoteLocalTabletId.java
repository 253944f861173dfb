/*
 * Identifies a tablet by server name and numeric id only. It uses the same DataBuffer round trip,
 * getClass-based equality and prime-based hashing as the base id, but over two fields.
 */
package com.ralnovik.jdbc;

import com.ralnovik.common.DataBuffer;

import java.io.IOException;

public class RemoteLocalTabletId implements RemoteTabletId{
	private String tabletServer;
	private long tabletId;
	public RemoteLocalTabletId(){
		
	}
	public RemoteLocalTabletId(String tabletServer, long tabletId){
		this.tabletServer = tabletServer;
		this.tabletId= tabletId;
	}

	public void write(DataBuffer dataBuffer) throws IOException {
		dataBuffer.writeUTF(tabletServer);
		dataBuffer.writeLong(tabletId);
	}

	/**
	 * Mirrors write: first the UTF server name, then the long id.
	 */
	public void read(DataBuffer dataBuffer) throws IOException {
		this.tabletServer = dataBuffer.readUTF();
		this.tabletId = dataBuffer.readLong();
	}

	public String getTabletServer() {
		return tabletServer;
	}
	
	public byte getType() {
		return RemoteTabletId.LOCAL;
	}
	@Override
	public String toString() {
		// Renders as the server, a colon and the id. The helper's demo id gives "abc: 1".
		return tabletServer + ": " + tabletId;
	}
	
	public long getTabletId() {
		return tabletId;
	}
	@Override
	public int hashCode() {
		// The prime 67 differs from the base id's 73. Server "abc" and id 1 hash to 67 * (469 +
		// "abc".hashCode()) + 1, with int overflow wrapping.
		final int prime = 67;
		int result = 7;
		result = prime * result + tabletServer.hashCode();
		result = prime * result + (int) (tabletId ^ (tabletId >>> 32));
		return result;
	}
	
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        RemoteLocalTabletId other = (RemoteLocalTabletId) obj;
        if (!this.tabletServer.equals(other.tabletServer)) {
            return false;
        }
        if (this.tabletId != other.tabletId) {
            return false;
        }
        return true;
    }
}
