/*
 * Collects stream and name pairs. executeBatch then asks the connection to create one BFILE per
 * name, copies each stream into its BFILE in 64 KiB chunks and flushes the connection. The lists
 * are cleared whether the batch succeeds or fails, so a failed batch must be added again.
 */
package com.ralnovik.jdbc.bfile;

import com.ralnovik.jdbc.CloudConnection;
import com.ralnovik.jdbc.SQLExceptionFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 批量创建 BFILE 并上传内容
 */
public class BfileBatchLoader {

	private CloudConnection connection;
	private List<InputStream> streams = new ArrayList<InputStream>();
	private List<String> names = new ArrayList<String>();

	public BfileBatchLoader(CloudConnection connection) {
		this.connection = connection;
	}

	public void add(InputStream inputStream, String name) {
		streams.add(inputStream);
		names.add(name);
	}

	public CloudBfile[] executeBatch() throws SQLException {
		if (names.isEmpty()) {
			return new CloudBfile[0];
		}
		try {
			CloudBfile[] bfiles = connection.createBfiles(names.toArray(new String[names.size()]));
			byte[] buffer = new byte[65536];
			// Stream i is copied into bfiles[i], which relies on createBfiles returning files in
			// the order of the names. The input streams are not closed here.
			for (int i = 0; i < bfiles.length; i++) {
				OutputStream os = bfiles[i].getOutputStream(0);
				int read;
				while ((read = streams.get(i).read(buffer)) > 0) {
					os.write(buffer, 0, read);
				}
			}
			connection.bfileFlush();
			return bfiles;
		} catch (Throwable t) {
			// Any failure, including runtime errors, is converted by SQLExceptionFactory.
			throw SQLExceptionFactory.build(t);
		} finally {
			streams.clear();
			names.clear();
		}
	}
}
