/*
 * Implements the JDBC Connection as a client of a server reached through the streams held by
 * CloudBaseConnection. Almost every operation follows one pattern: build a DataBuffer with
 * HEADER_SIZE bytes reserved at the front, write the arguments after them, call requestServer with
 * a RequestType, then read the reply, whose first byte is 1 on success; any other value has an
 * SQLException built from the rest of the reply. Beyond standard JDBC, the class buffers bulk
 * inserts per table in MemoryRecords and opens direct socket connections to tablet servers,
 * caching them by encoded address. It also exposes bfile, lob, log-sequence, UDF and
 * administrative calls. Pending tablet and buffered work is flushed or synced before commit,
 * checkpoint and bfile lookups, and closed before the server is told to close the session. Most
 * methods turn any Throwable into an SQLException through SQLExceptionFactory.build, while several
 * administrative methods print failures and return instead.
 */
package com.ralnovik.jdbc;

import com.ralnovik.common.BASE64Decoder;
import com.ralnovik.common.ByteArrayOutputBuffer;
import com.ralnovik.common.CloudBaseConnection;
import com.ralnovik.common.DataBuffer;
import com.ralnovik.common.DataInputFactory;
import com.ralnovik.common.ObjectConverter;
import com.ralnovik.jdbc.bfile.CloudBfile;
import com.ralnovik.jdbc.bfile.CloudClientBfile;
import com.ralnovik.jdbc.lob.CloudBlob;
import com.ralnovik.jdbc.lob.CloudClob;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.ClientInfoStatus;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Executor;

/**
 * Keeps per-session client state (login data, auto-commit flag, date formats) and two caches that
 * outlive single calls: tablet server connections and per-table insert buffers. Both caches are
 * drained by commit and close.
 */
public class CloudConnection extends CloudBaseConnection implements Connection {

    /**
     * Set only by the constructor; setCatalog ignores its argument, so getCatalog returns the same
     * value for the life of the connection.
     */
    private String catalog = null;
    /**
     * Returned by getSchema; setSchema throws instead of assigning it.
     */
    private String schemaName = null;
    /**
     * Local mirror of the auto-commit mode. setAutoCommit assigns it before sending the request,
     * so getAutoCommit reports the last requested value even when the server reply is a failure.
     */
    private boolean autoCommit = true;
    /**
     * Assigned by setCheckConstraints before its request is sent, in the same way as autoCommit.
     */
    private boolean checkConstraints;
    /**
     * serverAddr and serverPort are filled only by the four-argument setLoginInfo; the
     * two-argument overload leaves them unchanged.
     */
    private String serverAddr;
    private int serverPort;
    /**
     * Compared with the literal "system" by reloadConfiguration, resetCaches and setShareQueryArea
     * to decide whether the caller may run them.
     */
    private String userName;
    private String password;
    /**
     * Sent as the third long of the handshake in connectTabletServer, after the session time and
     * sequence.
     */
    private long token;
    /**
     * Used through getDateFormat and getTimestampFormat. The setters replace the whole formatter
     * with a new SimpleDateFormat, so a formatter handed out earlier keeps its old pattern.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Cache of open tablet server connections, keyed by the encoded "host:ip:port" string that
     * connectTabletServer parses. It is created in the constructor, so unlike memoryRecordsMap it
     * is never null.
     */
    private Map<String, CloudTabletServerConnection> tabletServerConnectionMap;
    /**
     * Per-table insert buffers keyed by table name. It stays null until the first buffering insert
     * creates it, which is why close and commit test for null before iterating.
     */
    private Map<String, MemoryRecords> memoryRecordsMap;

    /**
     * The streams and session identifiers go to the base class. Login data is not part of
     * construction and must be supplied later through setLoginInfo; the insert buffer map is left
     * null until needed.
     */
    public CloudConnection(InputStream inputStream, OutputStream outputStream, long sessionTime, long sessionSequence, long token, String catalog) {
        super(inputStream, outputStream, sessionTime, sessionSequence);
        this.catalog = catalog;
        tabletServerConnectionMap = new HashMap<String, CloudTabletServerConnection>();
        this.token = token;
    }

    /**
     * Sets only the credentials; the server address and port fields keep whatever they held.
     */
    public void setLoginInfo(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }
    
    /**
     * Sets the server address and port together with the credentials. These are stored for the
     * getters and are not used to open any connection in this class.
     */
    public void setLoginInfo(String serverAddr, int serverPort, String userName, String password) {
    	this.serverAddr = serverAddr;
    	this.serverPort = serverPort;
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
    
    public String getServerAddr() {
    	return serverAddr;
    }
    
    public int getServerPort() {
    	return serverPort;
    }

    public long getToken() {
        return token;
    }
    
    /**
     * Always returns null without contacting the server, although setClientInfo does send
     * properties.
     */
    @Override
    public Properties getClientInfo() throws SQLException {
        return null;
    }

    /**
     * Always returns null, whatever the name.
     */
    @Override
    public String getClientInfo(String name) throws SQLException {
        return null;
    }

    /**
     * Request layout: an int count, then one "key=value" string per property, with a null value
     * sent as empty text. A reply byte of 1 means every property was accepted. Otherwise the reply
     * holds a count and "name=ordinal" strings. Each ordinal is matched to ClientInfoStatus in
     * enum order (0 REASON_UNKNOWN, 1 REASON_UNKNOWN_PROPERTY, 2 REASON_VALUE_INVALID, 3
     * REASON_VALUE_TRUNCATED); for example "proxy.client=2" maps proxy.client to
     * REASON_VALUE_INVALID.
     */
    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        HashMap<String, ClientInfoStatus> map = new HashMap<String, ClientInfoStatus>();
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);

            // The count comes from properties.size(), while the loop below walks
            // stringPropertyNames(); the server reads the count first and then the strings.
            requestBuffer.writeInt(properties.size());
            Set<String> keys = properties.stringPropertyNames();
            for (String key : keys) {
                String value = properties.getProperty(key);
                requestBuffer.writeUTF(key + "=" + (value != null ? value : ""));
            }

