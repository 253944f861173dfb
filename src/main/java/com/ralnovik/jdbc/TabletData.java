/*
 * Read-only holder for one chunk of text content, with the number of records it carries and a flag
 * marking the final chunk.
 */
package com.ralnovik.jdbc;

public class TabletData {
	private int recordCount;
	private String content;
	private boolean last;
	

	public TabletData(final int recordCount, final String content,
			final boolean last) {
		this.recordCount = recordCount;
		this.content = content;
		this.last = last;
	}

	public int getRecordCount() {
		return recordCount;
	}

	public String getContent() {
		return content;
	}

	public boolean isLast() {
		return last;
	}
}
