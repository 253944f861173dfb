/*
 * Supplies a BFILE parameter's name and content from a local regular file, a caller's stream or a
 * byte array.
 */
package com.ralnovik.jdbc.bfile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 客户端本地文件、流或字节数组形式的 BFILE 参数
 */
public class BfileClientContainer extends BfileContainer {

	private File file;
	private InputStream inputStream;
	private String name;

	public BfileClientContainer(File file) throws FileNotFoundException {
		// Directories and missing paths are rejected at construction, with the path as the
		// message.
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		this.file = file;
		this.name = file.getName();
	}

	public BfileClientContainer(InputStream inputStream, String name) {
		this.inputStream = inputStream;
		this.name = name;
	}

	public BfileClientContainer(byte[] bytes, String name) {
		this(new ByteArrayInputStream(bytes), name);
	}

	public String getName() {
		return name;
	}

	protected InputStream openStream() throws IOException {
		// A file gives a fresh FileInputStream on every call. A stream or byte array returns the
		// same stream each time, so its content can be read only once.
		return file != null ? new FileInputStream(file) : inputStream;
	}
}