            byte[] responseBytes = requestServer(RequestType.CONNECTION_SET_CLIENT_PROPERTIES, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();
            if (responseCode == 1) {
                return;   // 1 - all success
            }
            int count = input.readInt();
            while (count-- > 0) {
                // Splitting on "=" yields more than two tokens when the name or ordinal text
                // contains "=", and such entries are skipped. An ordinal outside 0 to 3 is also
                // left out of the map.
                String[] tokens = input.readUTF().split("=");
                if (tokens.length != 2) {
                    continue;
                }
                int value = Integer.parseInt(tokens[1]);
                if (value == ClientInfoStatus.REASON_UNKNOWN.ordinal()) {
                    map.put(tokens[0], ClientInfoStatus.REASON_UNKNOWN);
                } else if (value == ClientInfoStatus.REASON_UNKNOWN_PROPERTY.ordinal()) {
                    map.put(tokens[0], ClientInfoStatus.REASON_UNKNOWN_PROPERTY);
                } else if (value == ClientInfoStatus.REASON_VALUE_INVALID.ordinal()) {
                    map.put(tokens[0], ClientInfoStatus.REASON_VALUE_INVALID);
                } else if (value == ClientInfoStatus.REASON_VALUE_TRUNCATED.ordinal()) {
                    map.put(tokens[0], ClientInfoStatus.REASON_VALUE_TRUNCATED);
                }
            }
            // This exception is thrown inside the try, so the catch below receives it and rebuilds
            // it from the same map. The caller therefore still gets the failed properties.
            throw new SQLClientInfoException(map);
        } catch (Throwable t) {
			// An empty map reaches this point when the server reported failures but none of them
			// parsed, or when an I/O or parse error hit before the first entry. In that case the
			// exception carries no property detail.
			if (map.size() > 0) {
                throw new SQLClientInfoException(map);
            }
            throw new SQLClientInfoException();
        }
    }

    /**
     * Properties extends Hashtable, so a null name or value makes put throw NullPointerException
     * before any request is built; that exception is not converted to SQLClientInfoException.
     */
    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        Properties properties = new Properties();
        properties.put(name, value);
        setClientInfo(properties);
    }
    
    /**
     * Stores the proxy under the fixed key "proxy.client" through the single-property path.
     */
    public void setClientProxy(String proxy) throws SQLClientInfoException {
        setClientInfo("proxy.client", proxy);
    }
    
    /**
     * Stores the application name under the fixed key "client.application".
     */
    public void setClientApplication(String application) throws SQLClientInfoException {
        setClientInfo("client.application", application);
    }

    /**
     * Returns true without any round trip; the timeout is ignored and the closed flag is not
     * checked.
     */
    @Override
    public boolean isValid(int timeout) throws SQLException {
        return true;
    }

    @Override
    public void clearWarnings() throws SQLException {
        //IGNORED
    }

    /**
     * Writes the bytes to the shared output stream as they are, with no header or length prefix
     * added; the caller supplies the full wire frame.
     */
    public void write(byte[] bytes) throws SQLException {
        try {
            outputStream.write(bytes);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Streams the buffer contents straight into the session output stream; any failure is wrapped
     * into an SQLException.
     */
    public void write(ByteArrayOutputBuffer contentStream) throws SQLException {
        try {
            contentStream.writeTo(outputStream);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Shutdown order: each MemoryRecords buffer is closed and the map cleared, then every cached
     * tablet server connection is closed, and only then is CLOSE_CONNECTION sent. The finally
     * block closes both session streams and sets closed even when an earlier step threw, so a
     * failed close still leaves the connection marked closed.
     */
    @Override
    public void close() throws SQLException {
        try {
            if (memoryRecordsMap != null && !memoryRecordsMap.isEmpty()) {
                Collection<MemoryRecords> mrs = memoryRecordsMap.values();
                for (MemoryRecords mr : mrs) {
                    mr.close();
                }
                memoryRecordsMap.clear();
            }
            // The tablet connections are closed but stay in the map, so a later
            // connectTabletServer for the same key would return the closed instance.
            if (!tabletServerConnectionMap.isEmpty()) {
                Collection<CloudTabletServerConnection> connections = tabletServerConnectionMap.values();
                for (CloudTabletServerConnection connection : connections) {
                    connection.close();
                }
            }

            byte[] responseBytes = requestServer(RequestType.CLOSE_CONNECTION);

            ByteArrayInputStream bais = new ByteArrayInputStream(responseBytes);
            DataInputStream dis = new DataInputStream(bais);
            byte responseCode = dis.readByte();
            if (responseCode != 1) {
                throw SQLExceptionFactory.build(dis);
            }
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        } finally {
            try {
                inputStream.close();
                outputStream.close();
            } catch (IOException e) {
                // the socket is gone already
            }
            closed = true;
        }
    }

    /**
     * Asks every cached tablet server connection to flush its pending bfile data. No request goes
     * to the main server, and an empty cache makes this a no-op.
     */
    public void bfileFlush() throws SQLException {
        try {
            if (!tabletServerConnectionMap.isEmpty()) {
                Collection<CloudTabletServerConnection> connections = tabletServerConnectionMap.values();
                for (CloudTabletServerConnection connection : connections) {
                    connection.bfileFlush();
                }
            }
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Commit runs three steps in order: flush bfile data on every tablet connection, call
     * flushAndSync on every buffered table, then send CONNECTION_COMMIT. Buffers stay in
     * memoryRecordsMap after syncing. A failure in an early step aborts the commit request itself.
     */
    @Override
    public void commit() throws SQLException {
        try {
            if (!tabletServerConnectionMap.isEmpty()) {
                Collection<CloudTabletServerConnection> connections = tabletServerConnectionMap.values();
                for (CloudTabletServerConnection connection : connections) {
                    connection.bfileFlush();
                }
            }

            if (memoryRecordsMap != null && !memoryRecordsMap.isEmpty()) {
                Collection<MemoryRecords> mrs = memoryRecordsMap.values();
                for (MemoryRecords mr : mrs) {
                    mr.flushAndSync();
                }
            }

            byte[] responseBytes = requestServer(RequestType.CONNECTION_COMMIT);
            DataInput input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();
            if (responseCode == 1) {
                // On success the reply carries a session time and sequence; they are read into
                // locals here and the inherited session fields are not reassigned by this method.
                long sessionTime = input.readLong();
                long sessionSequence = input.readLong();
            } else {
                throw SQLExceptionFactory.build(input);
            }
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Syncs each cached tablet connection through autoTabletSync before sending CHECK_POINT. On
     * success it decodes the reply into a CloudLogSequence, a value that getIncrementalLogs
     * accepts to fetch later log records.
     */
    public CloudLogSequence checkPoint() throws SQLException {
        try {
            if (!tabletServerConnectionMap.isEmpty()) {
                Collection<CloudTabletServerConnection> connections = tabletServerConnectionMap.values();
                for (CloudTabletServerConnection connection : connections) {
                    connection.autoTabletSync();
                }
            }

            byte[] responseBytes = requestServer(RequestType.CHECK_POINT);
            DataBuffer input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();
            if (responseCode == 1) {
                CloudLogSequence logSeq = new CloudLogSequence();
                logSeq.read(input);
                return logSeq;
            } else {
                throw SQLExceptionFactory.build(input);
            }
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Builds a CloudBlob with id -1 and false locally, without a server request; createBlobs, by
     * contrast, uses ids assigned by the server.
     */
    @Override
    public Blob createBlob() throws SQLException {
        try {
            return new CloudBlob(this, -1, false);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Sends one chunk for the server-side file at filePath: the path, the length, then the first
     * length bytes of chunk. It is synchronized with closeDBFileOutput, so calls on one connection
     * for the same file arrive in call order. closeDBFileOutput is sent after the last chunk.
     */
    public synchronized void insertDBFileData(String filePath, byte[] chunk, int length) throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);

            requestBuffer.writeUTF(filePath);
            requestBuffer.writeInt(length);
            requestBuffer.write(chunk, length);
            byte[] responseBytes = requestServer(RequestType.INSERT_DB_FILE_DATA, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();
            if (responseCode == 1) {
                return;
            }
            throw SQLExceptionFactory.build(input);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Sends only the path under CLOSE_DB_FILE_OUTPUT; a reply byte other than 1 becomes an
     * SQLException.
     */
    public synchronized void closeDBFileOutput(String filePath) throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);

            requestBuffer.writeUTF(filePath);
            byte[] responseBytes = requestServer(RequestType.CLOSE_DB_FILE_OUTPUT, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();
            if (responseCode == 1) {
                return;
            }
            throw SQLExceptionFactory.build(input);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Asks the server for an auto tablet sized by columns[0].size() and keyed by the first
     * record's fields, then writes the columns through the tablet server connection. Finally it
     * reports the record count back to the main server. columns must be non-empty, or columns[0]
     * throws before any request.
     */
    @Deprecated
    public synchronized void insertWithPk(String tableName, Column[] columns, char[][] firstRecord) throws SQLException {
        try {

            CloudAutoTablet autoTablet = createAutoTabletWithPk(tableName, columns[0].size(), firstRecord);
            String schemaName = autoTablet.getSchemaName();
            // The server may return a different table name from the one passed in, for example a
            // qualified one; every later step uses the returned name and schema.
            tableName = autoTablet.getTableName();
            long tabletId = autoTablet.getTabletId();
            String tabletServerName = autoTablet.getTabletServer();
            CloudTabletServerConnection conn = connectTabletServer(tabletServerName);
            conn.insertWithPk(schemaName, tableName, tabletId, columns);
            setAutoTabletRecordCount(schemaName, tableName, tabletId, columns[0].size());

        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Same three steps as insertWithPk (create tablet, write, record count), but it also passes
     * the server-assigned start sequence id to the tablet server.
     */
    @Deprecated
    public synchronized void insert(String tableName, Column[] columns) throws SQLException {
        try {
            CloudAutoTablet autoTablet = createAutoTablet(tableName, columns[0].size());
            String schemaName = autoTablet.getSchemaName();
            tableName = autoTablet.getTableName();
            long tabletId = autoTablet.getTabletId();
            long startId = autoTablet.getStartSequenceId();
            String tabletServerName = autoTablet.getTabletServer();
            CloudTabletServerConnection conn = connectTabletServer(tabletServerName);
            conn.insert(schemaName, tableName, tabletId, startId, columns);
            setAutoTabletRecordCount(schemaName, tableName, tabletId, columns[0].size());
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Nothing is sent here. The records go into the per-table MemoryRecords buffer, which is
     * created on first use, and they are pushed out later by that buffer, by commit's
     * flushAndSync, or by close.
     */
    public synchronized void insert(String tableName, Object[][] records) throws SQLException {
        try {
            if (memoryRecordsMap == null) {
                memoryRecordsMap = new HashMap<String, MemoryRecords>();
            }

            MemoryRecords mr = memoryRecordsMap.get(tableName);
            if (mr == null) {
                mr = new MemoryRecords(this, tableName);
                memoryRecordsMap.put(tableName, mr);
            }

            mr.add(records);

        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * String-row variant of the buffering insert; it shares the same per-table buffer, so Object
     * and String rows for one table land in one MemoryRecords.
     */
    public synchronized void insert(String tableName, String[][] records) throws SQLException {
        try {
            if (memoryRecordsMap == null) {
                memoryRecordsMap = new HashMap<String, MemoryRecords>();
            }

            MemoryRecords mr = memoryRecordsMap.get(tableName);
            if (mr == null) {
                mr = new MemoryRecords(this, tableName);
                memoryRecordsMap.put(tableName, mr);
            }

            mr.add(records);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * When a buffer already exists for the table, its split size is replaced by splitSize before
     * adding; otherwise a new buffer starts with that split size.
     */
    @Deprecated
    public synchronized void insert(String tableName, Object[][] records, int splitSize) throws SQLException {
        try {
            if (memoryRecordsMap == null) {
                memoryRecordsMap = new HashMap<String, MemoryRecords>();
            }

            MemoryRecords mr = memoryRecordsMap.get(tableName);
            if (mr != null) {
                mr.setSplitMaxRecordCount(splitSize);
            } else {
                mr = new MemoryRecords(this, tableName, splitSize);
                memoryRecordsMap.put(tableName, mr);
            }

            mr.add(records);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Buffers rows that supply only the named columns; the column list is passed with the rows to
     * MemoryRecords.add.
     */
    public synchronized void insert(String tableName, String[] columns, Object[][] records) throws SQLException {
        try {
            if (memoryRecordsMap == null) {
                memoryRecordsMap = new HashMap<String, MemoryRecords>();
            }

            MemoryRecords mr = memoryRecordsMap.get(tableName);
            if (mr == null) {
                mr = new MemoryRecords(this, tableName);
                memoryRecordsMap.put(tableName, mr);
            }

            mr.add(columns, records);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Combines the column-list insert with the split-size rule of the other split-size overload:
     * an existing buffer is re-sized, a new one is created with splitSize.
     */
    @Deprecated
    public synchronized void insert(String tableName, String[] columns, Object[][] records, int splitSize) throws SQLException {
        try {
            if (memoryRecordsMap == null) {
                memoryRecordsMap = new HashMap<String, MemoryRecords>();
            }

            MemoryRecords mr = memoryRecordsMap.get(tableName);
            if (mr != null) {
                mr.setSplitMaxRecordCount(splitSize);
            } else {
                mr = new MemoryRecords(this, tableName, splitSize);
                memoryRecordsMap.put(tableName, mr);
            }

            mr.add(columns, records);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * The main server chooses the target tablet server through getNextStoreTabletServer, and the
     * data files are written to it without creating an auto tablet or reporting a record count.
     */
    @Deprecated
    protected synchronized void insertTablet(String schemaName, String tableName, MemoryDataFile[] files) throws SQLException {
        try {
            String tabletServer = getNextStoreTabletServer(schemaName, tableName);
            CloudTabletServerConnection conn = connectTabletServer(tabletServer);

            conn.insert(schemaName, tableName, files);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * An empty array returns before any request, so no empty tablet is created. Otherwise it
     * creates an auto tablet for records.length rows, writes them, then reports that count.
     */
    protected synchronized void insertTablet(String tableName, Object[][] records) throws SQLException {
        try {
            if (records.length == 0) {
                return;
            }
            CloudAutoTablet autoTablet = createAutoTablet(tableName, records.length);
            String schemaName = autoTablet.getSchemaName();
            tableName = autoTablet.getTableName();
            long tabletId = autoTablet.getTabletId();
            long startId = autoTablet.getStartSequenceId();
            String tabletServerName = autoTablet.getTabletServer();
            CloudTabletServerConnection conn = connectTabletServer(tabletServerName);
            conn.insert(schemaName, tableName, tabletId, startId, records, records.length);
            setAutoTabletRecordCount(schemaName, tableName, tabletId, records.length);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Converts a count to an inclusive range: size 3 becomes rows 0 to 2, and size 0 becomes 0 to
     * -1, which the range overload treats as empty.
     */
    protected synchronized void insertTablet(String tableName, Object[][] records, int size) throws SQLException {
        insertTablet(tableName, records, 0, size - 1);
    }

    /**
     * Writes records[from..to] inclusive as one new auto tablet. For example, from 10 and to 19
     * give recordCount 10. If the write fails after the tablet was created,
     * setAutoTabletRecordCount is not reached.
     */
    protected synchronized void insertTablet(String tableName, Object[][] records, int from, int to) throws SQLException {
        CloudAutoTablet autoTablet = null;
        CloudTabletServerConnection conn = null;

        try {
            // An empty or reversed range returns before contacting the server.
            if (to < from) {
                return;
            }

            int recordCount = to - from + 1;
            autoTablet = createAutoTablet(tableName, recordCount);
            String schemaName = autoTablet.getSchemaName();
            tableName = autoTablet.getTableName();
            long tabletId = autoTablet.getTabletId();
            long startId = autoTablet.getStartSequenceId();
            String tabletServerName = autoTablet.getTabletServer();

            conn = connectTabletServer(tabletServerName);
            conn.insert(schemaName, tableName, tabletId, startId, records, from, to);
            setAutoTabletRecordCount(schemaName, tableName, tabletId, recordCount);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Returns the encoded tablet server string exactly as the server sent it; it is the same
     * "host:ip:port" form that connectTabletServer expects as its cache key.
     */
    private synchronized String getNextStoreTabletServer(String schema, String table) throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);

            requestBuffer.writeUTF(schema);
            requestBuffer.writeUTF(table);

            byte[] responseBytes = requestServer(RequestType.GET_NEXT_STORE_TABLET_SERVER, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();
            if (responseCode == 1) {
                String encodedTabletServer = input.readUTF();
                return encodedTabletServer;
            } else {
                throw SQLExceptionFactory.build(input);
            }
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Queues a delimited file for loading into the table, using the given delimiter, escaper and
     * encoding. The buffer is looked up by table name alone, the same key the row-based inserts
     * use.
     */
    public synchronized void insert(String schemaName, String tableName, String fileName, String delimiter, String escaper, String encoding) throws SQLException {
        try {
            if (memoryRecordsMap == null) {
                memoryRecordsMap = new HashMap<String, MemoryRecords>();
            }

            MemoryRecords mr = memoryRecordsMap.get(tableName);
            if (mr == null) {
                mr = new MemoryRecords(this, schemaName, tableName);
                memoryRecordsMap.put(tableName, mr);
            }

            mr.addFile(schemaName, tableName, fileName, delimiter, escaper, encoding);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Sends the table name and row count. The reply gives the schema, the resolved table name,
     * tablet id, first sequence id and encoded tablet server, which are bundled into a
     * CloudAutoTablet for the caller to route the write.
     */
    private synchronized CloudAutoTablet createAutoTablet(String tableName, int recordCount) throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            requestBuffer.writeUTF(tableName);
            requestBuffer.writeInt(recordCount);
            byte[] responseBytes = requestServer(RequestType.AUTO_TABLET_CREATE, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();
            if (responseCode == 1) {
                String schemaName = input.readUTF();
                tableName = input.readUTF();
                long tabletId = input.readLong();
                long startId = input.readLong();
                String tabletServer = input.readUTF();
                CloudAutoTablet autoTablet = new CloudAutoTablet(schemaName, tableName, tabletId, startId, tabletServer);
                return autoTablet;
            }
            throw SQLExceptionFactory.build(input);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * The first record is sent field by field: a boolean null flag, then for non-null fields the
     * length and the chars. For example {"ab", null} is written as count 2, false, 2, 'a', 'b',
     * true. The reply has the same shape as in createAutoTablet.
     */
    private synchronized CloudAutoTablet createAutoTabletWithPk(String tableName, int recordCount, char[][] firstRecord) throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            requestBuffer.writeUTF(tableName);
            requestBuffer.writeInt(recordCount);
            requestBuffer.writeInt(firstRecord.length);
            for (int i = 0; i < firstRecord.length; i++) {
                char[] value = firstRecord[i];
                requestBuffer.writeBoolean(value == null);
                if (value != null) {
                    requestBuffer.writeInt(value.length);
                    requestBuffer.write(value);
                }
            }

            byte[] responseBytes = requestServer(RequestType.AUTO_TABLET_CREATE_WITH_PK, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();
            if (responseCode == 1) {
                String schemaName = input.readUTF();
                tableName = input.readUTF();
                long tabletId = input.readLong();
                long startId = input.readLong();
                String tabletServer = input.readUTF();
                CloudAutoTablet autoTablet = new CloudAutoTablet(schemaName, tableName, tabletId, startId, tabletServer);
                return autoTablet;
            }
            throw SQLExceptionFactory.build(input);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Unlike most methods here, only a reply code of 0 is treated as a failure; any other value
     * counts as success.
     */
    private synchronized void setAutoTabletRecordCount(String schemaName, String tableName, long tabletId, int recordCount) throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            requestBuffer.writeUTF(schemaName);
            requestBuffer.writeUTF(tableName);
            requestBuffer.writeLong(tabletId);
            requestBuffer.writeInt(recordCount);
            byte[] responseBytes = requestServer(RequestType.SET_AUTO_TABLET_RECORDCOUNT, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();
            if (responseCode == 0) {
                throw SQLExceptionFactory.build(input);
            }
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Registers a new bfile and returns a client handle with length 0, holding the server-chosen
     * id, creation time, segment and tablet server. setBaseConnection ties the handle back to this
     * connection for its later requests.
     */
    public synchronized CloudBfile createBfile(String fileName) throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            requestBuffer.writeUTF(fileName);
            byte[] responseBytes = requestServer(RequestType.BFILE_CREATE, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();
            if (responseCode == 1) {
                long fileId = input.readLong();
                long timestamp = input.readLong();
                String segmentName = input.readUTF();
                String tabletServer = input.readUTF();
                CloudClientBfile bfile = new CloudClientBfile(fileId, fileName, new Timestamp(timestamp), 0, segmentName, tabletServer);
                bfile.setBaseConnection(this);
                return bfile;
            }
            throw SQLExceptionFactory.build(input);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * The server reports an existing length here. The segment and tablet server are both set to
     * the literal "ALL", rather than to values from the reply.
     */
    public CloudBfile createNfsBfile(String fileName) throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            requestBuffer.writeUTF(fileName);
            byte[] responseBytes = requestServer(RequestType.NFSBFILE_CREATE, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();
            if (responseCode == 1) {
                long fileId = input.readLong();
                long timestamp = input.readLong();
                long length = input.readLong();
                CloudClientBfile bfile = new CloudClientBfile(fileId, fileName, new Timestamp(timestamp), length, "ALL", "ALL");
                bfile.setBaseConnection(this);
                return bfile;
            }
            throw SQLExceptionFactory.build(input);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Sends all names in one request. The reply entries are read positionally, so the i-th handle
     * gets fileNames[i]; the server must answer in the same order and with the same count.
     */
    public CloudBfile[] createBfiles(String[] fileNames) throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            requestBuffer.writeInt(fileNames.length);
            for (String fileName : fileNames) {
                requestBuffer.writeUTF(fileName);
            }
            byte[] responseBytes = requestServer(RequestType.BFILE_BATCH_CREATE, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();
            if (responseCode == 1) {
                CloudClientBfile[] bfiles = new CloudClientBfile[fileNames.length];
                for (int i = 0; i < fileNames.length; i++) {
                    long fileId = input.readLong();
                    long timestamp = input.readLong();
                    String segmentName = input.readUTF();
                    String tabletServer = input.readUTF();
                    CloudClientBfile bfile = new CloudClientBfile(fileId, fileNames[i], new Timestamp(timestamp), 0, segmentName, tabletServer);
                    bfile.setBaseConnection(this);
                    bfiles[i] = bfile;
                }
                return bfiles;
            }
            throw SQLExceptionFactory.build(input);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * The whole reply, status included, is handed to ResponseHelper.read with no owning statement.
     */
    public ResultSet getTabletResultSet(String schemaName, String tableName, long tabletId) throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            requestBuffer.writeUTF(schemaName);
            requestBuffer.writeUTF(tableName);
            requestBuffer.writeLong(tabletId);
            byte[] responseBytes = requestServer(RequestType.GET_TABLET_RESULT_SET, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);
            ResultSet resultSet = ResponseHelper.read(this, null, input);
            return resultSet;
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Serializes the given log sequence, typically one returned by checkPoint, and returns the
     * matching log records as a result set.
     */
    public ResultSet getIncrementalLogs(CloudLogSequence logSeq) throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            logSeq.write(requestBuffer);
            byte[] responseBytes = requestServer(RequestType.GET_INC_LOGS, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);
            ResultSet resultSet = ResponseHelper.read(this, null, input);
            return resultSet;
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Sends the record count followed by each record's own serialization; the reply is read
     * through DataBuffer.wrap rather than DataInputFactory.
     */
    public void redoIncrementalLogs(CloudLogRecord[] logRecords) throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            requestBuffer.writeInt(logRecords.length);
            for (CloudLogRecord logRecord : logRecords) {
                logRecord.write(requestBuffer);
            }

            byte[] responseBytes = requestServer(RequestType.REDO_INC_LOGS, requestBuffer);
            DataBuffer responseBuffer = DataBuffer.wrap(responseBytes);
            byte responseCode = responseBuffer.readByte();
            if (responseCode != 1) {
                throw SQLExceptionFactory.build(responseBuffer);
            }
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Pending bfile data on every tablet connection is flushed before the lookup, so the query is
     * sent after those writes.
     */
    public ResultSet getBfiles(String fileName) throws SQLException {
        try {
            if (!tabletServerConnectionMap.isEmpty()) {
                Collection<CloudTabletServerConnection> connections = tabletServerConnectionMap.values();
                for (CloudTabletServerConnection connection : connections) {
                    connection.bfileFlush();
                }
            }
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            requestBuffer.writeUTF(fileName);
            byte[] responseBytes = requestServer(RequestType.BFILE_GETBYNAME, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);
            ResultSet resultSet = ResponseHelper.read(this, null, input);
            return resultSet;
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Flushes tablet connections, then reads count entries, each with a null flag. Entries flagged
     * null stay null in the array, so callers must check each element. Every returned handle
     * carries the requested fileId.
     */
    public CloudBfile[] getBfiles(long fileId) throws SQLException {
        try {
            if (!tabletServerConnectionMap.isEmpty()) {
                Collection<CloudTabletServerConnection> connections = tabletServerConnectionMap.values();
                for (CloudTabletServerConnection connection : connections) {
                    connection.bfileFlush();
                }
            }

            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            requestBuffer.writeLong(fileId);
            byte[] responseBytes = requestServer(RequestType.BFILES_GET_BY_ID, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();
            if (responseCode == 1) {
                int count = input.readInt();
                CloudClientBfile[] bfiles = new CloudClientBfile[count];
                for (int i = 0; i < count; i++) {
                    boolean isNull = input.readBoolean();
                    if (!isNull) {
                        String fileName = input.readUTF();
                        Timestamp timestamp = new Timestamp(input.readLong());
                        long length = input.readLong();
                        String segmentName = input.readUTF();
                        String encodedTabletServer = input.readUTF();
                        CloudClientBfile bfile = new CloudClientBfile(fileId, fileName, timestamp, length, segmentName, encodedTabletServer);
                        bfile.setBaseConnection(this);
                        bfiles[i] = bfile;
                    }
                }
                return bfiles;
            }
            throw SQLExceptionFactory.build(input);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Returns null for an empty reply; the first element itself may also be null when the server
     * flagged it, as getBfiles leaves such slots empty.
     */
    public CloudBfile getBfile(long fileId) throws SQLException {
        try {
            CloudBfile[] bfiles = getBfiles(fileId);
            if (bfiles.length == 0) {
                return null;
            }
            return bfiles[0];
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Flushes tablet connections like the other bfile lookups, then requests every bfile with an
     * empty payload.
     */
    public ResultSet getAllBfiles() throws SQLException {
        try {
            if (!tabletServerConnectionMap.isEmpty()) {
                Collection<CloudTabletServerConnection> connections = tabletServerConnectionMap.values();
                for (CloudTabletServerConnection connection : connections) {
                    connection.bfileFlush();
                }
            }

            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            byte[] responseBytes = requestServer(RequestType.BFILE_GETALL, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);
            ResultSet resultSet = ResponseHelper.read(this, null, input);
            return resultSet;
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Builds a CloudClob with id -1 and false locally, mirroring createBlob, with no server round
     * trip.
     */
    @Override
    public Clob createClob() throws SQLException {
        try {
            return new CloudClob(this, -1, false);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Each buffer contributes its first getByteIndex() bytes, so buffers must be passed after
     * writing and before any rewind. Two buffers holding 5 and 0 bytes are sent as count 2, then 5
     * plus those 5 bytes, then 0. The reply lists one id per buffer in the same order.
     */
    public Blob[] createBlobs(DataBuffer[] dataBuffers) throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            int size = dataBuffers.length;
            requestBuffer.writeInt(size);
            for (int i = 0; i < size; i++) {
                DataBuffer dataBuffer = dataBuffers[i];
                int length = dataBuffer.getByteIndex();
                requestBuffer.writeInt(length);
                requestBuffer.write(dataBuffer.getBackingBytes(), 0, length);
            }
            byte[] responseBytes = requestServer(RequestType.CONNECTION_CREATE_BLOBS, requestBuffer);
            DataBuffer responseBuffer = DataBuffer.wrap(responseBytes);
            byte responseCode = responseBuffer.readByte();
            if (responseCode == 1) {
                long[] blobIds = new long[size];
                responseBuffer.loadLongs(blobIds);
                Blob[] blobs = new Blob[size];
                for (int i = 0; i < size; i++) {
                    blobs[i] = new CloudBlob(this, blobIds[i], false);
                }
                return blobs;
            }
            throw SQLExceptionFactory.build(responseBuffer);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Same wire layout and ordering as createBlobs, but the ids become CloudClob objects.
     */
    public Clob[] createClobs(DataBuffer[] dataBuffers) throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            int size = dataBuffers.length;
            requestBuffer.writeInt(size);
            for (int i = 0; i < size; i++) {
                DataBuffer dataBuffer = dataBuffers[i];
                int length = dataBuffer.getByteIndex();
                requestBuffer.writeInt(length);
                requestBuffer.write(dataBuffer.getBackingBytes(), 0, length);
            }
            byte[] responseBytes = requestServer(RequestType.CONNECTION_CREATE_CLOBS, requestBuffer);
            DataBuffer responseBuffer = DataBuffer.wrap(responseBytes);
            byte responseCode = responseBuffer.readByte();
            if (responseCode == 1) {
                long[] clobIds = new long[size];
                responseBuffer.loadLongs(clobIds);
                Clob[] clobs = new Clob[size];
                for (int i = 0; i < size; i++) {
                    clobs[i] = new CloudClob(this, clobIds[i], false);
                }
                return clobs;
            }
            throw SQLExceptionFactory.build(responseBuffer);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Explicitly unsupported; callers get SQLFeatureNotSupportedException.
     */
    @Override
    public NClob createNClob() throws SQLException {
        throw new SQLFeatureNotSupportedException("createNClob()");
    }

    /**
     * Returns null instead of throwing.
     */
    @Override
    public SQLXML createSQLXML() throws SQLException {
        return null;
    }

    /**
     * The server assigns the statement id; the CloudStatement uses it to identify itself in later
     * requests.
     */
    @Override
    public Statement createStatement() throws SQLException {
        try {
            byte[] responseBytes = requestServer(RequestType.CONNECTION_CREATE_STATEMENT);
            DataInput input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();
            if (responseCode == 1) {
                int statementId = input.readInt();
                return new CloudStatement(this, statementId);
            }
            throw SQLExceptionFactory.build(input);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * The statement must be a CloudStatement, or the cast fails and is wrapped. The session time
     * and sequence come from the statement's own connection, not from this one, so this connection
     * can carry the cancel for a statement running on another session.
     */
    public void cancelStatement(Statement statement) throws SQLException {
        try {
            CloudStatement cstatement = (CloudStatement) statement;
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            CloudConnection targetConnection = (CloudConnection) cstatement.getConnection();
            requestBuffer.writeLong(targetConnection.sessionTime);
            requestBuffer.writeLong(targetConnection.sessionSequence);
            requestBuffer.writeInt(cstatement.statementId);
            byte[] responseBytes = requestServer(RequestType.CONNECTION_CANCEL_STATEMENT, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();
            if (responseCode == 1) {
                return;
            }
            throw SQLExceptionFactory.build(input);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * The result-set type and concurrency are ignored; a plain statement is returned.
     */
    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return createStatement();
    }

    /**
     * Type, concurrency and holdability are all ignored, as in the two-argument overload.
     */
    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return createStatement();
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw new SQLFeatureNotSupportedException("createStruct()");
    }

    /**
     * Returns null for any type name and elements.
     */
    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return null;
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return autoCommit;
    }

    @Override
    public String getCatalog() throws SQLException {
        return catalog;
    }

    /**
     * Reports CLOSE_CURSORS_AT_COMMIT regardless of setHoldability, which ignores its argument.
     */
    @Override
    public int getHoldability() throws SQLException {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    /**
     * Creates a new metadata object on every call, bound to this connection.
     */
    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return new CloudDatabaseMetaData(this);
    }

    /**
     * Asks the server each time instead of caching the level set by setTransactionIsolation.
     */
    @Override
    public int getTransactionIsolation() throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            byte[] responseBytes = requestServer(RequestType.GET_TRANSACTION_ISOLATION, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();
            if (responseCode == 1) {
                int level = input.readInt();
                return level;
            }
            throw SQLExceptionFactory.build(input);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }
    
    /**
     * Returns false both when the reply code is not 1 and when any exception occurs, so false can
     * mean either "not enabled" or "request failed".
     */
    public boolean getBfileUfsStore() throws SQLException {
    	try {
    		DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
    		requestBuffer.setByteIndex(HEADER_SIZE);
    		byte[] responseBytes = requestServer(RequestType.IS_BFILE_UFS_STORE, requestBuffer);
    		DataBuffer input = DataInputFactory.build(responseBytes);
    		if(input.readByte() != 1)
    			return false;
    		else {
    			Boolean ufsStore=input.readBoolean();
    			return ufsStore;
    		}
    	}
    	catch(Throwable e) {
    		return false;
    	}
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return null;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return null;
    }

    /**
     * The closed flag set by close takes priority; otherwise the answer comes from the state of
     * the inherited socket.
     */
    @Override
    public boolean isClosed() throws SQLException {
        if (closed) {
            return true;
        } else {
            if (!socket.isClosed() || !socket.isConnected()) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return false;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new SQLFeatureNotSupportedException("isWrapperFor(Class<?> iface)");
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new SQLFeatureNotSupportedException("unwrap()");
    }

    /**
     * Returns null rather than the SQL text.
     */
    @Override
    public String nativeSQL(String sql) throws SQLException {
        return null;
    }

    /**
     * The reply gives the statement id, the bind variable count and a cursor id, all of which are
     * passed to the CloudCallableStatement.
     */
    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            requestBuffer.writeUTF(sql);
            byte[] responseBytes = requestServer(RequestType.CONNECTION_CALLABLE_STATEMENT, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();
            if (responseCode == 1) {
                int statementId = input.readInt();
                int bindVarCount = input.readInt();
                int cursorId = input.readInt();
                return new CloudCallableStatement(this, statementId, sql, cursorId, bindVarCount);
            }
            throw SQLExceptionFactory.build(input);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Returns null rather than a statement.
     */
    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return null;
    }

    /**
     * Returns null rather than a statement.
     */
    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return null;
    }

    /**
     * Delegates with NO_GENERATED_KEYS, so the server prepares the SQL without key retrieval.
     */
    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return prepareStatement(sql, Statement.NO_GENERATED_KEYS);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            requestBuffer.writeUTF(sql);
            requestBuffer.writeInt(autoGeneratedKeys);

            byte[] responseBytes = requestServer(RequestType.CONNECTION_PREPARED_STATEMENT, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();
            if (responseCode == 1) {
                int statementId = input.readInt();

                int bindVarCount = input.readInt();
                byte[] bindVariableTypes = new byte[bindVarCount];
                input.readFully(bindVariableTypes);

                int cursorId = input.readInt();
                CloudPreparedStatement statement = new CloudPreparedStatement(this, statementId, sql, bindVariableTypes, cursorId);
                statement.autoGeneratedKeys = autoGeneratedKeys;
                return statement;
            }
            throw SQLExceptionFactory.build(input);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Key selection by column index is rejected with SQLFeatureNotSupportedException.
     */
    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        throw new SQLFeatureNotSupportedException("prepareStatement with columnIndexes not supported");
    }

    /**
     * Type and concurrency are dropped; this behaves exactly like prepareStatement(sql).
     */
    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return prepareStatement(sql, Statement.NO_GENERATED_KEYS);
    }

    /**
     * Unlike the three-argument overload, passing holdability as well makes this throw.
     */
    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        throw new SQLFeatureNotSupportedException("prepareStatement with resultSetType, resultSetConcurrency and resultSetHoldability not supported");
    }

    /**
     * Key selection by column name is rejected, like the column-index form.
     */
    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        throw new SQLFeatureNotSupportedException("prepareStatement with columnNames not supported");
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        //IGNORED
    }

    /**
     * Sends CONNECTION_ROLLBACK only. Buffered MemoryRecords and tablet connections are not
     * touched, so rows buffered by insert stay queued.
     */
    @Override
    public void rollback() throws SQLException {
        try {
            byte[] responseBytes = requestServer(RequestType.CONNECTION_ROLLBACK);
            DataInput input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();
            if (responseCode == 1) {
                long sessionTime = input.readLong();
                long sessionSequence = input.readLong();
            } else {
                throw SQLExceptionFactory.build(input);
            }
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Savepoints are not supported; this returns without doing anything.
     */
    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        //IGNORED
    }

    /**
     * See autoCommit: the field changes before the server answers.
     */
    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        try {
            this.autoCommit = autoCommit;
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            requestBuffer.writeBoolean(autoCommit);
            byte[] responseBytes = requestServer(RequestType.CONNECTION_SET_AUTO_COMMIT, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();
            if (responseCode == 1) {
                return;
            }
            throw SQLExceptionFactory.build(input);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Mirrors setAutoCommit: the field is assigned first, then the flag is sent under
     * CONNECTION_SET_CHECK_CONSTRAINTS.
     */
    public void setCheckConstraints(boolean checkConstraints) throws SQLException {
        try {
            this.checkConstraints = checkConstraints;
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            requestBuffer.writeBoolean(checkConstraints);
            byte[] responseBytes = requestServer(RequestType.CONNECTION_SET_CHECK_CONSTRAINTS, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();
            if (responseCode == 1) {
                return;
            }
            throw SQLExceptionFactory.build(input);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        //IGNORED
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        //IGNORED
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        //IGNORED
    }

    /**
     * Returns null, so rollback(Savepoint) and releaseSavepoint always receive null from this
     * class.
     */
    @Override
    public Savepoint setSavepoint() throws SQLException {
        return null;
    }

    /**
     * Returns null for any name.
     */
    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        return null;
    }

    /**
     * The level is forwarded unchanged; the server decides which JDBC levels it accepts.
     */
    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            requestBuffer.writeInt(level);
            byte[] responseBytes = requestServer(RequestType.SET_TRANSACTION_ISOLATION, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();
            if (responseCode == 1) {
                return;
            }
            throw SQLExceptionFactory.build(input);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        //IGNORED
    }


    /**
     * Asks the server to shut down; success is a reply byte of 1, and the session streams are not
     * closed here.
     */
    public void shutDownServer() throws SQLException {
        try {
            byte[] responseBytes = requestServer(RequestType.CONNECTION_SHUT_DOWN_SERVER);
            DataInput input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();
            if (responseCode == 1) {
                return;
            }
            throw SQLExceptionFactory.build(input);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Sends schema, table and the threshold value; the server applies it.
     */
    public void setTabletSplitThreshold(String schemaName, String tableName, int splitThreshold) throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            requestBuffer.writeUTF(schemaName);
            requestBuffer.writeUTF(tableName);
            requestBuffer.writeInt(splitThreshold);
            byte[] responseBytes = requestServer(RequestType.CONNECTION_SET_TABLET_SPLIT_THRESHOLD, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();
            if (responseCode == 1) {
                return;
            }
            throw SQLExceptionFactory.build(input);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Throws the unchecked UnsupportedOperationException rather than SQLException, so SQLException
     * handlers will not catch it.
     */
    @Override
    public void setSchema(String string) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getSchema() throws SQLException {
        return this.schemaName;
    }

    /**
     * Also throws UnsupportedOperationException; the executor is never used.
     */
    @Override
    public void abort(Executor exctr) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The executor is ignored. The value is a socket read timeout in milliseconds, and anything
     * below 5000 is rejected, so 5000 is the smallest accepted value. It applies only to the
     * inherited socket, not to cached tablet server sockets.
     */
    @Override
    public void setNetworkTimeout(Executor exctr, int i) throws SQLException {
        if (i < 5000) {
            throw new SQLException("Network timeout must greater than 5 seconds.");
        }

        try {
            socket.setSoTimeout(i);
        } catch (SocketException e) {
            throw new SQLException(e);
        }
    }

    /**
     * Reads the timeout back from the inherited socket, in milliseconds; 0 means no timeout under
     * the socket API.
     */
    @Override
    public int getNetworkTimeout() throws SQLException {
        try {
            return socket.getSoTimeout();
        } catch (SocketException e) {
            throw new SQLException(e);
        }
    }

    /**
     * On success the value is read as a single long following the status byte.
     */
    public long getHdfsDataBlockSize() throws SQLException {
        try {
            byte[] responseBytes = requestServer(RequestType.GET_HDFS_DATA_BLOCK_SIZE);
            DataBuffer input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();
            if (responseCode == 1) {
                return input.readLong();
            } else {
                throw SQLExceptionFactory.build(input);
            }
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }
    
    /**
     * The status byte is read but not checked, so a failure reply is parsed as if it carried text.
     * Any exception is printed and null is returned.
     */
    public String getCpuInfo() {
        try {
            byte[] responseBytes = requestServer(RequestType.GET_CPU_INFO);
            DataBuffer input = DataInputFactory.build(responseBytes);
            input.readByte();
            return input.readUTF();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Reads count strings without checking the status byte. A string that fails to read is
     * skipped, but the count still drops, so the loop always ends after count attempts and the
     * array can be shorter than count. A zero or negative count yields an empty array, and an
     * outer failure yields null.
     */
    public String[] getDfsStatus() {
        try {
            byte[] responseBytes = requestServer(RequestType.GET_INFO_FROM_HDFS);
            DataBuffer input = DataInputFactory.build(responseBytes);
            input.readByte();
            ArrayList<String> infos = new ArrayList<String>();
            int count = input.readInt();
            while (count > 0) {
                try {
                    infos.add(input.readUTF());
                } catch (IOException ee) {
                }
                count--;
            }
            return infos.toArray(new String[0]);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return null;
    }
    
    /**
     * The int parameter shadows the catalog field, so the server receives this number, not the
     * connection's catalog. Parsing and failure handling match getDfsStatus.
     */
    public String[] getConfigOptions(int catalog) {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            requestBuffer.writeInt(catalog);
            byte[] responseBytes = requestServer(RequestType.GET_CONFIG_OPTIONS, requestBuffer);
            DataBuffer input = DataInputFactory.build(responseBytes);
            input.readByte();
            ArrayList<String> infos = new ArrayList<String>();
            int count = input.readInt();
            while (count > 0) {
                try {
                    infos.add(input.readUTF());
                } catch (IOException ee) {
                }
                count--;
            }
            return infos.toArray(new String[0]);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Same reply parsing as getDfsStatus: no status check, skipped unreadable entries, and null on
     * an outer failure.
     */
    public String[] getSystemOverview() {
        try {
            byte[] responseBytes = requestServer(RequestType.GET_SYSTEM_OVERVIEW);
            DataBuffer input = DataInputFactory.build(responseBytes);
            input.readByte();
            ArrayList<String> infos = new ArrayList<String>();
            int count = input.readInt();
            while (count > 0) {
                try {
                    infos.add(input.readUTF());
                } catch (IOException ee) {
                }
                count--;
            }
            return infos.toArray(new String[0]);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return null;
    }
    
    /**
     * The reply is not read; failures are printed and not reported to the caller.
     */
    public void executeGC() {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            requestServer(RequestType.EXECUTE_GC, requestBuffer);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    public void reloadConfiguration() throws SQLException {
    	// The check runs before any request. A null userName also fails it, because
    	// "system".equals(null) is false.
    	if(!"system".equals(userName))
    		throw new SQLException("Operation not permitted with nonprivileged user.");
        // Once past the user check, request failures are printed and swallowed, so the caller
        // cannot tell whether the reload happened.
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            requestServer(RequestType.RELOAD_CONFIGURATION, requestBuffer);
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }
    
    /**
     * Same user gate as reloadConfiguration. The reply is ignored and exceptions are printed, not
     * thrown.
     */
    public void resetCaches() throws SQLException {
    	if (!"system".equals(userName))
    		throw new SQLException("Operation not permitted for user: " + userName);
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            requestServer(RequestType.CLEAR_CACHE, requestBuffer);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Restricted to the "system" user. The flag is sent as one boolean, and request failures are
     * printed, not thrown.
     */
    public void setShareQueryArea(boolean shareQueryArea) throws SQLException {
        if (!"system".equals(userName))
            throw new SQLException("Operation not permitted for user: " + userName);

        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            requestBuffer.writeBoolean(shareQueryArea);
            requestServer(RequestType.DATABASE_SET_SHARE_QUERYAREA, requestBuffer);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Returns the server's listing of running SQL as a result set built by ResponseHelper from the
     * full reply.
     */
    public ResultSet getRunningSql() throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);

            byte[] responseBytes = requestServer(RequestType.GET_RUNNING_SQL, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);

            ResultSet resultSet = ResponseHelper.read(this, null, input);
            return resultSet;
        } catch(Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }
    
    /**
     * Identifies a statement by session id, session sequence and statement id, the same triple
     * cancelStatement sends. The reply is a count followed by that many strings.
     */
    public String[] getRunningTask(long sessionId, long sessionSequence, int statementId) throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            requestBuffer.writeLong(sessionId);
            requestBuffer.writeLong(sessionSequence);
            requestBuffer.writeInt(statementId);

            byte[] responseBytes = requestServer(RequestType.GET_RUNNING_TASK, requestBuffer);
            DataBuffer input = DataInputFactory.build(responseBytes);

            byte responseCode = input.readByte();
            if (responseCode == 1) {
                int size = input.readInt();

                String[] infos = new String[size];

                for (int i = 0; i < size; i++) {
                    infos[i] = input.readUTF();
                }
                return infos;
            }
            throw SQLExceptionFactory.build(input);
        } catch(Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }
    
    /**
     * A reply code other than 1 returns null here instead of throwing, so callers must handle
     * null.
     */
    public String[] getSQLHistorys(int type, int count) throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            requestBuffer.writeInt(type);
            requestBuffer.writeInt(count);

            byte[] responseBytes = requestServer(RequestType.DATABASE_GET_SQL_HISTORYS, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);

            byte responseCode = input.readByte();
            if (responseCode == 1) {
                int size = input.readInt();

                String[] historys = new String[size];

                for (int i = 0; i < size; i++) {
                    historys[i] = input.readUTF();
                }
                return historys;
            }
            return null;
        } catch(Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }
    
    /**
     * A failed reply yields a text message naming the inherited server field instead of an
     * exception.
     */
    public String getRuntimeReport() throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);

            byte[] responseBytes = requestServer(RequestType.DATABASE_GET_RUNTIME_REPORT, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);

            byte responseCode = input.readByte();
            if (responseCode == 1) {
            	String report = input.readUTF();
                return report;            
            }
            
            return "Can not get runtime report from database " + server;
        } catch(Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Each user is sent as three strings, which are joined with commas: "a", "b", "c" become
     * "a,b,c".
     */
    public String[] getOnlineUser() throws SQLException {
        try {
            byte[] responseBytes = requestServer(RequestType.GET_ONLINE_USER);

            DataBuffer input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();
            if (responseCode == 1) {
                int size = input.readInt();
                String[] infos = new String[size];

                for (int i = 0; i < size; i++) {
                    infos[i] = input.readUTF();
                    infos[i] += ",";
                    infos[i] += input.readUTF();
                    infos[i] += ",";
                    infos[i] += input.readUTF();
                }
                return infos;
            }
            throw SQLExceptionFactory.build(input);
        }
        catch(Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Returns the cached connection for the key when present. Otherwise the key must split on ":"
     * into exactly three tokens: host name, Base64 raw IP bytes and port. InetAddress.getByAddress
     * pairs the name with the decoded bytes without a DNS lookup, and needs 4 or 16 bytes. A bad
     * port text throws NumberFormatException.
     */
    public synchronized CloudTabletServerConnection connectTabletServer(String encodedTabletServer) throws IOException {
        CloudTabletServerConnection conn = tabletServerConnectionMap.get(encodedTabletServer);
        if (conn != null) {
            return conn;
        }

        StringTokenizer tokenizer = new StringTokenizer(encodedTabletServer, ":");
        int tokenCount = tokenizer.countTokens();
        if (tokenCount != 3) {
            throw new IOException("bad server address");
        }

        String hostName = tokenizer.nextToken();
        String rawIpText = tokenizer.nextToken();
        byte[] rawIp = BASE64Decoder.get().decode(rawIpText);

        InetAddress inetAddress = InetAddress.getByAddress(hostName, rawIp);
        int portNumber = Integer.parseInt(tokenizer.nextToken());

        Socket socket = null;
        // Only NoRouteToHostException is turned into a message naming host and port; other connect
        // failures propagate as they are.
        try {
            socket = new Socket(inetAddress, portNumber);
        } catch (NoRouteToHostException nre) {
            throw new IOException("Cannot connect to " + hostName + ":" + portNumber);
        }
        OutputStream socketOutput = socket.getOutputStream();

        // Send and receive buffers are set to 128 KiB each on this socket.
        socket.setSendBufferSize(1024 * 128);
        socket.setReceiveBufferSize(1024 * 128);

        // Nine bytes are reserved for the header: one message-type byte, a four-byte payload
        // length and a four-byte request code.
        DataBuffer requestBuffer = new DataBuffer(9);
        requestBuffer.setByteIndex(9);

        requestBuffer.writeLong(this.sessionTime);
        requestBuffer.writeLong(this.sessionSequence);
        requestBuffer.writeLong(token);

        // header: message type, payload length, request code
        int byteIndex = requestBuffer.getByteIndex();
        requestBuffer.setByteIndex(0);
        requestBuffer.write(2);
        // The length excludes the type byte and the length field itself. The payload is three
        // longs, so byteIndex is 9 + 24 = 33 and the value written is 28, which covers the request
        // code and the 24 bytes.
        requestBuffer.writeInt(byteIndex - 5);
        requestBuffer.writeInt(RequestType.TABLET_SERVER_CONNECT);
        requestBuffer.setByteIndex(byteIndex);

        socketOutput.write(requestBuffer.getBackingBytes(), 0, requestBuffer.getByteIndex());
        socketOutput.flush();

        InputStream socketInput = socket.getInputStream();
        DataInputStream dis = new DataInputStream(socketInput);
        // The reply length includes its own four bytes, so the remainder is capacity - 4. A
        // capacity of 21 leaves 17 bytes, enough for one status byte and two longs.
        int capacity = dis.readInt();
        int needRead = capacity - 4;
        byte[] inputBytes = new byte[needRead];

        // read may return fewer bytes than asked, so the loop repeats until the full reply is in;
        // end of stream before that becomes an EOFException.
        for (int totalRead = 0; totalRead < needRead; ) {
            int read = dis.read(inputBytes, totalRead, needRead - totalRead);
            if (read < 0) {
                throw new EOFException();
            }
            totalRead += read;
        }

        DataInput input = DataInputFactory.build(inputBytes);
        byte responseCode = input.readByte();
        // On success the tablet server's own session time and sequence go into the new connection,
        // which is cached under the encoded key so later calls reuse it.
        if (responseCode == 1) {
            long sessionTime = input.readLong();
            long sessionSequence = input.readLong();
            conn = new CloudTabletServerConnection(socketInput, socketOutput, sessionTime, sessionSequence, this);
            conn.setServer(encodedTabletServer);
            tabletServerConnectionMap.put(encodedTabletServer, conn);
            return conn;
        }

        // On failure the server's error is read before both streams are closed, then carried as
        // the cause of an IOException, since this method declares only IOException.
        SQLException sqlException = SQLExceptionFactory.build(input);
        socketInput.close();
        socketOutput.close();

        throw new IOException(sqlException);
    }

    /**
     * Returns the server's cache listing through ResponseHelper, with no owning statement.
     */
    public ResultSet getCache() throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);

            byte[] responseBytes = requestServer(RequestType.GET_CACHE, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);

            ResultSet resultSet = ResponseHelper.read(this, null, input);
            return resultSet;
        } catch(Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Sends the class name, the byte count as a long, then the class bytes. The reply is not
     * checked, so only transport errors surface.
     */
    public void createUDF(String className, byte[] classData) throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            requestBuffer.writeUTF(className);

            requestBuffer.writeLong(classData.length);
            requestBuffer.writeBytes(classData, classData.length);
            requestServer(RequestType.CREATE_UDF, requestBuffer);
        } catch(Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Sends only the class name; as in createUDF, the reply is not inspected.
     */
    public void deleteUDF(String className) throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            requestBuffer.writeUTF(className);

            requestServer(RequestType.DELETE_UDF, requestBuffer);
        } catch(Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Returns the registered UDF class names as a result set.
     */
    public ResultSet getUdfName() throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);

            byte[] responseBytes = requestServer(RequestType.GET_UDF_CLASS_NAME, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);

            ResultSet resultSet = ResponseHelper.read(this, null, input);
            return resultSet;
        } catch(Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * A reply code other than 1 becomes an IOException with no message, so the server's error text
     * is not read.
     */
    public String[] getUdfMethodNames(String className) throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);
            requestBuffer.writeUTF(className);

            byte[] responseBytes = requestServer(RequestType.GET_UDF_METHOD_NAMES, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);

            byte responseCode = input.readByte();
            if (responseCode == 1) {
                int size = input.readInt();

                String[] methods = new String[size];
                for (int i = 0; i < size; i++) {
                    methods[i] = input.readUTF();
                }

                return methods;
            }

            throw new IOException();
        } catch(Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * The reply lists the master thread names, then for each tablet server a count and its names.
     * They are flattened into one comma-terminated string whose first number counts the master
     * plus servers. For example, master ["m1"] and one server with ["t1","t2"] give
     * "2,1,m1,2,t1,t2,".
     */
    public String getThreadInfo() throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);

            byte[] responseBytes = requestServer(RequestType.GET_THREAD_INFO, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);

            byte responseCode = input.readByte();
            if (responseCode == 1) {
                int masterSize = input.readInt();

                String[] masterThreadNames = new String[masterSize];
                for (int i = 0; i < masterSize; i++) {
                    masterThreadNames[i] = input.readUTF();
                }

                int serverSize = input.readInt();

                int[] tabletServerThreadNumber = new int[serverSize];
                String[][] tabletServerThreadNames = new String[serverSize][];

                for (int i = 0; i < serverSize; i++) {
                    tabletServerThreadNumber[i] = input.readInt();
                    tabletServerThreadNames[i] = new String[tabletServerThreadNumber[i]];

                    for (int j = 0; j < tabletServerThreadNumber[i]; j++) {
                        tabletServerThreadNames[i][j] = input.readUTF();
                    }
                }

                String result = "" + (serverSize + 1) + "," + masterSize + ",";
                for (int i = 0; i < masterSize; i++) {
                    result += masterThreadNames[i] + ",";
                }

                for (int i = 0; i < serverSize; i++) {
                    result += tabletServerThreadNumber[i] + ",";

                    for (int j = 0; j < tabletServerThreadNumber[i]; j++) {
                        result += tabletServerThreadNames[i][j] + ",";
                    }
                }

                return result;
            }

            throw new IOException();
        } catch(Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Combines the two reply strings as "version, buildtime"; a non-success code raises a bare
     * IOException.
     */
    public String getServerVersion() throws SQLException {
        try {
            DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);

            byte[] responseBytes = requestServer(RequestType.GET_SERVER_VERSION, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);

            byte responseCode = input.readByte();
            if (responseCode != 1) {
                throw new IOException();
            }

            String version = input.readUTF();
            String buildtime = input.readUTF();

            return version + ", " + buildtime;
        } catch(Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /**
     * Reads a single long total after the status byte.
     */
    public long getBfileTableTotalLength() throws SQLException {
        try {
            byte[] responseBytes = requestServer(RequestType.GET_BFILE_TABLE_TOTAL_LENGTH);
            DataBuffer input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();
            if (responseCode == 1) {
                return input.readLong();
            }
            throw SQLExceptionFactory.build(input);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }
    /**
     * Same layout as getBfileTableTotalLength: status byte, then one long.
     */
    public long getBfileContentTableTotalLength() throws SQLException {
        try {
            byte[] responseBytes = requestServer(RequestType.GET_BFILE_CONTENT_TABLE_TOTAL_LENGTH);
            DataBuffer input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();
            if (responseCode == 1) {
                return input.readLong();
            }
            throw SQLExceptionFactory.build(input);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }
    /**
     * The reply is a count followed by that many longs, one per segment, in server order.
     */
    public long[] getBfileContentTableEveryLength() throws SQLException {
        try {
            byte[] responseBytes = requestServer(RequestType.GET_BFILE_CONTENT_TABLE_EVERY_LENGTH);
            DataBuffer input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();            
            if (responseCode == 1) {
            	int size = input.readInt();
            	long[] segLengths=new long[size];
            	for(int i=0;i<size;i++)
            		segLengths[i] = input.readLong();
                return segLengths;
            }
            throw SQLExceptionFactory.build(input);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }    
    /**
     * Returns the raw reply bytes, status byte included, without checking them. Exceptions are not
     * wrapped, so callers see IOException or SQLException directly.
     */
    public byte[] getCloudInputSplit(String schemaName, String tableName) throws IOException, SQLException {
        DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
        requestBuffer.setByteIndex(HEADER_SIZE);

        requestBuffer.writeUTF(schemaName);
        requestBuffer.writeUTF(tableName);
        byte[] responseBytes = requestServer(RequestType.GET_INFO_FOR_MAP_REDUCE, requestBuffer);
        return responseBytes;
    }

    /**
     * Returns the current formatter instance; a later setDateFormat replaces it rather than
     * changing this object.
     */
    public DateFormat getDateFormat() {
        return dateFormat;
    }

    /**
     * The pattern string must be valid for SimpleDateFormat, which throws IllegalArgumentException
     * otherwise.
     */
    public void setDateFormat(String dateFormat) {
        this.dateFormat = new SimpleDateFormat(dateFormat);
    }

    public DateFormat getTimestampFormat() {
        return timestampFormat;
    }

    /**
     * Replaces the timestamp formatter; the default pattern keeps milliseconds.
     */
    public void setTimestampFormat(String timestampFormat) {
        this.timestampFormat = new SimpleDateFormat(timestampFormat);
    }
    
    /**
     * A single key value becomes one row with one column.
     */
    public ResultSet getRecordByPk(String schemaName, String tableName, Object pk) throws SQLException {
    	Object[][] pkRows = {{pk}};
    	return getRecordsByPks(schemaName, tableName, pkRows);
    }
    
    /**
     * A composite key becomes one row whose columns are the array elements.
     */
    public ResultSet getRecordByPk(String schemaName, String tableName, Object[] pk) throws SQLException {
    	Object[][] pkRows = {pk};
    	return getRecordsByPks(schemaName, tableName, pkRows);
    }
    
    /**
     * Each value becomes its own one-column row, so {1, 2} looks up two single-column keys.
     */
    public ResultSet getRecordsByPks(String schemaName, String tableName, Object[] pks) throws SQLException {
    	Object[][] pkRows = new Object[pks.length][1];
    	for(int i = 0; i<pks.length;i++ ) {
    		pkRows[i][0] = pks[i];
    	}
    	return getRecordsByPks(schemaName, tableName, pkRows);
    }
    
    /**
     * A null schema is sent as empty text. The column count comes from pks[0].length, so every row
     * must have the same length as the first. An empty array fails on pks[0], and that error is
     * printed and then wrapped.
     */
    public ResultSet getRecordsByPks(String schemaName, String tableName, Object[][] pks) throws SQLException {
    	if(schemaName == null)
    		schemaName = "";
        try {
        	DataBuffer requestBuffer = createRequestBuffer();
        	requestBuffer.writeUTF(schemaName);
        	requestBuffer.writeUTF(tableName);
        	requestBuffer.writeInt(pks.length);
        	requestBuffer.writeInt(pks[0].length);
        	for(int i=0;i<pks.length;i++) {
        		for(int j=0;j<pks[i].length; j++) {
        			// Each key value is serialized by ObjectConverter, which writes its type along
        			// with the value.
        			ObjectConverter.write(pks[i][j], requestBuffer);
        		}
        	}
            byte[] responseBytes = requestServer(RequestType.TABLE_GET_RECORDS_BY_PKS, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);
            ResultSet resultSet = ResponseHelper.read(this, null, input);
            return resultSet;
        } catch (Throwable t) {
        	t.printStackTrace();
            throw SQLExceptionFactory.build(t);
        }
    }
    
    /**
     * Sends each key and value as UTF strings, and on success fills the map with one int per
     * server name from the reply. A non-success reply or an IOException is printed, and the map
     * returned is empty or partly filled; other exceptions are not caught.
     */
    public Map<String, Integer> updateConfig(Map<String, String> currentConfig) {
    	Map<String, Integer> resultset=new HashMap<String, Integer>();
        try {
        	DataBuffer requestBuffer = new DataBuffer(HEADER_SIZE);
            requestBuffer.setByteIndex(HEADER_SIZE);

        	int count=currentConfig.size();
        	requestBuffer.writeInt(count);
        	Set<String> keys = currentConfig.keySet();
        	for(String s : keys) {
        		requestBuffer.writeUTF(s);
        		requestBuffer.writeUTF(currentConfig.get(s));
        	}
        	
        	byte[] responseBytes = requestServer(RequestType.WRITE_CONFIG_OPTIONS, requestBuffer);
        	DataBuffer input = DataInputFactory.build(responseBytes);
            byte responseCode = input.readByte();
            
            if (responseCode == 1) {
            	String server;
            	int value;
            	count = input.readInt();
            	for (int i = 0; i<count; i++) {
            		server=input.readUTF();
            		value=input.readInt();
            		resultset.put(server, value);
            	}
            }
            else
            	throw new IOException();
        	return resultset;
        } catch (IOException e) {
        	e.printStackTrace();
        }
        return resultset;
    }
}
