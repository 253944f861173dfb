/*
 * Identifies a tablet by server, schema, table and numeric id, and encodes those four fields to a
 * DataBuffer and back. The type byte that separates it from a local id is not part of this
 * encoding: RemoteTabletIdHelper writes that byte before calling write and reads it before calling
 * read. Equality and hashing cover all four fields.
 */
package com.ralnovik.jdbc;

import com.ralnovik.common.DataBuffer;

import java.io.IOException;

public class RemoteBaseTabletId implements RemoteTabletId{
	private String tabletServer;
	private String schemaName;
	private String tableName;
	private long tabletId;
	/**
	 * Leaves every string null and the id zero. read must fill them before hashCode or equals is
	 * called, because both dereference the strings.
	 */
	public RemoteBaseTabletId(){
		
	}
	public RemoteBaseTabletId(String tabletServer, String schemaName, String tableName, long tabletId){
		this.tabletServer = tabletServer;
		this.schemaName = schemaName;
		this.tableName = tableName;
		this.tabletId= tabletId;
	}
	
	public byte getType() {
		return RemoteTabletId.BASE;
	}
	
	public String getTabletServer() {
		return tabletServer;
	}

	public void write(DataBuffer dataBuffer) throws IOException {
		dataBuffer.writeUTF(tabletServer);
		dataBuffer.writeUTF(schemaName);
		dataBuffer.writeUTF(tableName);
		dataBuffer.writeLong(tabletId);
	}

	/**
	 * Reads the fields in the same order that write uses. Changing one order without the other
	 * misparses the record.
	 */
	public void read(DataBuffer dataBuffer) throws IOException {
		this.tabletServer = dataBuffer.readUTF();
		this.schemaName = dataBuffer.readUTF();
		this.tableName = dataBuffer.readUTF();
		this.tabletId = dataBuffer.readLong();
	}
	
	public String getSchemaName() {
		return schemaName;
	}
	
	public String getTableName() {
		return tableName;
	}
	
	public long getTabletId() {
		return tabletId;
	}
	
	@Override
	public int hashCode() {
		final int prime = 73;
		int result = 7;
		result = prime * result + tabletServer.hashCode();
		result = prime * result + schemaName.hashCode();
		result = prime * result + tableName.hashCode();
		// Folds the high 32 bits of the long into the low ones, as Long's own hash does. For
		// example, tabletId 1 contributes 1.
		result = prime * result + (int) (tabletId ^ (tabletId >>> 32));
		return result;
	}
	
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so a local id with the same server and number is never
        // equal to this one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        RemoteBaseTabletId other = (RemoteBaseTabletId) obj;
        if (!this.tabletServer.equals(other.tabletServer)) {
            return false;
        }
        if (!this.schemaName.equals(other.schemaName)) {
            return false;
        }
        if (!this.tableName.equals(other.tableName)) {
            return false;
        }
        if (this.tabletId != other.tabletId) {
            return false;
        }
        
        return true;
    }
}
