package com.ralnovik.jdbc;

import com.ralnovik.common.DataBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CloudSplitMetaData implements Comparable<CloudSplitMetaData> {
	
	private int recordCount = 0;
	private String[] columnNames = null;
	private int index = 0;
	private String tabletServer = null;
	private long tabletId = 0L;

	public CloudSplitMetaData() {}
	
	public CloudSplitMetaData(int recordCount, String[] columnNames, String tabletServer, int index, long tabletId) {

		this.recordCount = recordCount;
		// auto-generated key columns are left out
		List<String> columnNameList = new ArrayList<String>();
		for(int i=0; i<columnNames.length; i++) {
			// Matching is by suffix, so any column ending with this marker is hidden from
			// getColumnName and callers see only user columns. A null columnNames array throws
			// NullPointerException at the length check.
			if(!columnNames[i].endsWith("__RALNOVIK_AUTO_KEY__")) {
				columnNameList.add(columnNames[i]);
			}
		}
		int size = columnNameList.size();
		this.columnNames = columnNameList.toArray(new String[size]);
		this.tabletServer = tabletServer;
		this.index = index;
		this.tabletId = tabletId;

	}

	public int getRecordCount() {
		return recordCount;
	}

	@SuppressWarnings("unused")
	private void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}

	public String[] getColumnName() {
		return columnNames;
	}

	@SuppressWarnings("unused")
	private void setColumnName(String[] columnNames) {
		this.columnNames = columnNames;
	}

	public String getTabletServer() {
		return tabletServer;
	}

	@SuppressWarnings("unused")
	private void setTabletServer(String tabletServer) {
		this.tabletServer = tabletServer;
	}

	public int getIndex() {
		return index;
	}

	@SuppressWarnings("unused")
	private void setIndex(int index) {
		this.index = index;
	}

	public long getTabletId() {
		return tabletId;
	}

	@SuppressWarnings("unused")
	private void setTabletId(long tabletId) {
		this.tabletId = tabletId;
	}

	public void read(DataBuffer dataBuffer) throws IOException {

		// Fields are read back in the exact order write emits them: record count, column count and
		// then names, server, index, tablet id. Changing the order on one side without the other
		// misaligns every field after it. Names read here are not filtered for the auto-key
		// suffix.
		this.recordCount = dataBuffer.readInt();
		int columnCount = dataBuffer.readInt();
		this.columnNames = new String[columnCount];
		for (int i = 0; i < columnCount; i++) {
			this.columnNames[i] = dataBuffer.readUTF();
		}
		this.tabletServer = dataBuffer.readUTF();
		this.index = dataBuffer.readInt();
		this.tabletId = dataBuffer.readLong();

	}

	public void write(DataBuffer dataBuffer) throws IOException {

		dataBuffer.writeInt(this.recordCount);
		int columnCount = this.columnNames.length;
		dataBuffer.writeInt(columnCount);
		for (int i = 0; i < columnCount; i++) {
			dataBuffer.writeUTF(this.columnNames[i]);
		}
		dataBuffer.writeUTF(this.tabletServer);
		dataBuffer.writeInt(this.index);
		dataBuffer.writeLong(this.tabletId);

	}

	@Override
	public int compareTo(CloudSplitMetaData o) {
		
		if(this.index != o.getIndex()) {
			// Returns the difference of the two indices, so the result is negative when this split
			// comes first. All other fields are ignored, so splits with equal indices compare as
			// 0.
			return this.index - o.getIndex();
		}
		return 0;
		
	}
	
}
