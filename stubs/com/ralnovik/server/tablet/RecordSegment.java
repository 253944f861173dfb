package com.ralnovik.server.tablet;

import com.ralnovik.common.DataBuffer;
import com.ralnovik.common.ObjectConverter;

/**
 * STAND-IN for the server's block of records: i32 count, i32 columns, then the values row by row.
 */
public class RecordSegment {

	private Object[][] records;

	public void read(DataBuffer input) {
		records = new Object[input.readInt()][input.readInt()];
		for (Object[] record : records) {
			for (int i = 0; i < record.length; i++) {
				record[i] = ObjectConverter.read(input);
			}
		}
	}

	public Object[][] getRecords() {
		return records;
	}
}
