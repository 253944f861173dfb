/*
 * Abstracts a stored binary file that is read and written as streams starting at a byte offset,
 * and that reports its length.
 */
package com.ralnovik.jdbc.bfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 服务器上保存的二进制文件(BFILE)
 */
public interface CloudBfile {

	OutputStream getOutputStream(int offset) throws IOException;

	InputStream getInputStream(int offset) throws IOException;

	long getLength();
}
