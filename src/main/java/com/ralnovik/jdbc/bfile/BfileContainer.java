/*
 * Base for BFILE parameters. Subclasses supply the name and content stream, open records the
 * opened stream so close can release it, and the associated CloudBfile is stored alongside.
 */
package com.ralnovik.jdbc.bfile;

import java.io.IOException;
import java.io.InputStream;

/**
 * 预编译语句中待上传的 BFILE 参数
 */
public abstract class BfileContainer {

	private CloudBfile bfile;

	private InputStream openStream;

	/** 一批最多同时打开的文件数 */
	public int getMaxOpenFileSize() {
		return 16;
	}

	public abstract String getName();

	protected abstract InputStream openStream() throws IOException;

	public InputStream open() throws IOException {
		openStream = openStream();
		return openStream;
	}

	/**
	 * Does nothing before open, and clearing the field makes a second close harmless.
	 */
	public void close() throws IOException {
		if (openStream != null) {
			openStream.close();
			openStream = null;
		}
	}

	public CloudBfile getBfile() {
		return bfile;
	}

	public void setBfile(CloudBfile bfile) {
		this.bfile = bfile;
	}
}
