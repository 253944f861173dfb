/*
 * Client side of a tablet-server session: each operation writes its arguments into a buffer after
 * HEADER_SIZE and sends it with requestServer and a request type. The reply's first byte is a
 * status, where 1 is success; any other value makes the rest of the reply into an exception, which
 * is rethrown wrapped in IOException. Bfile writes are not sent one by one but collected in one
 * shared buffer, which is sent when it grows past a size threshold or before any other bfile call
 * or close. Methods that check the closed flag return null or do nothing once the session is
 * closed.
 */
package com.ralnovik.jdbc;

import com.ralnovik.common.CloudBaseConnection;
import com.ralnovik.common.DataBuffer;
import com.ralnovik.common.DataInputFactory;
import com.ralnovik.common.ObjectConverter;
import com.ralnovik.server.tablet.BaseTabletId;
import com.ralnovik.server.tablet.LocalTabletId;
import com.ralnovik.server.tablet.RecordSegment;

import java.io.DataInput;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class CloudTabletServerConnection extends CloudBaseConnection {
	
	/**
	 * Supplies the user name that every batch carries after its record count; only the
	 * five-argument constructor sets it, and bfile batching needs that constructor because the
	 * other leaves the batch buffer unset.
	 */
	private CloudConnection baseConnection;
	
	/**
	 * Bfile records appended since the last send; zero means nothing is pending and
	 * executeBatchWrite returns at once.
	 */
	private int batchWriteCount = 0;
	private DataBuffer batchWriteBuffer;
	/**
	 * Flush threshold of 3*1024*1024 = 3,145,728 bytes, compared with the buffer's write index.
	 */
	private int MAX_BUFFER_SIZE = 3*1024*1024;
	
	private boolean hasBfileWrite = false;
	
	public CloudTabletServerConnection(InputStream in, OutputStream out, long sessionTime, long sessionSeq) {
		super(in, out, sessionTime, sessionSeq);
	}
	
	public CloudTabletServerConnection(InputStream in, OutputStream out, long sessionTime, long sessionSeq, CloudConnection baseConnection) {
		super(in,out, sessionTime, sessionSeq);
		this.baseConnection = baseConnection;
		// Capacity is 3,932,160 bytes, a quarter (786,432 bytes) above the threshold, since the
		// threshold is checked only after a whole record has been appended.
		batchWriteBuffer = new DataBuffer(MAX_BUFFER_SIZE + MAX_BUFFER_SIZE/4);
		// after the 25-byte header: a record count placeholder, then the user name
		batchWriteBuffer.setByteIndex(HEADER_SIZE);
		batchWriteBuffer.writeInt(0);
		batchWriteBuffer.writeUTF(baseConnection.getUserName());
	}

	/**
	 * Appends one record (id, location, type, offset, length, then len bytes of data from start)
	 * and sends nothing unless the buffer now reaches the threshold. For example, with the index
	 * at 3,100,000, a 60,000-byte chunk moves it past 3,145,728 and the whole batch goes out in
	 * this call. Errors from that send also come back as IOException.
	 */
	public synchronized void bfileWrite(long id,String loc,String type,long offset,byte[] data,int start,int len) throws IOException{
		hasBfileWrite = true;
		try {
			batchWriteBuffer.writeLong(id);
			batchWriteBuffer.writeUTF(loc);
			batchWriteBuffer.writeUTF(type);
			batchWriteBuffer.writeLong(offset);
			batchWriteBuffer.writeInt(len);
			batchWriteBuffer.write(data, start, len);
			
			batchWriteCount++;
			if(batchWriteBuffer.getByteIndex() >= MAX_BUFFER_SIZE) {
				executeBatchWrite();
			}
		} catch(Throwable ex) {
			throw new IOException(ex);
		} 
	}
	/**
	 * Sends every pending bfile record as one BFILE_BATCH_WRITE request, using the count kept in
	 * batchWriteCount.
	 */
	private synchronized void executeBatchWrite() throws IOException{
		if(batchWriteCount <= 0) {
			return;
		} 
		try{
			// patch the record count right after the header
			int tmpPos = batchWriteBuffer.getByteIndex();
			batchWriteBuffer.setByteIndex(HEADER_SIZE);
			batchWriteBuffer.writeInt(batchWriteCount);
			batchWriteBuffer.setByteIndex(tmpPos);
			
			byte[] result = requestServer(RequestType.BFILE_BATCH_WRITE,batchWriteBuffer);
			DataInput input = DataInputFactory.build(result);
			
			byte flag = input.readByte();
			if(flag != 1){
				throw SQLExceptionFactory.build(input);
			}
		} 
		catch(Throwable ex) {
			throw new IOException(ex);
		}
		finally{
			// Runs on failure as well, so a batch that failed is dropped rather than kept for
			// retry, and the buffer is rebuilt in the same layout as the constructor's.
			batchWriteCount = 0;
			batchWriteBuffer.setByteIndex(HEADER_SIZE);
			batchWriteBuffer.writeInt(0);
			batchWriteBuffer.writeUTF(baseConnection.getUserName());
		}
	}
	
	/**
	 * Sends pending writes first so the server has every earlier write before the read. On success
	 * it returns the reply buffer positioned just past the status byte, and the caller reads the
	 * data from there.
	 */
	public synchronized DataBuffer bfileRead(long id,String type,int offset,int length) throws IOException{
		if(batchWriteCount>0){
			executeBatchWrite();
		}
		try {
			DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
			requestBuffer.setByteIndex(HEADER_SIZE);

			requestBuffer.writeLong(id);
			requestBuffer.writeUTF(type);
			requestBuffer.writeInt(offset);
			requestBuffer.writeInt(length);
			
			byte[] result = requestServer(RequestType.BFILE_READ, requestBuffer);
			DataBuffer input = DataInputFactory.build(result);
			
			byte flag = input.readByte();
			if(flag != 1){
				throw SQLExceptionFactory.build(input);
			}
			return input;
		} catch(Throwable ex) {
			throw new IOException(ex);
		} 
	}
	
	/**
	 * Sends pending writes now; does nothing when none are queued.
	 */
	public synchronized void bfileFlush() throws IOException{
		if(batchWriteCount>0){
			executeBatchWrite();
		}
	}
	
	/**
	 * Pending writes are sent before the delete so they reach the server first and the order of
	 * operations holds.
	 */
	public synchronized void bfileDelete(long id,String loc) throws IOException{
		hasBfileWrite = true;
		if(batchWriteCount>0){
			executeBatchWrite();
		}
		try {
			DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
			requestBuffer.setByteIndex(HEADER_SIZE);

			requestBuffer.writeLong(id);
			requestBuffer.writeUTF(loc);
			byte[] result = requestServer(RequestType.BFILE_DELETE, requestBuffer);
			DataBuffer input = DataInputFactory.build(result);
			
			byte flag = input.readByte();
			if(flag != 1){
				throw SQLExceptionFactory.build(input);
			}
		} catch(Throwable ex) {
			throw new IOException(ex);
		} 
	}
	
	/**
	 * The reply holds, after the status, a null flag and then the text when the flag is false.
	 */
	public synchronized String bfileGetFullText(long id, String type) throws IOException {
		hasBfileWrite = true;
		if(batchWriteCount>0){
			executeBatchWrite();
		}
		try {
			DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
			requestBuffer.setByteIndex(HEADER_SIZE);

			requestBuffer.writeLong(id);
			requestBuffer.writeUTF(type);
			byte[] result = requestServer(RequestType.BFILE_GET_FULLTEXT, requestBuffer);
			DataBuffer input = DataInputFactory.build(result);
			byte flag = input.readByte();
			if(flag != 1){
				throw SQLExceptionFactory.build(input);
			}
			
			boolean isNull = input.readBoolean();
			if(isNull) {
				return null;
			}
			
			return input.readUTF();
			
		} catch(Throwable ex) {
			throw new IOException(ex);
		} 
	}

	/**
	 * Turns a row count into an inclusive last index: a length of 10 sends rows 0 through 9.
	 */
	public synchronized void insert(String schemaName, String tableName, long tabletId,
			long serialValue, Object[][] datas, int length) throws IOException {
		insert(schemaName, tableName, tabletId, serialValue, datas, 0, length - 1);
	}
	
	/**
	 * Each column is preceded by its type byte and then serializes itself. The serial value
	 * follows the columns.
	 */
	public synchronized void insert(String schemaName, String tableName, long tabletId,
			long serialValue, Column[] columns) throws IOException {
		try {
			DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
			requestBuffer.setByteIndex(HEADER_SIZE);

			requestBuffer.writeUTF(schemaName);
			requestBuffer.writeUTF(tableName);
			requestBuffer.writeLong(tabletId);
			
			requestBuffer.writeInt(columns.length);
			for(Column column : columns) {
				requestBuffer.write(column.getColumnType());
				column.write(requestBuffer);
			}
			requestBuffer.writeLong(serialValue);
			
			byte[] result = requestServer(RequestType.AUTO_TABLET_INSERT_COLUMNS, requestBuffer);
			DataBuffer resultInput = DataInputFactory.build(result);
		
			byte flag = resultInput.readByte();
			if(flag != 1){
				throw SQLExceptionFactory.build(resultInput);
			}
		
		} catch(Throwable ex) {
			throw new IOException(ex);
		} 
	}
	
	/**
	 * Each local file is read whole into memory and sent with its name, delimiter, escaper,
	 * encoding, an empty string, its length and its bytes, all in one request. A null schema is
	 * sent as an empty string.
	 */
	public synchronized void insert(String schemaName, String tableName, MemoryDataFile[] memoryDataFiles) throws IOException {
		try {
			DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
			requestBuffer.setByteIndex(HEADER_SIZE);

			requestBuffer.writeUTF(schemaName != null ? schemaName : "");
			requestBuffer.writeUTF(tableName);
			requestBuffer.writeInt(memoryDataFiles.length);
			
			for(MemoryDataFile memoryDataFile : memoryDataFiles) {
				File file = new File(memoryDataFile.getFileName());
				int fileLength = (int) file.length();
				
				int index = 0;
				byte[] fileContent = new byte[fileLength];
				
				
				FileInputStream fis = new FileInputStream(file);
				// A single read may return fewer bytes than asked for, so reading continues from
				// the new offset until fileLength bytes are in.
				int n = fis.read(fileContent, index, fileLength - index);
				while(index + n < fileLength) {
					index += n;
					n = fis.read(fileContent, index, fileLength - index);
				}
				fis.close();
				
				requestBuffer.writeUTF(memoryDataFile.getFileName());
				requestBuffer.writeUTF(memoryDataFile.getDelimiter());
				requestBuffer.writeUTF(memoryDataFile.getEscaper());
				requestBuffer.writeUTF(memoryDataFile.getEncoding());
				requestBuffer.writeUTF("");

				requestBuffer.writeInt(fileLength);
				requestBuffer.writeBytes(fileContent, fileLength);
			}
			
			byte[] result = requestServer(RequestType.AUTO_TABLET_INSERT_FILES, requestBuffer);
			DataBuffer resultInput = DataInputFactory.build(result);
		
			byte flag = resultInput.readByte();
			if(flag != 1){
				throw SQLExceptionFactory.build(resultInput);
			}
		} catch(Throwable ex) {
			throw new IOException(ex);
		} 
	}
	
	/**
	 * Sends a request with no body beyond the header; only the status byte of the reply is
	 * checked.
	 */
	public synchronized void autoTabletSync() throws IOException {
		try {
			DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
			requestBuffer.setByteIndex(HEADER_SIZE);

			byte[] result = requestServer(RequestType.AUTO_TABLET_SYNC, requestBuffer);
			DataBuffer resultInput = DataInputFactory.build(result);
		
			byte flag = resultInput.readByte();
			if(flag != 1){
				throw SQLExceptionFactory.build(resultInput);
			}
		} catch(Throwable ex) {
			throw new IOException(ex);
		} 
	}
	
	/**
	 * Same layout as the column insert, but without the trailing serial value, and sent under its
	 * own request type.
	 */
	public synchronized void insertWithPk(String schemaName, String tableName, 
			long tabletId, Column[] columns) throws IOException {
		try {
			DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
			requestBuffer.setByteIndex(HEADER_SIZE);

			requestBuffer.writeUTF(schemaName);
			requestBuffer.writeUTF(tableName);
			requestBuffer.writeLong(tabletId);
			
			requestBuffer.writeInt(columns.length);
			for(Column column : columns) {
				requestBuffer.write(column.getColumnType());
				column.write(requestBuffer);
			}
			
			byte[] result = requestServer(RequestType.AUTO_TABLET_INSERT_COLUMNS_WITH_PK, requestBuffer);
			DataBuffer resultInput = DataInputFactory.build(result);
		
			byte flag = resultInput.readByte();
			if(flag != 1){
				throw SQLExceptionFactory.build(resultInput);
			}
		} catch(Throwable ex) {
			throw new IOException(ex);
		} 
	}
	
	/**
	 * Sends rows from through to inclusive, clamping to to the last row: with 5 rows, from 2 and
	 * to 9 become rows 2 to 4, and a count of 3 is written. Each row is written as its column
	 * count followed by each value through ObjectConverter, and the serial value comes last.
	 */
	public synchronized void insert(String schemaName, String tableName, long tabletId,
			long serialValue, Object[][] datas, int from, int to) throws IOException {
		if(closed){
			return;
		}
		if(to >= datas.length) {
			to = datas.length - 1;
		}
		try {
			DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
			requestBuffer.setByteIndex(HEADER_SIZE);

			requestBuffer.writeUTF(schemaName);
			requestBuffer.writeUTF(tableName);
			requestBuffer.writeLong(tabletId);
			
			requestBuffer.writeInt(to + 1 - from);
			for(int i = from; i <=to; i++) {
				Object[] columns = datas[i];
				int len = columns.length;
				requestBuffer.writeInt(len);
				
				for(int j = 0; j < len; j++) {
					ObjectConverter.write(columns[j], requestBuffer);
				}
				
			}
			requestBuffer.writeLong(serialValue);
			
			byte[] result = requestServer(RequestType.AUTO_TABLET_INSERT, requestBuffer);
			DataBuffer resultInput = DataInputFactory.build(result);
		
			byte flag = resultInput.readByte();
			if(flag != 1){
				throw SQLExceptionFactory.build(resultInput);
			}
			
		} catch(Throwable ex) {
			throw new IOException(ex);
		} 
	}
	
	/**
	 * Sends the caller's buffer unchanged, so the caller must already have left header space and
	 * written the AUTO_TABLET_INSERT body.
	 */
	public synchronized void insert(DataBuffer requestBuffer) throws IOException {
		if(closed){
			return;
		}
		try {
			byte[] result = requestServer(RequestType.AUTO_TABLET_INSERT, requestBuffer);
			DataBuffer resultInput = DataInputFactory.build(result);
		
			byte flag = resultInput.readByte();
			if(flag != 1){
				throw SQLExceptionFactory.build(resultInput);
			}
		} catch(Throwable ex) {
			throw new IOException(ex);
		} 
	}
	
	/**
	 * For each map entry it writes the tablet server name, the tablet id and the entry's integer.
	 * The server decides the length of the result array, and entries it flags as null stay null in
	 * the array.
	 */
	public CloudSplitMetaData[] getSplitMetaDatas(Map<RemoteTabletId, Integer> tabletIds) throws IOException {
		if(closed) {
			return null;
		}
		
		try {
			DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
			requestBuffer.setByteIndex(HEADER_SIZE);
			
			int size = tabletIds.size();
			
			requestBuffer.writeInt(size);
			for(Map.Entry<RemoteTabletId, Integer> entry : tabletIds.entrySet()) {
				RemoteTabletId remoteTabletId = entry.getKey();
				
				String tabletServer = remoteTabletId.getTabletServer();
				requestBuffer.writeUTF(tabletServer);
				
				RemoteTabletIdHelper.write(remoteTabletId, requestBuffer);
				
				int index = entry.getValue();
				requestBuffer.writeInt(index);
			}

			byte[] result = requestServer(RequestType.GET_SPLIT_META_DATA, requestBuffer);
			DataBuffer resultInput = DataInputFactory.build(result);
		
			byte flag = resultInput.readByte();
			if(flag != 1){
				throw SQLExceptionFactory.build(resultInput);
			}

			boolean isNull = resultInput.readBoolean();
			if(isNull) {
				return null;
			}
			
			int indexsLength = resultInput.readInt();
			CloudSplitMetaData[] cloudSplitMetaDatas = new CloudSplitMetaData[indexsLength];
			
			for(int i = 0; i < indexsLength; i++) {
				boolean isCloudSplitMetaDataNull = resultInput.readBoolean();
				if(isCloudSplitMetaDataNull) {
					continue;
				}

				CloudSplitMetaData cloudSplitMetaData = new CloudSplitMetaData();
				cloudSplitMetaData.read(resultInput);
				cloudSplitMetaDatas[i] = cloudSplitMetaData;
			}
			
			return cloudSplitMetaDatas;
		} catch(Throwable ex) {
			throw new IOException(ex);
		} 
	}
	
	/**
	 * Paged form: start and recordCount follow the tablet id. Every non-null value comes back as a
	 * string. Null rows and null columns stay null in the returned arrays.
	 */
	public Object[][] getSplitData(RemoteTabletId remoteTabletId, int start, int recordCount) throws IOException {
		if(closed) {
			return null;
		}
		
		try {
			DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
			requestBuffer.setByteIndex(HEADER_SIZE);
			
			RemoteTabletIdHelper.write(remoteTabletId, requestBuffer);
			requestBuffer.writeInt(start);
			requestBuffer.writeInt(recordCount);
			
			byte[] result = requestServer(RequestType.GET_SPLIT_DATA_WITH_RECORDCOUNT, requestBuffer);
			DataBuffer resultBuffer = DataInputFactory.build(result);
		
			byte flag = resultBuffer.readByte();
			if(flag != 1){
				throw SQLExceptionFactory.build(resultBuffer);
			}
			
			boolean isNull = resultBuffer.readBoolean();
			if(isNull) {
				return null;
			}
			int rowCount = resultBuffer.readInt();
			Object[][] records = new Object[rowCount][];
			
			for(int i = 0; i < rowCount; i++) {
				boolean isRecordNull = resultBuffer.readBoolean();
				if(isRecordNull) {
					continue;
				}
				
				int columnCount = resultBuffer.readInt();
				Object[] record = new Object[columnCount];
				for(int j = 0; j < columnCount; j++) {
					boolean isColumnValueNull = resultBuffer.readBoolean();
					if(isColumnValueNull) {
						continue;
					}
					
					record[j] = resultBuffer.readUTF();
				}
				
				records[i] = record;
			}
			
			return records;
		} catch(Throwable ex) {
			throw new IOException(ex);
		} 
	}
	
	/**
	 * Same reply decoding as the paged form, with only the tablet id in the request.
	 */
	public Object[][] getSplitData(RemoteTabletId remoteTabletId) throws IOException {
		if(closed) {
			return null;
		}
		
		try {
			DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
			requestBuffer.setByteIndex(HEADER_SIZE);
			
			RemoteTabletIdHelper.write(remoteTabletId, requestBuffer);

			byte[] result = requestServer(RequestType.GET_SPLIT_DATA, requestBuffer);
			DataBuffer resultBuffer = DataInputFactory.build(result);
		
			byte flag = resultBuffer.readByte();
			if(flag != 1){
				throw SQLExceptionFactory.build(resultBuffer);
			}
			
			boolean isNull = resultBuffer.readBoolean();
			if(isNull) {
				return null;
			}
			int rowCount = resultBuffer.readInt();
			Object[][] records = new Object[rowCount][];
			
			for(int i = 0; i < rowCount; i++) {
				boolean isRecordNull = resultBuffer.readBoolean();
				if(isRecordNull) {
					continue;
				}
				
				int columnCount = resultBuffer.readInt();
				Object[] record = new Object[columnCount];
				for(int j = 0; j < columnCount; j++) {
					boolean isColumnValueNull = resultBuffer.readBoolean();
					if(isColumnValueNull) {
						continue;
					}
					
					record[j] = resultBuffer.readUTF();
				}
				
				records[i] = record;
			}
			
			return records;
		} catch(Throwable ex) {
			throw new IOException(ex);
		} 
	}
	
	/**
	 * Column names go before the tablet id. Java evaluates constructor arguments left to right, so
	 * the int, string and boolean are read in the order the reply holds them.
	 */
	public TabletData download(RemoteTabletId remoteTabletId, String columnNames) throws IOException {
		if(closed) {
			return null;
		}
		
		try {
			DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
			requestBuffer.setByteIndex(HEADER_SIZE);
			
			requestBuffer.writeUTF(columnNames);
			RemoteTabletIdHelper.write(remoteTabletId, requestBuffer);

			byte[] result = requestServer(RequestType.DOWNLOAD_TABLET, requestBuffer);
			DataBuffer resultBuffer = DataInputFactory.build(result);

			byte flag = resultBuffer.readByte();
			if(flag != 1){
				throw SQLExceptionFactory.build(resultBuffer);
			}
			
			boolean isNull = resultBuffer.readBoolean();
			if(isNull) {
				return null;
			}
			
			return new TabletData(resultBuffer.readInt(), resultBuffer.readUTF(), resultBuffer.readBoolean());
		} catch(Throwable ex) {
			throw new IOException(ex);
		} 
	}
	
	
	/**
	 * Sends pending bfile writes, then BFILE_CLOSE. The finally block closes both streams and
	 * marks the session closed even when the flush or the close request fails.
	 */
	public synchronized void close() throws IOException {
		if(closed){
			return;
		}
		try {
			if(batchWriteCount>0){
				executeBatchWrite();
			}

			// Decodes the reply with DataBuffer.wrap and buildIOException instead of the factory
			// used elsewhere.
			byte[] result = requestServer(RequestType.BFILE_CLOSE);
			DataBuffer input = DataBuffer.wrap(result);

			byte flag = input.readByte();
			if(flag != 1){
				throw buildIOException(input);
			}
		} finally {
			inputStream.close();
			outputStream.close();

			closed = true;
			hasBfileWrite = false;
		}
	}
	
	
	/**
	 * Sends no pending bfile writes. The streams are closed and the flag set only when the server
	 * reports success, so after a failure the session stays open.
	 */
	public synchronized void close4MapReduce() throws IOException {
		if(closed){
			return;
		}
		
		byte[] result = requestServer(RequestType.MAP_REDUCE_CLOSE);
		DataBuffer input = DataBuffer.wrap(result);

		byte flag = input.readByte();
		if(flag != 1){
			throw buildIOException(input);
		}

		inputStream.close();
		outputStream.close();

		closed = true;
	}

	/**
	 * Requests one block of the tablet, skipping skipCount records and returning only the listed
	 * column ids. The tablet id is written with write4MR. It returns null when the server flags no
	 * block.
	 */
	public RecordSegment readNextBlock(BaseTabletId tid,int blockId,int skipCount,int[] columnIdArray) throws IOException{
		if(closed){
			return null;
		}
		try {
			DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
			requestBuffer.setByteIndex(HEADER_SIZE);
			
			tid.write4MR(requestBuffer);
			requestBuffer.writeInt(blockId);
			requestBuffer.writeInt(skipCount);
			
			requestBuffer.writeInt(columnIdArray.length);
			for(int columnId:columnIdArray){
				requestBuffer.writeInt(columnId);
			}
			
			byte[] result = requestServer(RequestType.GET_NEXT_BLOCK, requestBuffer);
			DataBuffer resultInput = DataInputFactory.build(result);
		
			byte flag = resultInput.readByte();
			if(flag != 1){
				throw SQLExceptionFactory.build(resultInput);
			}
			boolean isNull = resultInput.readBoolean();
			if(isNull) {
				return null;
			}
			
			RecordSegment segment = new RecordSegment();
			segment.read(resultInput);
			return segment;
		} catch(Throwable ex) {
			ex.printStackTrace();
			throw new IOException(ex);
		} 
	}
	
	/**
	 * Same request and reply as readNextBlock, except that the tablet id is written with
	 * LocalTabletId.write and the request type differs.
	 */
	public RecordSegment readNextBlock4selfSQL(LocalTabletId tid,int blockId,int skipCount,int[] columnIdArray) throws IOException{
		if(closed){
			return null;
		}
		try {
			DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
			requestBuffer.setByteIndex(HEADER_SIZE);
			
			tid.write(requestBuffer);
			requestBuffer.writeInt(blockId);
			requestBuffer.writeInt(skipCount);
			
			requestBuffer.writeInt(columnIdArray.length);
			for(int columnId:columnIdArray){
				requestBuffer.writeInt(columnId);
			}
			
			byte[] result = requestServer(RequestType.GET_NEXT_BLOCK_4_SELF_SQL, requestBuffer);
			DataBuffer resultInput = DataInputFactory.build(result);
		
			byte flag = resultInput.readByte();
			if(flag != 1){
				throw SQLExceptionFactory.build(resultInput);
			}
			boolean isNull = resultInput.readBoolean();
			if(isNull) {
				return null;
			}
			
			RecordSegment segment = new RecordSegment();
			segment.read(resultInput);
			return segment;
		} catch(Throwable ex) {
			ex.printStackTrace();
			throw new IOException(ex);
		} 
	}
}
