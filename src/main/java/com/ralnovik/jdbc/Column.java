/*
 * Holds one column's values for column-wise inserts and writes them as an int count followed by
 * each value in ObjectConverter's encoding.
 */
package com.ralnovik.jdbc;

import com.ralnovik.common.DataBuffer;
import com.ralnovik.common.ObjectConverter;

/**
 * 按列插入时一列的值, columnType 为 CloudTypes 中的类型
 */
public class Column {

	private byte columnType;

	private Object[] values;

	public Column(byte columnType, Object[] values) {
		this.columnType = columnType;
		this.values = values;
	}

	public byte getColumnType() {
		return columnType;
	}

	public int size() {
		return values.length;
	}

	/**
	 * Only the count and values are written; the type byte is kept separately in columnType.
	 */
	public void write(DataBuffer dataBuffer) {
		dataBuffer.writeInt(values.length);
		for (Object value : values) {
			ObjectConverter.write(value, dataBuffer);
		}
	}
}
