/*
 * run() serves one socket. Each frame is a type byte, a length and a body whose first int is the
 * request type, followed by 16 bytes of session time and sequence except on login and
 * tablet-server connect. answer() dispatches on the type and writes into a reply that already
 * holds the success byte; any throwable rewinds the reply to just after the length and writes byte
 * 0, a "RALNOVIK-" code and the message. Query results are read fully into Cursor objects kept
 * under statement id and cursor id, which later fetch requests page through by row number. Changes
 * from non-queries are kept per session and move into the server's change log only when their
 * transaction commits.
 */
package com.ralnovik.server;

import com.ralnovik.common.DataBuffer;
import com.ralnovik.common.Encrypter;
import com.ralnovik.common.ObjectConverter;
import com.ralnovik.common.StringUtil;
import com.ralnovik.common.conf.CloudVersion;
import com.ralnovik.jdbc.CloudLogRecord;
import com.ralnovik.jdbc.CloudSplitMetaData;
import com.ralnovik.jdbc.RemoteBaseTabletId;
import com.ralnovik.jdbc.RemoteLocalTabletId;
import com.ralnovik.jdbc.RemoteTabletId;
import com.ralnovik.jdbc.RemoteTabletIdHelper;
import com.ralnovik.jdbc.bfile.CloudClientBfile;
import com.ralnovik.jdbc.lob.CloudBlob;
import com.ralnovik.jdbc.lob.CloudClob;

import static com.ralnovik.jdbc.RequestType.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.BatchUpdateException;
import java.sql.ClientInfoStatus;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN: one client connection of the stand-in server (see CloudServer). It reads one request
 * frame at a time, answers it from its own H2 session and writes one reply frame.
 */
class ServerSession implements Runnable {

	/** 一个打开的服务器端游标: 列的描述和取出的全部行 */
	class Cursor {
		final String sql;
		final String[] names;
		final int[] types;
		final String[] typeNames;
		final int[] precisions;
		final int[] scales;
		final String[] classNames;
		final List<Object[]> rows = new ArrayList<Object[]>();
		// the table that the first column comes from, if any
		String schema;
		String table;

		Cursor(String sql, int columnCount) {
			this.sql = sql;
			names = new String[columnCount];
			types = new int[columnCount];
			typeNames = new String[columnCount];
			precisions = new int[columnCount];
			scales = new int[columnCount];
			classNames = new String[columnCount];
		}

		/** 读出结果集; marker 加在每个列名后(生成的键) */
		Cursor(String sql, ResultSet resultSet, String marker) throws SQLException {
			this(sql, resultSet.getMetaData().getColumnCount());
			ResultSetMetaData meta = resultSet.getMetaData();
			if (names.length > 0) {
				schema = meta.getSchemaName(1);
				table = meta.getTableName(1);
			}
			for (int i = 0; i < names.length; i++) {
				names[i] = meta.getColumnLabel(i + 1) + marker;
				types[i] = sqlType(meta.getColumnType(i + 1));
				typeNames[i] = meta.getColumnTypeName(i + 1);
				precisions[i] = meta.getPrecision(i + 1);
				scales[i] = meta.getScale(i + 1);
				classNames[i] = meta.getColumnClassName(i + 1);
			}
			while (resultSet.next()) {
				Object[] row = new Object[names.length];
				for (int i = 0; i < row.length; i++) {
					// dates go through java.time, so that those before 1582 keep their calendar fields
					row[i] = fromDatabase(types[i] == Types.DATE ? resultSet.getObject(i + 1, LocalDate.class)
							: types[i] == Types.TIMESTAMP ? resultSet.getObject(i + 1, LocalDateTime.class)
									: resultSet.getObject(i + 1), types[i]);
				}
				rows.add(row);
			}
			resultSet.close();
		}
	}

	static final String AUTO_KEY = "__RALNOVIK_AUTO_KEY__";

	private final CloudServer server;
	private final Socket socket;
	private Connection connection;
	private long sessionTime;
	private long sessionSequence;
	private String user;
	private final long loginTime = System.currentTimeMillis();
	/** 正在执行的语句: 语句 id, SQL, 开始时间 */
	private volatile Object[] running;
	private boolean shutdown;
	private final Map<Integer, Statement> statements = new ConcurrentHashMap<Integer, Statement>();
	private final Map<Integer, String> preparedSql = new HashMap<Integer, String>();
	final Map<String, String> clientInfo = new ConcurrentHashMap<String, String>();
	/** 客户端可设的属性 */
	private static final Set<String> CLIENT_PROPERTIES = new HashSet<String>(Arrays.asList("ApplicationName",
			"ClientUser", "ClientHostname", "proxy.client", "client.application"));
	private final Map<Long, Cursor> cursors = new HashMap<Long, Cursor>();
	private final Map<Integer, Integer> generatedKeys = new HashMap<Integer, Integer>();
	private int lastStatementId;
	/** 这个会话还没提交的修改, 提交时才进增量日志 */
	private final List<Object[]> uncommitted = new ArrayList<Object[]>();
	private int lastCursorId;

	ServerSession(CloudServer server, Socket socket) {
		this.server = server;
		this.socket = socket;
	}

	public void run() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				in.readByte(); // message type
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				DataBuffer request = DataBuffer.wrap(frame);
				int requestType = request.readInt();
				if (requestType != BUILD_CONNECTION && requestType != TABLET_SERVER_CONNECT) {
					request.skipBytes(16); // session time and sequence
				}
				DataBuffer reply = new DataBuffer();
				reply.writeInt(0); // frame length, set below
				try {
					reply.write(1);
					if (!answer(requestType, request, reply)) {
						break;
					}
				} catch (Throwable t) {
					reply.setByteIndex(4);
					error(reply, t);
				}
				int length = reply.getByteIndex();
				reply.setByteIndex(0);
				reply.writeInt(length);
				out.write(reply.getBackingBytes(), 0, length);
				out.flush();
				if (shutdown) {
					server.stop();
					for (ServerSession session : server.sessions.values()) {
						session.close();
					}
				}
				if (requestType == CLOSE_CONNECTION || requestType == BFILE_CLOSE || requestType == MAP_REDUCE_CLOSE || connection == null) {
					break;
				}
			}
		} catch (EOFException e) {
			// the client went away
		} catch (IOException e) {
			// the client went away
		} finally {
			close();
		}
	}

	private void close() {
		server.sessions.remove(sessionSequence);
		try {
			socket.close();
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
			// closing anyway
		}
	}

	private static void error(DataBuffer reply, Throwable t) {
		reply.write(0);
		int code = t instanceof SQLException ? ((SQLException) t).getErrorCode() : 1;
		reply.writeUTF(String.format("RALNOVIK-%06d", code));
		reply.writeUTF(String.valueOf(t.getMessage()));
	}

	/** 回答一个请求, reply 里已写了应答码 1; 返回 false 表示关闭连接 */
	private boolean answer(int requestType, DataBuffer request, DataBuffer reply) throws Exception {
		switch (requestType) {
		case BUILD_CONNECTION:
			login(request, reply);
			return true;
		case CLOSE_CONNECTION:
			return true;
		case CONNECTION_CREATE_STATEMENT: {
			Statement statement = connection.createStatement();
			statements.put(++lastStatementId, statement);
			reply.writeInt(lastStatementId);
			return true;
		}
		case CLOSE_STATEMENT: {
			int statementId = request.readInt();
			closeStatement(statementId);
			reply.writeInt(statementId);
			return true;
		}
		case EXECUTE_STATEMENT:
			execute(request, reply);
			return true;
		case TABLET_SERVER_CONNECT:
			connectTabletServer(request, reply);
			return true;
		case BFILE_CLOSE:
			return true;
		case BFILE_READ:
		case BFILE_CREATE:
		case BFILE_GETBYNAME:
		case BFILE_GETALL:
		case BFILE_DELETE:
		case BFILES_GET_BY_ID:
		case BFILE_BATCH_WRITE:
		case BFILE_BATCH_CREATE:
		case NFSBFILE_CREATE:
		case BFILE_GET_FULLTEXT:
		case GET_BFILE_TABLE_TOTAL_LENGTH:
		case GET_BFILE_CONTENT_TABLE_TOTAL_LENGTH:
		case GET_BFILE_CONTENT_TABLE_EVERY_LENGTH:
		case IS_BFILE_UFS_STORE:
			bfile(requestType, request, reply);
			return true;
		case AUTO_TABLET_CREATE:
		case AUTO_TABLET_INSERT:
		case AUTO_TABLET_INSERT_COLUMNS:
		case AUTO_TABLET_CREATE_WITH_PK:
		case AUTO_TABLET_INSERT_COLUMNS_WITH_PK:
		case GET_NEXT_STORE_TABLET_SERVER:
		case AUTO_TABLET_INSERT_FILES:
		case AUTO_TABLET_SYNC:
		case CONNECTION_SET_TABLET_SPLIT_THRESHOLD:
		case DATA_LOAD:
		case GET_TABLET_RESULT_SET:
		case GET_HDFS_DATA_BLOCK_SIZE:
		case SET_AUTO_TABLET_RECORDCOUNT:
			tablet(requestType, request, reply);
			return true;
		case DATABASE_META_DATA_GET_SCHEMAS:
		case DATABASE_META_DATA_GET_TABLES:
		case DATABASE_META_DATA_GET_TABLE_PRIVILEGES:
		case DATABASE_META_DATA_GET_COLUMNS:
		case DATABASE_META_DATA_GET_PRIMARY_KEYS:
		case DATABASE_META_DATA_GET_EXPORTED_KEYS:
		case DATABASE_META_DATA_GET_IMPORTED_KEYS:
		case DATABASE_META_DATA_GET_CATALOGS:
		case DATABASE_META_DATA_GET_TYPE_INFO:
		case GET_INDEX_INFO:
		case DATABASE_META_DATA_GET_UNIQUE_KEYS:
			writeResult(reply, ++lastStatementId, metaData(requestType, request), -1);
			return true;
		case DATABASE_META_DATA_GET_SEQUENCES:
		case CREATE_UDF:
		case DELETE_UDF:
		case GET_UDF_CLASS_NAME:
		case GET_UDF_METHOD_NAMES:
		case CONNECTION_CALLABLE_STATEMENT:
		case EXECUTE_CALLABLE_STATEMENT:
		case DATABASE_META_DATA_GET_DB_FILES:
		case DATABASE_META_DATA_GET_DB_FILE_DATA:
		case INSERT_DB_FILE_DATA:
		case CLOSE_DB_FILE_OUTPUT:
			udfAndFiles(requestType, request, reply);
			return true;
		case DOWNLOAD_TABLET:
		case GET_NEXT_BLOCK:
		case GET_NEXT_BLOCK_4_SELF_SQL:
		case GET_SPLIT_META_DATA:
		case GET_SPLIT_DATA:
		case GET_SPLIT_DATA_WITH_RECORDCOUNT:
		case GET_INFO_FOR_MAP_REDUCE:
			split(requestType, request, reply);
			return true;
		case MAP_REDUCE_CLOSE:
			return true;
		case EXECUTE_STATEMENT_4_MR:
			execute(request, reply);
			return true;
		case CREATE_FULL_TEXT_INDEX:
		case FULL_TEXT_SEARCH:
		case DELETE_FULL_TEXT_INDEX:
		case HIGHLIGHT:
			fullText(requestType, request, reply);
			return true;
		case CONNECTION_SHUT_DOWN_SERVER:
		case CLEAR_CACHE:
		case GET_INFO_FROM_HDFS:
		case GET_CPU_INFO:
		case EXECUTE_GC:
		case GET_RUNNING_SQL:
		case GET_RUNNING_TASK:
		case GET_ONLINE_USER:
		case GET_CACHE:
		case GET_THREAD_INFO:
		case GET_SERVER_VERSION:
		case GET_CONFIG_OPTIONS:
		case GET_SYSTEM_OVERVIEW:
		case RELOAD_CONFIGURATION:
		case DATABASE_GET_SQL_HISTORYS:
		case DATABASE_SET_SHARE_QUERYAREA:
		case DATABASE_GET_RUNTIME_REPORT:
		case WRITE_CONFIG_OPTIONS:
			return admin(requestType, request, reply);
		case CHECK_POINT:
			reply.writeLong(System.currentTimeMillis());
			reply.writeLong(server.changeLog.size());
			return true;
		case GET_INC_LOGS:
		case REDO_INC_LOGS:
		case CONNECTION_CANCEL_STATEMENT:
		case CONNECTION_SET_CLIENT_PROPERTIES:
		case TABLE_GET_RECORDS_BY_PKS:
			session(requestType, request, reply);
			return true;
		case CONNECTION_SET_AUTO_COMMIT:
			connection.setAutoCommit(request.readBoolean());
			if (connection.getAutoCommit()) {
				ended(true);
			}
			return true;
		case EXECUTE_BATCH:
			executeBatch(request, reply);
			return true;
		case CONNECTION_PREPARED_STATEMENT:
			prepare(request, reply);
			return true;
		case EXECUTE_PREPARED_STATEMENT:
			executePrepared(request, reply);
			return true;
		case CONNECTION_COMMIT:
		case CONNECTION_ROLLBACK:
			if (requestType == CONNECTION_COMMIT) {
				connection.commit();
			} else {
				connection.rollback();
			}
			ended(requestType == CONNECTION_COMMIT);
			reply.writeLong(sessionTime);
			reply.writeLong(sessionSequence);
			return true;
		case EXECUTE_BATCH_PREPARED:
			executePreparedBatch(request, reply);
			return true;
		case SET_TRANSACTION_ISOLATION:
			connection.setTransactionIsolation(request.readInt());
			return true;
		case GET_TRANSACTION_ISOLATION:
			reply.writeInt(connection.getTransactionIsolation());
			return true;
		case CONNECTION_SET_CHECK_CONSTRAINTS:
			try (Statement statement = connection.createStatement()) {
				statement.execute("SET REFERENTIAL_INTEGRITY " + request.readBoolean());
			}
			return true;
		case BLOB_GET_BINARY_STREAM:
		case LOB_READ_BUFFER:
		case LOB_WRITE_BUFFER:
		case BLOB_LENGTH:
		case BLOB_POSITION_BYTEARRAY_PATTERN:
		case BLOB_POSITION_BLOB_PATTERN:
		case BLOB_SET_BINARY_STREAM:
		case BLOB_TRUNCATE:
		case BLOB_FREE:
		case CLOB_FREE:
		case CLOB_WRITE:
		case CLOB_GET_ASCII_STREAM:
		case CLOB_LENGTH:
		case CLOB_POSITION_STRING:
		case CLOB_POSITION_CLOB:
		case CLOB_SET_ASCII_STREAM:
		case CLOB_SET_CHARACTER_STREAM:
		case CLOB_TRUNCATE:
			lob(requestType, request, reply);
			return true;
		case EXECUTE_STATEMENT_BATCH_INSERT:
			batchInsert(request, reply);
			return true;
		case CONNECTION_CREATE_BLOBS:
		case CONNECTION_CREATE_CLOBS: {
			long[] ids = new long[request.readInt()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = server.createLob(request.read(request.readInt()));
			}
			reply.writeLongs(ids, ids.length);
			return true;
		}
		case RESULT_SET_QUERY_NEXT:
		case RESULT_SET_QUERY_PREV:
			fetch(requestType, request, reply);
			return true;
		case RESULT_SET_CLOSE:
			cursors.remove(cursorKey(request.readInt(), request.readInt()));
			return true;
		case RESULT_SET_GET_RECORD_COUNT:
			reply.writeLong(cursor(request).rows.size());
			return true;
		case RESULT_SET_GET_EXECUTION_INFO:
			StringUtil.writeArray(reply, new String[] { cursor(request).sql });
			return true;
		case RESULT_SET_GET_TABLET_IDS: {
			Cursor cursor = cursor(request);
			List<CloudServer.Tablet> tablets = tabletsOf(cursor.schema, cursor.table);
			reply.writeInt(tablets.size());
			for (CloudServer.Tablet tablet : tablets) {
				RemoteTabletIdHelper.write(new RemoteBaseTabletId(tabletServer(), tablet.schema, tablet.table, tablet.id), reply);
			}
			return true;
		}
		default:
			throw new SQLException("Unknown request type: " + requestType);
		}
	}

	private void login(DataBuffer request, DataBuffer reply) throws Exception {
		String user = request.readUTF();
		String passwordHash = request.readUTF();
		String password = server.getPassword(user);
		if (password == null || !Encrypter.encrypt(password, "SHA").equals(passwordHash)) {
			throw new SQLException("Invalid user name or password: " + user, "28000", 28000);
		}
		openDatabase();
		this.user = user;
		sessionTime = server.getStartTime();
		sessionSequence = server.nextSessionSequence();
		server.sessions.put(sessionSequence, this);
		reply.writeLong(sessionTime);
		reply.writeLong(sessionSequence);
		reply.writeLong(server.createToken(sessionSequence));
	}

	private void openDatabase() throws SQLException {
		connection = DriverManager.getConnection(server.getDatabaseUrl(), "sa", "");
		try (Statement statement = connection.createStatement()) {
			statement.execute("CREATE DOMAIN IF NOT EXISTS BFILE AS JAVA_OBJECT");
		}
	}

	/** -13: 以主服务器会话的令牌连接 tablet server, 得到自己的会话 */
	private void connectTabletServer(DataBuffer request, DataBuffer reply) throws SQLException {
		if (!server.checkToken(request.readLong(), request.readLong(), request.readLong())) {
			throw new SQLException("Invalid session token");
		}
		openDatabase();
		Thread.currentThread().setName("cloud-tablet-" + socket.getPort());
		sessionTime = server.getStartTime();
		sessionSequence = server.nextSessionSequence();
		reply.writeLong(sessionTime);
		reply.writeLong(sessionSequence);
	}

	/** 这个 stand-in 自己也是 tablet server: host:base64(ip):port */
	private String tabletServer() {
		InetAddress address = socket.getLocalAddress();
		String host = address.isLoopbackAddress() ? "localhost" : address.getHostAddress();
		return host + ":" + Base64.getEncoder().encodeToString(address.getAddress()) + ":" + server.getPort();
	}

	private CloudClientBfile toClient(CloudServer.Bfile bfile) {
		return new CloudClientBfile(bfile.id, bfile.name, new Timestamp(bfile.timestamp), bfile.content.length,
				bfile.segmentName, tabletServer());
	}

	private void writeCreated(DataBuffer reply, CloudServer.Bfile bfile) {
		reply.writeLong(bfile.id);
		reply.writeLong(bfile.timestamp);
		reply.writeUTF(bfile.segmentName);
		reply.writeUTF(tabletServer());
	}

	/** 服务器自己的数据构成的结果集 */
	private Cursor table(String[] names, int... types) {
		Cursor cursor = new Cursor(null, names.length);
		for (int i = 0; i < names.length; i++) {
			cursor.names[i] = names[i];
			cursor.types[i] = types[i];
			cursor.typeNames[i] = types[i] == Types.OTHER ? "BFILE" : JDBCType.valueOf(types[i]).getName();
		}
		return cursor;
	}

	/** 名字为 name (null 为全部) 的 BFILE 的结果集 */
	private Cursor bfileCursor(String name) {
		Cursor cursor = table(new String[] { "ID", "NAME", "CREATE_TIME", "LENGTH", "SEGMENT_NAME", "BFILE" },
				Types.BIGINT, Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT, Types.VARCHAR, Types.OTHER);
		for (CloudServer.Bfile bfile : server.bfiles.values()) {
			if (name == null || name.equals(bfile.name)) {
				cursor.rows.add(new Object[] { bfile.id, bfile.name, new Timestamp(bfile.timestamp),
						(long) bfile.content.length, bfile.segmentName, toClient(bfile) });
			}
		}
		return cursor;
	}

	/** BFILE 请求, 主服务器的和 tablet server 的 */
	private void bfile(int requestType, DataBuffer request, DataBuffer reply) throws Exception {
		switch (requestType) {
		case BFILE_CREATE:
			writeCreated(reply, server.createBfile(request.readUTF()));
			break;
		case BFILE_BATCH_CREATE: {
			int count = request.readInt();
			for (int i = 0; i < count; i++) {
				writeCreated(reply, server.createBfile(request.readUTF()));
			}
			break;
		}
		case NFSBFILE_CREATE: {
			CloudServer.Bfile bfile = server.createBfile(request.readUTF());
			reply.writeLong(bfile.id);
			reply.writeLong(bfile.timestamp);
			reply.writeLong(bfile.content.length);
			break;
		}
		case BFILES_GET_BY_ID: {
			CloudServer.Bfile bfile = server.bfiles.get(request.readLong());
			reply.writeInt(bfile == null ? 0 : 1);
			if (bfile != null) {
				reply.writeBoolean(false);
				reply.writeUTF(bfile.name);
				reply.writeLong(bfile.timestamp);
				reply.writeLong(bfile.content.length);
				reply.writeUTF(bfile.segmentName);
				reply.writeUTF(tabletServer());
			}
			break;
		}
		case BFILE_GETBYNAME:
		case BFILE_GETALL:
			writeResult(reply, ++lastStatementId, bfileCursor(requestType == BFILE_GETBYNAME ? request.readUTF() : null), -1);
			break;
		case BFILE_BATCH_WRITE: {
			int count = request.readInt();
			request.readUTF(); // user name
			for (int i = 0; i < count; i++) {
				CloudServer.Bfile bfile = server.getBfile(request.readLong());
				request.readUTF(); // segment
				request.readUTF(); // type
				long offset = request.readLong();
				byte[] data = request.read(request.readInt());
				synchronized (bfile) {
					bfile.content = CloudServer.written(bfile.content, offset, data);
				}
			}
			break;
		}
		case BFILE_READ: {
			byte[] content = server.getBfile(request.readLong()).content;
			request.readUTF(); // type
			int offset = Math.min(request.readInt(), content.length);
			int length = Math.min(request.readInt(), content.length - offset);
			reply.writeInt(length);
			reply.write(content, offset, length);
			break;
		}
		case BFILE_DELETE:
			server.bfiles.remove(server.getBfile(request.readLong()).id);
			break;
		case BFILE_GET_FULLTEXT:
			reply.writeBoolean(false);
			reply.writeUTF(new String(server.getBfile(request.readLong()).content, StandardCharsets.UTF_8));
			break;
		case GET_BFILE_TABLE_TOTAL_LENGTH: {
			long length = 0;
			for (CloudServer.Bfile bfile : server.bfiles.values()) {
				length += 8 + 8 + 8 + bfile.name.length() + bfile.segmentName.length();
			}
			reply.writeLong(length);
			break;
		}
		case GET_BFILE_CONTENT_TABLE_TOTAL_LENGTH:
		case GET_BFILE_CONTENT_TABLE_EVERY_LENGTH: {
			long[] lengths = new long[CloudServer.SEGMENT_COUNT];
			for (CloudServer.Bfile bfile : server.bfiles.values()) {
				lengths[(int) (bfile.id % CloudServer.SEGMENT_COUNT)] += bfile.content.length;
			}
			if (requestType == GET_BFILE_CONTENT_TABLE_TOTAL_LENGTH) {
				reply.writeLong(Arrays.stream(lengths).sum());
			} else {
				reply.writeInt(lengths.length);
				reply.writeLongs(lengths, lengths.length);
			}
			break;
		}
		case IS_BFILE_UFS_STORE:
			reply.writeBoolean(false); // the stand-in keeps bfiles in memory, not in a UFS store
			break;
		default:
		}
	}

	/** 客户端给的 schema 和表名, 按数据库里的大小写 */
	private String[] resolveTable(String schema, String table) throws SQLException {
		if (schema == null || schema.isEmpty()) {
			int dot = table.indexOf('.');
			schema = dot < 0 ? null : table.substring(0, dot);
			table = table.substring(dot + 1);
		}
		String[] names = findTable(schema, table);
		if (names == null) {
			names = findTable(schema == null ? null : schema.toUpperCase(), table.toUpperCase());
		}
		if (names == null) {
			throw new SQLException("Table not found: " + table);
		}
		return names;
	}

	private String[] findTable(String schema, String table) throws SQLException {
		try (ResultSet tables = connection.getMetaData().getTables(null, schema, table, null)) {
			return tables.next() ? new String[] { tables.getString(2), tables.getString(3) } : null;
		}
	}

	private static String quote(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/** 自动 tablet 的行带一个隐藏的自增键 */
	private CloudServer.Tablet createTablet(String schema, String table, int recordCount) throws SQLException {
		String[] names = resolveTable(schema, table);
		String sql = "ALTER TABLE " + quote(names[0]) + "." + quote(names[1]) + " ADD COLUMN IF NOT EXISTS "
				+ quote(AUTO_KEY) + " BIGINT INVISIBLE";
		try (Statement statement = connection.createStatement()) {
			statement.execute(sql);
		}
		log(sql);
		ended(true); // H2 commits at DDL
		return server.createTablet(names[0], names[1], recordCount);
	}

	private void writeTablet(DataBuffer reply, CloudServer.Tablet tablet) {
		reply.writeUTF(tablet.schema);
		reply.writeUTF(tablet.table);
		reply.writeLong(tablet.id);
		reply.writeLong(tablet.startSequenceId);
		reply.writeUTF(tabletServer());
	}

	/** 插入行, firstSequenceId 不为 null 时行依次带上隐藏的自增键 */
	private int insertRows(String schema, String table, List<Object[]> rows, Long firstSequenceId) throws Exception {
		String[] names = resolveTable(schema, table);
		List<String> columns = new ArrayList<String>();
		try (ResultSet rs = connection.getMetaData().getColumns(null, names[0], names[1], null)) {
			while (rs.next()) {
				columns.add(quote(rs.getString(4)));
			}
		}
		if (firstSequenceId != null) {
			columns.add(quote(AUTO_KEY));
		}
		String marks = String.join(",", Collections.nCopies(columns.size(), "?"));
		String sql = "insert into " + quote(names[0]) + "." + quote(names[1]) + "(" + String.join(",", columns)
				+ ") values (" + marks + ")";
		List<Object[]> values = new ArrayList<Object[]>();
		try (PreparedStatement insert = connection.prepareStatement(sql)) {
			for (int i = 0; i < rows.size(); i++) {
				Object[] row = Arrays.copyOf(rows.get(i), columns.size(), Object[].class);
				if (firstSequenceId != null) {
					row[row.length - 1] = firstSequenceId + i;
				}
				for (int j = 0; j < row.length; j++) {
					bind(insert, j + 1, row[j]);
				}
				values.add(row);
				insert.addBatch();
			}
			insert.executeBatch();
		}
		for (Object[] row : values) {
			log(sql, row);
		}
		return rows.size();
	}

	/** 以 delimiter 分开一行, escaper 后的一个字符照原样 */
	private static Object[] split(String line, String delimiter, String escaper) {
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		for (int i = 0; i < line.length();) {
			if (!escaper.isEmpty() && line.startsWith(escaper, i) && i + escaper.length() < line.length()) {
				i += escaper.length();
				field.append(line.charAt(i++));
			} else if (line.startsWith(delimiter, i)) {
				fields.add(field.toString());
				field.setLength(0);
				i += delimiter.length();
			} else {
				field.append(line.charAt(i++));
			}
		}
		fields.add(field.toString());
		return fields.toArray();
	}

	/** 表的二进制列, 从 0 数 */
	private Set<Integer> binaryColumns(String table) throws SQLException {
		String[] names = resolveTable(null, table);
		Set<Integer> binary = new HashSet<Integer>();
		try (ResultSet rs = connection.getMetaData().getColumns(null, names[0], names[1], null)) {
			for (int i = 0; rs.next(); i++) {
				if (Arrays.asList(Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB).contains(rs.getInt(5))) {
					binary.add(i);
				}
			}
		}
		return binary;
	}

	/** 分隔的文本行, 空字段为 null; base64 列(从 0 数)先解码, 二进制列就是这些字节, 别的再按 encoding 成为文字 */
	private static List<Object[]> parseLines(List<String> lines, String delimiter, String escaper, int[] base64Columns,
			Set<Integer> binary, String encoding) throws Exception {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (String line : lines) {
			if (line.isEmpty()) {
				continue;
			}
			Object[] row = split(line, delimiter, escaper);
			for (int column : base64Columns) {
				byte[] bytes = Base64.getDecoder().decode((String) row[column]);
				row[column] = binary.contains(column) ? bytes : new String(bytes, encoding);
			}
			for (int i = 0; i < row.length; i++) {
				row[i] = "".equals(row[i]) ? null : row[i];
			}
			rows.add(row);
		}
		return rows;
	}

	private static List<Object[]> readRows(DataBuffer request) throws SQLException, IOException {
		List<Object[]> rows = new ArrayList<Object[]>();
		int count = request.readInt();
		for (int i = 0; i < count; i++) {
			Object[] row = new Object[request.readInt()];
			for (int j = 0; j < row.length; j++) {
				row[j] = ObjectConverter.read(request);
			}
			rows.add(row);
		}
		return rows;
	}

	/** 按列给出的值转成行 */
	private static List<Object[]> readColumns(DataBuffer request) {
		Object[][] columns = new Object[request.readInt()][];
		for (int i = 0; i < columns.length; i++) {
			request.readByte(); // column type
			columns[i] = new Object[request.readInt()];
			for (int j = 0; j < columns[i].length; j++) {
				columns[i][j] = ObjectConverter.read(request);
			}
		}
		List<Object[]> rows = new ArrayList<Object[]>();
		for (int j = 0; columns.length > 0 && j < columns[0].length; j++) {
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				row[i] = columns[i][j];
			}
			rows.add(row);
		}
		return rows;
	}

	/** 自动 tablet, 批量插入和装载 */
	private void tablet(int requestType, DataBuffer request, DataBuffer reply) throws Exception {
		switch (requestType) {
		case AUTO_TABLET_CREATE:
			writeTablet(reply, createTablet(null, request.readUTF(), request.readInt()));
			break;
		case AUTO_TABLET_CREATE_WITH_PK: {
			CloudServer.Tablet tablet = createTablet(null, request.readUTF(), request.readInt());
			int fields = request.readInt();
			for (int i = 0; i < fields; i++) {
				if (!request.readBoolean()) {
					request.skipBytes(request.readInt() * 2); // first record: picks the tablet on a real cluster
				}
			}
			writeTablet(reply, tablet);
			break;
		}
		case SET_AUTO_TABLET_RECORDCOUNT: {
			String schema = request.readUTF();
			String table = request.readUTF();
			tablet(schema, table, request.readLong()).recordCount = request.readInt();
			break;
		}
		case AUTO_TABLET_INSERT:
		case AUTO_TABLET_INSERT_COLUMNS:
		case AUTO_TABLET_INSERT_COLUMNS_WITH_PK: {
			String schema = request.readUTF();
			String table = request.readUTF();
			CloudServer.Tablet tablet = server.tablets.get(request.readLong());
			List<Object[]> rows = requestType == AUTO_TABLET_INSERT ? readRows(request) : readColumns(request);
			insertRows(schema, table, rows, requestType != AUTO_TABLET_INSERT_COLUMNS_WITH_PK ? request.readLong() : tablet == null ? null : tablet.startSequenceId);
			if (tablet != null && requestType == AUTO_TABLET_INSERT_COLUMNS_WITH_PK) {
				tablet.recordCount = rows.size();
			}
			break;
		}
		case GET_NEXT_STORE_TABLET_SERVER:
			reply.writeUTF(tabletServer());
			break;
		case AUTO_TABLET_INSERT_FILES: {
			String schema = request.readUTF();
			String table = request.readUTF();
			int files = request.readInt();
			for (int i = 0; i < files; i++) {
				request.readUTF(); // file name
				String delimiter = request.readUTF();
				String escaper = request.readUTF();
				String encoding = request.readUTF();
				request.readUTF();
				String content = new String(request.read(request.readInt()), encoding);
				List<Object[]> rows = parseLines(Arrays.asList(content.split("\r?\n")), delimiter, escaper, new int[0],
						null, encoding);
				CloudServer.Tablet tablet = createTablet(schema, table, rows.size());
				insertRows(tablet.schema, tablet.table, rows, tablet.startSequenceId);
			}
			break;
		}
		case DATA_LOAD: {
			request.readInt(); // statement id
			boolean buildTablets = request.readBoolean();
			String table = request.readUTF();
			List<String> lines = new ArrayList<String>();
			int count = request.readInt();
			for (int i = 0; i < count; i++) {
				lines.add(new String(request.readVChars()));
			}
			String delimiter = request.readUTF();
			int[] base64Columns = new int[request.readBoolean() ? request.readInt() : 0];
			for (int i = 0; i < base64Columns.length; i++) {
				base64Columns[i] = request.readInt();
			}
			List<Object[]> rows = parseLines(lines, delimiter, "", base64Columns, binaryColumns(table), request.readUTF());
			if (buildTablets) {
				CloudServer.Tablet tablet = createTablet(null, table, rows.size());
				insertRows(tablet.schema, tablet.table, rows, tablet.startSequenceId);
			} else {
				insertRows(null, table, rows, null);
			}
			break;
		}
		case AUTO_TABLET_SYNC:
			connection.commit();
			ended(true);
			break;
		case CONNECTION_SET_TABLET_SPLIT_THRESHOLD: {
			String[] names = resolveTable(request.readUTF(), request.readUTF());
			server.splitThresholds.put(names[0] + "." + names[1], request.readInt());
			break;
		}
		case GET_TABLET_RESULT_SET: {
			String[] names = resolveTable(request.readUTF(), request.readUTF());
			CloudServer.Tablet tablet = tablet(names[0], names[1], request.readLong());
			writeResult(reply, ++lastStatementId, tabletRows(tablet, 0, Integer.MAX_VALUE), -1);
			break;
		}
		case GET_HDFS_DATA_BLOCK_SIZE:
			reply.writeLong(Long.parseLong(server.settings.getProperty("dfs.blocksize")));
			break;
		default:
		}
	}

	/** 表的 tablet; 表删了又建了同名的, 旧 tablet 没有行, 不算; 没有 tablet 的表整个是一个 */
	private List<CloudServer.Tablet> tabletsOf(String schema, String table) throws SQLException {
		List<CloudServer.Tablet> tablets = new ArrayList<CloudServer.Tablet>();
		for (CloudServer.Tablet tablet : server.tablets.values()) {
			if (tablet.schema.equals(schema) && tablet.table.equals(table) && tablet.startSequenceId != 0
					&& recordCount(tablet) > 0) {
				tablets.add(tablet);
			}
		}
		if (tablets.isEmpty() && table != null && !table.isEmpty()) {
			tablets.add(server.wholeTable(schema, table));
		}
		return tablets;
	}

	private CloudServer.Tablet tablet(long tabletId) throws SQLException {
		CloudServer.Tablet tablet = server.tablets.get(tabletId);
		if (tablet == null) {
			throw new SQLException("Unknown tablet: " + tabletId);
		}
		return tablet;
	}

	/** 属于 schema.table 的 tablet */
	private CloudServer.Tablet tablet(String schema, String table, long tabletId) throws SQLException {
		CloudServer.Tablet tablet = server.tablets.get(tabletId);
		if (tablet == null || !tablet.schema.equals(schema) || !tablet.table.equals(table)) {
			throw new SQLException("Tablet " + tabletId + " is not of " + schema + "." + table);
		}
		return tablet;
	}

	private CloudServer.Tablet tablet(RemoteTabletId tabletId) throws SQLException {
		return tablet(tabletId instanceof RemoteBaseTabletId ? ((RemoteBaseTabletId) tabletId).getTabletId()
				: ((RemoteLocalTabletId) tabletId).getTabletId());
	}

	/** 一个 tablet 的行: 隐藏的自增键在它的范围里的, 整表的 tablet 是表的全部行 */
	private static String tabletWhere(CloudServer.Tablet tablet) {
		return " from " + quote(tablet.schema) + "." + quote(tablet.table) + (tablet.startSequenceId == 0 ? ""
				: " where " + quote(AUTO_KEY) + " between " + tablet.startSequenceId + " and "
						+ (tablet.startSequenceId + tablet.recordCount - 1));
	}

	/** 一个 tablet 的行, 按隐藏的自增键排序, 从 offset 起最多 limit 行 */
	private Cursor tabletRows(CloudServer.Tablet tablet, int offset, int limit) throws SQLException {
		String sql = "select *" + tabletWhere(tablet) + " order by " + (tablet.startSequenceId == 0 ? "_ROWID_" : quote(AUTO_KEY))
				+ " limit " + limit + " offset " + offset;
		try (Statement statement = connection.createStatement()) {
			return new Cursor(sql, statement.executeQuery(sql), "");
		}
	}

	/** tablet 现有的行数 */
	private int recordCount(CloudServer.Tablet tablet) throws SQLException {
		try (Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery("select count(*)" + tabletWhere(tablet))) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/** 行里的值都作为字符串: bool isNull, i32 行数, 每行 bool, i32 列数, 每个值 bool null 和 utf */
	private static void writeStringRows(DataBuffer reply, List<Object[]> rows) {
		reply.writeBoolean(false);
		reply.writeInt(rows.size());
		for (Object[] row : rows) {
			reply.writeBoolean(false);
			reply.writeInt(row.length);
			for (Object value : row) {
				StringUtil.write(reply, value == null ? null : value.toString());
			}
		}
	}

	/** 按 tablet 分片读取: 分片的元数据, 数据, 下载, 以及 MapReduce 的块 */
	private void split(int requestType, DataBuffer request, DataBuffer reply) throws Exception {
		switch (requestType) {
		case GET_SPLIT_META_DATA: {
			int count = request.readInt();
			reply.writeBoolean(false);
			reply.writeInt(count);
			for (int i = 0; i < count; i++) {
				request.readUTF(); // tablet server
				CloudServer.Tablet tablet = tablet(RemoteTabletIdHelper.read(request));
				Cursor cursor = tabletRows(tablet, 0, 0);
				reply.writeBoolean(false);
				new CloudSplitMetaData(recordCount(tablet), cursor.names, tabletServer(), request.readInt(), tablet.id).write(reply);
			}
			break;
		}
		case GET_SPLIT_DATA:
			writeStringRows(reply, tabletRows(tablet(RemoteTabletIdHelper.read(request)), 0, Integer.MAX_VALUE).rows);
			break;
		case GET_SPLIT_DATA_WITH_RECORDCOUNT: {
			CloudServer.Tablet tablet = tablet(RemoteTabletIdHelper.read(request));
			writeStringRows(reply, tabletRows(tablet, request.readInt(), request.readInt()).rows);
			break;
		}
		case DOWNLOAD_TABLET: {
			String delimiter = request.readUTF();
			CloudServer.Tablet tablet = tablet(RemoteTabletIdHelper.read(request));
			int offset = downloads.getOrDefault(tablet.id, 0);
			StringBuilder content = new StringBuilder();
			int count = 0;
			for (Object[] row : tabletRows(tablet, offset, DOWNLOAD_ROWS).rows) {
				if (content.length() > 16000) {
					break; // the chunk goes out as one utf
				}
				for (int i = 0; i < row.length; i++) {
					content.append(i == 0 ? "" : delimiter).append(row[i] == null ? "" : row[i]);
				}
				content.append('\n');
				count++;
			}
			boolean last = offset + count >= recordCount(tablet);
			if (last) {
				downloads.remove(tablet.id);
			} else {
				downloads.put(tablet.id, offset + count);
			}
			reply.writeBoolean(false);
			reply.writeInt(count);
			reply.writeUTF(content.toString());
			reply.writeBoolean(last);
			break;
		}
		case GET_NEXT_BLOCK:
		case GET_NEXT_BLOCK_4_SELF_SQL: {
			CloudServer.Tablet tablet = requestType == GET_NEXT_BLOCK
					? tablet(request.readUTF(), request.readUTF(), request.readLong())
					: tablet(request.readLong());
			int blockRecords = Integer.parseInt(server.settings.getProperty("mapreduce.block.records"));
			int blockId = request.readInt();
			int skipCount = request.readInt();
			int[] columnIds = new int[request.readInt()];
			request.loadInts(columnIds);
			List<Object[]> rows = tabletRows(tablet, blockId * blockRecords + skipCount, blockRecords - skipCount).rows;
			reply.writeBoolean(rows.isEmpty());
			if (!rows.isEmpty()) {
				reply.writeInt(rows.size());
				reply.writeInt(columnIds.length);
				for (Object[] row : rows) {
					for (int columnId : columnIds) {
						writeValue(reply, row[columnId]);
					}
				}
			}
			break;
		}
		case GET_INFO_FOR_MAP_REDUCE: {
			String[] names = resolveTable(request.readUTF(), request.readUTF());
			List<CloudServer.Tablet> tablets = tabletsOf(names[0], names[1]);
			reply.writeInt(tablets.size());
			for (CloudServer.Tablet tablet : tablets) {
				RemoteTabletIdHelper.write(new RemoteBaseTabletId(tabletServer(), tablet.schema, tablet.table, tablet.id), reply);
				reply.writeInt(recordCount(tablet));
			}
			break;
		}
		default:
		}
	}

	/** 查询的词: 以空白分开, 不分大小写 */
	private static String[] terms(String query) {
		return query.trim().toLowerCase().split("\\s+");
	}

	/** 作为整词出现的这些词之一, 不分大小写 */
	private static Pattern words(String... terms) {
		String[] quoted = new String[terms.length];
		for (int i = 0; i < terms.length; i++) {
			quoted[i] = Pattern.quote(terms[i]);
		}
		return Pattern.compile("(?<!\\w)(" + String.join("|", quoted) + ")(?!\\w)",
				Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CHARACTER_CLASS);
	}

	/** 每个词都出现时为出现的总次数, 否则为 0 */
	private static int score(String text, String[] terms) {
		int score = 0;
		for (String term : terms) {
			int count = 0;
			for (Matcher words = words(term).matcher(text); words.find();) {
				count++;
			}
			if (count == 0) {
				return 0;
			}
			score += count;
		}
		return score;
	}

	private String clobText(long clobId) throws SQLException {
		return new String(server.getLob(clobId), StandardCharsets.UTF_16BE);
	}

	/** 全文索引: 建立, 查询, 删除, 以及标出查询的词 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void fullText(int requestType, DataBuffer request, DataBuffer reply) throws Exception {
		int statementId = request.readInt();
		if (requestType == HIGHLIGHT) {
			request.readInt(); // execute sequence
			String text = request.readUTF();
			if (!request.readBoolean()) {
				text = words(terms(request.readUTF())).matcher(text).replaceAll("<b>$1</b>");
			}
			reply.writeUTF(text);
			return;
		}
		if (requestType == FULL_TEXT_SEARCH) {
			request.readInt(); // execute sequence
		}
		String[] names = resolveTable(request.readUTF(), request.readUTF());
		String key = names[0] + "." + names[1] + "." + request.readUTF().toUpperCase();
		if (requestType == CREATE_FULL_TEXT_INDEX) {
			CloudServer.FullTextIndex index = server.fullTextIndexes.computeIfAbsent(key, k -> new CloudServer.FullTextIndex());
			long[] clobIds = new long[request.readInt()];
			request.loadLongs(clobIds);
			Object[][] attributes = new Object[clobIds.length][0];
			if (request.readBoolean()) {
				index.attributeNames = new String[request.readInt()];
				for (int i = 0; i < index.attributeNames.length; i++) {
					index.attributeNames[i] = request.readUTF().toUpperCase();
				}
				request.skipBytes(index.attributeNames.length); // analyze flags
				for (int i = 0; i < clobIds.length; i++) {
					attributes[i] = new Object[index.attributeNames.length];
					for (int j = 0; j < attributes[i].length; j++) {
						attributes[i][j] = ObjectConverter.read(request);
					}
				}
			}
			for (int i = 0; i < clobIds.length; i++) {
				clobText(clobIds[i]);
				index.entries.put(clobIds[i], attributes[i]);
			}
			return;
		}
		CloudServer.FullTextIndex index = server.fullTextIndexes.get(key);
		if (index == null) {
			throw new SQLException("No full text index on " + key);
		}
		if (requestType == DELETE_FULL_TEXT_INDEX) {
			if (request.readBoolean()) {
				server.fullTextIndexes.remove(key);
			} else {
				String[] terms = terms(request.readUTF());
				for (Iterator<Long> i = index.entries.keySet().iterator(); i.hasNext();) {
					if (score(clobText(i.next()), terms) > 0) {
						i.remove();
					}
				}
			}
			return;
		}
		String[] terms = terms(request.readUTF());
		String[] columns = new String[index.attributeNames.length + 2];
		columns[0] = key.substring(key.lastIndexOf('.') + 1);
		System.arraycopy(index.attributeNames, 0, columns, 1, index.attributeNames.length);
		columns[columns.length - 1] = "SCORE";
		int[] types = new int[columns.length];
		types[0] = Types.CLOB;
		types[columns.length - 1] = Types.INTEGER;
		List<Object[]> hits = new ArrayList<Object[]>();
		for (Map.Entry<Long, Object[]> entry : index.entries.entrySet()) {
			int score = score(clobText(entry.getKey()), terms);
			if (score > 0) {
				Object[] row = new Object[columns.length];
				row[0] = new CloudClob(null, entry.getKey(), true);
				System.arraycopy(entry.getValue(), 0, row, 1, entry.getValue().length);
				row[columns.length - 1] = score;
				for (int i = 1; i < columns.length - 1; i++) {
					types[i] = typeOf(row[i]);
				}
				hits.add(row);
			}
		}
		Comparator<Object[]> order = (a, b) -> Integer.compare((Integer) b[columns.length - 1], (Integer) a[columns.length - 1]);
		if (!request.readBoolean()) {
			int count = request.readInt();
			for (int i = 0; i < count; i++) {
				int column = Arrays.asList(columns).indexOf(request.readUTF().toUpperCase());
				request.readInt(); // type: the values compare as they are
				boolean desc = request.readBoolean();
				if (column < 0) {
					throw new SQLException("Unknown order by column");
				}
				Comparator<Object[]> by = Comparator.comparing(row -> (Comparable) row[column],
						Comparator.nullsFirst(Comparator.naturalOrder()));
				by = desc ? by.reversed() : by;
				order = i == 0 ? by : order.thenComparing(by);
			}
		}
		hits.sort(order);
		Cursor cursor = table(columns, types);
		cursor.rows.addAll(hits);
		writeResult(reply, statementId, cursor, -1);
	}

	private static String megabytes(long bytes) {
		return (bytes >> 20) + "M";
	}

	private static void writeStrings(DataBuffer reply, List<String> values) {
		reply.writeInt(values.size());
		for (String value : values) {
			reply.writeUTF(value);
		}
	}

	private List<String> memory() {
		Runtime runtime = Runtime.getRuntime();
		return Arrays.asList("memory.used=" + megabytes(runtime.totalMemory() - runtime.freeMemory()),
				"memory.max=" + megabytes(runtime.maxMemory()), "threads=" + Thread.activeCount(),
				"uptime=" + (System.currentTimeMillis() - server.getStartTime()) + "ms");
	}

	/** 管理和监控: 都由这个进程自己的状态回答; 返回 false 表示停止 */
	private boolean admin(int requestType, DataBuffer request, DataBuffer reply) throws Exception {
		switch (requestType) {
		case CONNECTION_SHUT_DOWN_SERVER:
			shutdown = true; // once the reply is out
			return true;
		case CLEAR_CACHE: {
			for (Long id : server.cachedLobs) {
				server.cachedLobs.remove(id);
				server.removeLob(id);
			}
			return true;
		}
		case GET_INFO_FROM_HDFS: {
			File dir = new File(".").getAbsoluteFile();
			writeStrings(reply, Arrays.asList("path=" + dir.getPath(), "total=" + megabytes(dir.getTotalSpace()),
					"free=" + megabytes(dir.getFreeSpace()), "usable=" + megabytes(dir.getUsableSpace())));
			return true;
		}
		case GET_CPU_INFO: {
			OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
			reply.writeUTF(os.getArch() + ", " + os.getAvailableProcessors() + " processors, load average "
					+ os.getSystemLoadAverage());
			return true;
		}
		case EXECUTE_GC:
			System.gc();
			return true;
		case GET_RUNNING_SQL: {
			Cursor cursor = table(new String[] { "SESSION_TIME", "SESSION_SEQUENCE", "USER_NAME", "STATEMENT_ID", "SQL",
					"START_TIME" }, Types.BIGINT, Types.BIGINT, Types.VARCHAR, Types.INTEGER, Types.VARCHAR, Types.TIMESTAMP);
			for (ServerSession session : server.sessions.values()) {
				Object[] task = session.running;
				if (task != null) {
					cursor.rows.add(new Object[] { session.sessionTime, session.sessionSequence, session.user, task[0],
							task[1], new Timestamp((Long) task[2]) });
				}
			}
			writeResult(reply, ++lastStatementId, cursor, -1);
			return true;
		}
		case GET_RUNNING_TASK: {
			long time = request.readLong();
			ServerSession session = server.sessions.get(request.readLong());
			int statementId = request.readInt();
			Object[] task = session == null || session.sessionTime != time ? null : session.running;
			writeStrings(reply, task == null || !task[0].equals(statementId) ? Collections.<String>emptyList()
					: Arrays.asList("sql=" + task[1], "user=" + session.user,
							"elapsed=" + (System.currentTimeMillis() - (Long) task[2]) + "ms"));
			return true;
		}
		case GET_ONLINE_USER: {
			reply.writeInt(server.sessions.size());
			for (ServerSession session : server.sessions.values()) {
				reply.writeUTF(session.user);
				reply.writeUTF(session.sessionTime + "-" + session.sessionSequence);
				reply.writeUTF(new Timestamp(session.loginTime) + " " + session.clientInfo);
			}
			return true;
		}
		case GET_CACHE: {
			Cursor cursor = table(new String[] { "NAME", "ENTRIES", "BYTES" }, Types.VARCHAR, Types.INTEGER, Types.BIGINT);
			long bytes = 0;
			for (Long id : server.cachedLobs) {
				bytes += server.getLob(id).length;
			}
			cursor.rows.add(new Object[] { "QUERY_LOB", server.cachedLobs.size(), bytes });
			writeResult(reply, ++lastStatementId, cursor, -1);
			return true;
		}
		case GET_THREAD_INFO: {
			List<String> master = new ArrayList<String>();
			List<String> tablet = new ArrayList<String>();
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				(thread.getName().startsWith("cloud-tablet-") ? tablet : master).add(thread.getName());
			}
			writeStrings(reply, master);
			reply.writeInt(1); // this stand-in is its only tablet server
			writeStrings(reply, tablet);
			return true;
		}
		case GET_SERVER_VERSION:
			reply.writeUTF(CloudVersion.getVersion() + " (stand-in)");
			reply.writeUTF(CloudVersion.getBuildTime());
			return true;
		case GET_CONFIG_OPTIONS:
		case WRITE_CONFIG_OPTIONS: {
			if (requestType == GET_CONFIG_OPTIONS) {
				request.readInt(); // catalog: the stand-in has one
			}
			int count = requestType == WRITE_CONFIG_OPTIONS ? request.readInt() : 0;
			synchronized (server.settings) {
				for (int i = 0; i < count; i++) {
					server.settings.setProperty(request.readUTF(), request.readUTF());
				}
				List<String> options = new ArrayList<String>();
				for (String name : new TreeSet<String>(server.settings.stringPropertyNames())) {
					options.add(name + "=" + server.settings.getProperty(name));
				}
				if (requestType == GET_CONFIG_OPTIONS) {
					writeStrings(reply, options);
				} else {
					reply.writeInt(1);
					reply.writeUTF(tabletServer());
					reply.writeInt(count);
				}
			}
			return true;
		}
		case GET_SYSTEM_OVERVIEW: {
			List<String> overview = new ArrayList<String>(Arrays.asList("sessions=" + server.sessions.size(),
					"tablets=" + server.tablets.size(), "bfiles=" + server.bfiles.size(), "udfs=" + server.udfs.size(),
					"changes=" + server.changeLog.size()));
			overview.addAll(memory());
			writeStrings(reply, overview);
			return true;
		}
		case RELOAD_CONFIGURATION:
			server.reloadSettings();
			return true;
		case DATABASE_GET_SQL_HISTORYS: {
			int type = request.readInt();
			int count = request.readInt();
			List<String> sqls = new ArrayList<String>();
			synchronized (server.sqlHistory) {
				for (int i = server.sqlHistory.size() - 1; i >= 0 && sqls.size() < count; i--) {
					Object[] entry = server.sqlHistory.get(i);
					if (type == 0 || (type == 1) == (Boolean) entry[0]) {
						sqls.add((String) entry[1]);
					}
				}
			}
			writeStrings(reply, sqls);
			return true;
		}
		case DATABASE_SET_SHARE_QUERYAREA:
			server.settings.setProperty("share.query.area", String.valueOf(request.readBoolean()));
			return true;
		default: // 130, the runtime report
			reply.writeUTF(String.join(", ", memory()) + ", sessions=" + server.sessions.size());
			return true;
		}
	}

	/** 记下一次修改: SQL 和它的参数值 */
	private void log(String sql, Object... values) throws SQLException {
		DataBuffer content = new DataBuffer();
		content.writeUTF(sql);
		content.writeInt(values.length);
		for (Object value : values) {
			ObjectConverter.write(value, content);
		}
		uncommitted.add(new Object[] { System.currentTimeMillis(), CloudServer.SQL_CHANGE, content.toByteArray() });
		if (connection.getAutoCommit()) {
			ended(true);
		}
	}

	/** 事务结束了: 提交的修改进增量日志, 回滚的丢掉 */
	private void ended(boolean committed) {
		if (committed) {
			server.changeLog.addAll(uncommitted);
		}
		uncommitted.clear();
	}

	/** 增量日志, 按主键取行, 客户端属性和取消语句 */
	private void session(int requestType, DataBuffer request, DataBuffer reply) throws Exception {
		switch (requestType) {
		case GET_INC_LOGS: {
			request.readLong(); // timestamp
			long position = request.readLong();
			Cursor cursor = table(new String[] { "TIMESTAMP", "POSITION", "TYPE", "CONTENT" }, Types.BIGINT,
					Types.BIGINT, Types.INTEGER, Types.VARBINARY);
			synchronized (server.changeLog) {
				for (int i = (int) Math.max(0, position); i < server.changeLog.size(); i++) {
					Object[] change = server.changeLog.get(i);
					cursor.rows.add(new Object[] { change[0], (long) i, change[1], change[2] });
				}
			}
			writeResult(reply, ++lastStatementId, cursor, -1);
			break;
		}
		case REDO_INC_LOGS: {
			int count = request.readInt();
			for (int i = 0; i < count; i++) {
				CloudLogRecord record = new CloudLogRecord();
				record.read(request);
				if (record.getType() != CloudServer.SQL_CHANGE) {
					throw new SQLException("Unknown log record type: " + record.getType());
				}
				DataBuffer content = DataBuffer.wrap(record.getContent());
				String sql = content.readUTF();
				Object[] values = new Object[content.readInt()];
				try (PreparedStatement redo = connection.prepareStatement(sql)) {
					for (int j = 0; j < values.length; j++) {
						values[j] = readValue(content);
						bind(redo, j + 1, values[j]);
					}
					redo.execute();
				}
				log(sql, values);
			}
			break;
		}
		case CONNECTION_CANCEL_STATEMENT: {
			long targetSessionTime = request.readLong();
			ServerSession target = server.sessions.get(request.readLong());
			int statementId = request.readInt();
			Statement statement = target == null || targetSessionTime != target.sessionTime ? null
					: target.statements.get(statementId);
			if (statement == null) {
				throw new SQLException("No such statement to cancel");
			}
			Object[] task = target.running;
			statement.cancel();
			// H2 cancels only a statement that has begun: while this one still runs, again
			while (task != null && task[0].equals(statementId) && target.running == task) {
				Thread.sleep(10);
				statement.cancel();
			}
			break;
		}
		case CONNECTION_SET_CLIENT_PROPERTIES: {
			List<String> refused = new ArrayList<String>();
			int count = request.readInt();
			for (int i = 0; i < count; i++) {
				String property = request.readUTF();
				String name = property.substring(0, property.indexOf('='));
				if (CLIENT_PROPERTIES.contains(name)) {
					clientInfo.put(name, property.substring(name.length() + 1));
				} else {
					refused.add(name + "=" + ClientInfoStatus.REASON_UNKNOWN_PROPERTY.ordinal());
				}
			}
			if (!refused.isEmpty()) {
				reply.setByteIndex(4);
				reply.write(0);
				reply.writeInt(refused.size());
				for (String property : refused) {
					reply.writeUTF(property);
				}
			}
			break;
		}
		case TABLE_GET_RECORDS_BY_PKS: {
			String[] names = resolveTable(request.readUTF(), request.readUTF());
			Map<Short, String> keyColumns = new TreeMap<Short, String>();
			try (ResultSet rs = connection.getMetaData().getPrimaryKeys(null, names[0], names[1])) {
				while (rs.next()) {
					keyColumns.put(rs.getShort("KEY_SEQ"), quote(rs.getString("COLUMN_NAME")));
				}
			}
			List<String> keys = new ArrayList<String>(keyColumns.values());
			if (keys.isEmpty()) {
				throw new SQLException("Table " + names[1] + " has no primary key");
			}
			Object[][] values = new Object[request.readInt()][request.readInt()];
			String match = "(" + String.join(" = ? and ", keys) + " = ?)";
			String sql = "select * from " + quote(names[0]) + "." + quote(names[1]) + " where "
					+ String.join(" or ", Collections.nCopies(values.length, match));
			try (PreparedStatement select = connection.prepareStatement(sql)) {
				int index = 1;
				for (Object[] key : values) {
					for (int j = 0; j < key.length; j++) {
						bind(select, index++, readValue(request));
					}
				}
				writeResult(reply, ++lastStatementId, new Cursor(sql, select.executeQuery(), ""), -1);
			}
			break;
		}
		default:
		}
	}

	/** 数据库元数据, 由 H2 的元数据回答; 参数都是可空字符串 */
	private Cursor metaData(int requestType, DataBuffer request) throws Exception {
		int count = new int[] { 0, 4, 3, 4, 3, 3, 3, 0, 0, 5, 3 }[Arrays.binarySearch(
				new int[] { 15, 17, 18, 20, 21, 22, 23, 24, 63, 115, 124 }, requestType)];
		String[] args = new String[count];
		for (int i = 0; i < count; i++) {
			args[i] = StringUtil.read(request);
		}
		if (count > 0) {
			args[0] = null; // the stand-in has one catalog
		}
		Cursor cursor = metaData(requestType, args);
		if (cursor.rows.isEmpty() && count > 1) {
			for (int i = 1; i < Math.min(count, 4); i++) {
				args[i] = args[i] == null || requestType == DATABASE_META_DATA_GET_TABLES && i == 3 ? args[i] : args[i].toUpperCase();
			}
			cursor = metaData(requestType, args);
		}
		if (requestType == DATABASE_META_DATA_GET_COLUMNS) {
			for (Object[] row : cursor.rows) {
				row[4] = sqlType((Integer) row[4]);
			}
		}
		return cursor;
	}

	private Cursor metaData(int requestType, String[] a) throws SQLException {
		DatabaseMetaData meta = connection.getMetaData();
		switch (requestType) {
		case DATABASE_META_DATA_GET_SCHEMAS:
			return new Cursor(null, meta.getSchemas(), "");
		case DATABASE_META_DATA_GET_TABLES:
			return new Cursor(null, meta.getTables(a[0], a[1], a[2], a[3] == null ? null : a[3].split(",")), "");
		case DATABASE_META_DATA_GET_TABLE_PRIVILEGES:
			return new Cursor(null, meta.getTablePrivileges(a[0], a[1], a[2]), "");
		case DATABASE_META_DATA_GET_COLUMNS:
			return new Cursor(null, meta.getColumns(a[0], a[1], a[2], a[3]), "");
		case DATABASE_META_DATA_GET_PRIMARY_KEYS:
			return new Cursor(null, meta.getPrimaryKeys(a[0], a[1], a[2]), "");
		case DATABASE_META_DATA_GET_EXPORTED_KEYS:
			return new Cursor(null, meta.getExportedKeys(a[0], a[1], a[2]), "");
		case DATABASE_META_DATA_GET_IMPORTED_KEYS:
			return new Cursor(null, meta.getImportedKeys(a[0], a[1], a[2]), "");
		case DATABASE_META_DATA_GET_CATALOGS:
			return new Cursor(null, meta.getCatalogs(), "");
		case DATABASE_META_DATA_GET_TYPE_INFO:
			return new Cursor(null, meta.getTypeInfo(), "");
		case GET_INDEX_INFO:
			return new Cursor(null, meta.getIndexInfo(a[0], a[1], a[2], Boolean.parseBoolean(a[3]),
					Boolean.parseBoolean(a[4])), "");
		default: {
			PreparedStatement unique = connection.prepareStatement("select TABLE_SCHEMA, TABLE_NAME, CONSTRAINT_NAME "
					+ "from INFORMATION_SCHEMA.TABLE_CONSTRAINTS where CONSTRAINT_TYPE = 'UNIQUE' "
					+ "and TABLE_SCHEMA like ? and TABLE_NAME like ?");
			unique.setString(1, a[1] == null ? "%" : a[1]);
			unique.setString(2, a[2] == null ? "%" : a[2]);
			return new Cursor(null, unique.executeQuery(), "");
		}
		}
	}

	/** {call Class.method(?, ...)} */
	private static final Pattern CALL = Pattern.compile("\\s*\\{\\s*call\\s+([\\w.$]+)\\.(\\w+)\\s*\\((.*)\\)\\s*}\\s*",
			Pattern.CASE_INSENSITIVE);

	/** 下载中的 tablet 已发出的行数 */
	private final Map<Long, Integer> downloads = new HashMap<Long, Integer>();
	private static final int DOWNLOAD_ROWS = 200;

	private final Map<Integer, Matcher> calls = new HashMap<Integer, Matcher>();

	private Class<?> udf(String className) throws SQLException {
		Class<?> udf = server.udfs.get(className);
		if (udf == null) {
			throw new SQLException("Unknown UDF class: " + className);
		}
		return udf;
	}

	/** 把参数值变成方法参数的类型 */
	private static Object coerce(Object value, Class<?> type) {
		if (value instanceof Number) {
			Number number = (Number) value;
			if (type == int.class || type == Integer.class) {
				return number.intValue();
			} else if (type == long.class || type == Long.class) {
				return number.longValue();
			} else if (type == double.class || type == Double.class) {
				return number.doubleValue();
			} else if (type == float.class || type == Float.class) {
				return number.floatValue();
			} else if (type == short.class || type == Short.class) {
				return number.shortValue();
			}
		}
		return type == String.class && value != null ? value.toString() : value;
	}

	/** 调用里写出的参数: '' 括起的是字符串, 别的是数 */
	private static Object literal(String text) {
		if (text.length() > 1 && text.startsWith("'") && text.endsWith("'")) {
			return text.substring(1, text.length() - 1).replace("''", "'");
		}
		return new java.math.BigDecimal(text);
	}

	private static int typeOf(Object value) {
		if (value instanceof Integer || value instanceof Short) {
			return Types.INTEGER;
		} else if (value instanceof Long) {
			return Types.BIGINT;
		} else if (value instanceof Double || value instanceof Float) {
			return Types.DOUBLE;
		} else if (value instanceof Boolean) {
			return Types.BOOLEAN;
		} else if (value instanceof java.math.BigDecimal) {
			return Types.NUMERIC;
		}
		return Types.VARCHAR;
	}

	/** 运行 UDF 的静态方法; 返回的结果集或值成为游标 */
	private void executeCall(DataBuffer request, DataBuffer reply) throws Exception {
		int statementId = request.readInt();
		request.readInt(); // execute sequence
		request.readInt(); // cursor id
		request.readInt(); // execute type
		Matcher call = calls.get(statementId);
		if (call == null) {
			throw new SQLException("Unknown callable statement: " + statementId);
		}
		Object[] bound = new Object[request.readInt()];
		for (int i = 0; i < bound.length; i++) {
			bound[request.readInt() - 1] = readValue(request);
		}
		String[] texts = call.group(3).trim().isEmpty() ? new String[0] : call.group(3).split(",(?=(?:[^']*'[^']*')*[^']*$)");
		Object[] args = new Object[texts.length];
		for (int i = 0, mark = 0; i < args.length; i++) {
			args[i] = texts[i].trim().equals("?") ? bound[mark++] : literal(texts[i].trim());
		}
		for (Method method : udf(call.group(1)).getMethods()) {
			if (method.getName().equals(call.group(2)) && Modifier.isStatic(method.getModifiers())
					&& method.getParameterCount() == args.length) {
				for (int i = 0; i < args.length; i++) {
					args[i] = coerce(args[i], method.getParameterTypes()[i]);
				}
				Object result;
				try {
					result = method.invoke(null, args);
				} catch (InvocationTargetException e) {
					throw new SQLException(String.valueOf(e.getCause()), e.getCause());
				}
				Cursor cursor = null;
				if (result instanceof ResultSet) {
					cursor = new Cursor(call.group(), (ResultSet) result, "");
				} else if (method.getReturnType() != void.class) {
					cursor = table(new String[] { "RESULT" }, typeOf(result));
					cursor.rows.add(new Object[] { result });
				}
				writeResult(reply, statementId, cursor, cursor == null ? 0 : -1);
				return;
			}
		}
		throw new SQLException("No static method " + call.group(2) + " with " + args.length + " parameters in " + call.group(1));
	}

	/** 序列, UDF, 调用语句和 DB 文件 */
	private void udfAndFiles(int requestType, DataBuffer request, DataBuffer reply) throws Exception {
		switch (requestType) {
		case DATABASE_META_DATA_GET_SEQUENCES: {
			String schema = StringUtil.read(request);
			PreparedStatement sequences = connection.prepareStatement("select SEQUENCE_SCHEMA, SEQUENCE_NAME, "
					+ "START_VALUE, INCREMENT, BASE_VALUE from INFORMATION_SCHEMA.SEQUENCES where SEQUENCE_SCHEMA like ?");
			sequences.setString(1, schema == null ? "%" : schema.toUpperCase());
			writeResult(reply, ++lastStatementId, new Cursor(null, sequences.executeQuery(), ""), -1);
			break;
		}
		case CREATE_UDF: {
			final String className = request.readUTF();
			final byte[] classData = request.read((int) request.readLong());
			ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
				@Override
				protected Class<?> findClass(String name) throws ClassNotFoundException {
					if (!name.equals(className)) {
						throw new ClassNotFoundException(name);
					}
					return defineClass(name, classData, 0, classData.length);
				}
			};
			server.udfs.put(className, loader.loadClass(className));
			break;
		}
		case DELETE_UDF:
			server.udfs.remove(request.readUTF());
			break;
		case GET_UDF_CLASS_NAME: {
			Cursor cursor = table(new String[] { "CLASS_NAME" }, Types.VARCHAR);
			for (String name : new TreeSet<String>(server.udfs.keySet())) {
				cursor.rows.add(new Object[] { name });
			}
			writeResult(reply, ++lastStatementId, cursor, -1);
			break;
		}
		case GET_UDF_METHOD_NAMES: {
			Set<String> names = new TreeSet<String>();
			for (Method method : udf(request.readUTF()).getDeclaredMethods()) {
				if (Modifier.isStatic(method.getModifiers()) && Modifier.isPublic(method.getModifiers())) {
					names.add(method.getName());
				}
			}
			reply.writeInt(names.size());
			for (String name : names) {
				reply.writeUTF(name);
			}
			break;
		}
		case CONNECTION_CALLABLE_STATEMENT: {
			String sql = request.readUTF();
			Matcher call = CALL.matcher(sql);
			if (!call.matches()) {
				throw new SQLException("Not a call: " + sql);
			}
			udf(call.group(1));
			calls.put(++lastStatementId, call);
			reply.writeInt(lastStatementId);
			reply.writeInt(call.group(3).replaceAll("[^?]", "").length());
			reply.writeInt(0); // cursor id
			break;
		}
		case EXECUTE_CALLABLE_STATEMENT:
			executeCall(request, reply);
			break;
		case DATABASE_META_DATA_GET_DB_FILES: {
			Cursor cursor = table(new String[] { "PATH", "LENGTH" }, Types.VARCHAR, Types.BIGINT);
			for (Map.Entry<String, byte[]> file : server.dbFiles.entrySet()) {
				cursor.rows.add(new Object[] { file.getKey(), (long) file.getValue().length });
			}
			writeResult(reply, ++lastStatementId, cursor, -1);
			break;
		}
		case DATABASE_META_DATA_GET_DB_FILE_DATA: {
			String path = StringUtil.read(request);
			byte[] data = server.dbFiles.get(path);
			if (data == null) {
				throw new SQLException("No such DB file: " + path);
			}
			Cursor cursor = table(new String[] { "POSITION", "DATA" }, Types.BIGINT, Types.VARBINARY);
			for (int position = 0; position == 0 || position < data.length; position += 65536) {
				cursor.rows.add(new Object[] { (long) position,
						Arrays.copyOfRange(data, position, Math.min(data.length, position + 65536)) });
			}
			writeResult(reply, ++lastStatementId, cursor, -1);
			break;
		}
		case INSERT_DB_FILE_DATA: {
			String path = request.readUTF();
			server.openDbFiles.computeIfAbsent(path, p -> new ByteArrayOutputStream()).write(request.read(request.readInt()));
			break;
		}
		case CLOSE_DB_FILE_OUTPUT: {
			String path = request.readUTF();
			ByteArrayOutputStream file = server.openDbFiles.remove(path);
			if (file == null) {
				throw new SQLException("DB file is not open: " + path);
			}
			server.dbFiles.put(path, file.toByteArray());
			break;
		}
		default:
		}
	}

	private Statement statement(int statementId) throws SQLException {
		Statement statement = statements.get(statementId);
		if (statement == null) {
			throw new SQLException("Unknown statement: " + statementId);
		}
		return statement;
	}

	private void closeStatement(int statementId) throws SQLException {
		cursors.keySet().removeIf(key -> (key >> 32) == statementId);
		Statement statement = statements.remove(statementId);
		generatedKeys.remove(statementId);
		preparedSql.remove(statementId);
		calls.remove(statementId);
		if (statement != null) {
			statement.close();
		}
	}

	private static long cursorKey(int statementId, int cursorId) {
		return ((long) statementId << 32) | (cursorId & 0xFFFFFFFFL);
	}

	private Cursor cursor(DataBuffer request) throws SQLException {
		Cursor cursor = cursors.get(cursorKey(request.readInt(), request.readInt()));
		if (cursor == null) {
			throw new SQLException("Result set has been closed");
		}
		return cursor;
	}

	private void execute(DataBuffer request, DataBuffer reply) throws Exception {
		int statementId = request.readInt();
		request.readInt(); // execute sequence
		String sql = request.readUTF();
		request.readInt(); // execute type
		int autoGeneratedKeys = request.readInt();
		Statement statement = statement(statementId);
		running = new Object[] { statementId, sql, System.currentTimeMillis() };
		boolean isQuery;
		try {
			isQuery = statement.execute(sql, autoGeneratedKeys);
		} finally {
			running = null;
		}
		server.history(isQuery, sql);
		if (!isQuery) {
			log(sql);
		}
		writeResult(reply, statementId, statement, isQuery, autoGeneratedKeys, sql);
	}

	/** 查询的结果, 或要了生成的键时那些键, 成为一个游标 */
	private void writeResult(DataBuffer reply, int statementId, Statement statement, boolean isQuery,
			int autoGeneratedKeys, String sql) throws SQLException {
		Cursor cursor = null;
		if (isQuery) {
			cursor = new Cursor(sql, statement.getResultSet(), "");
		} else if (autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS) {
			cursor = new Cursor(sql, statement.getGeneratedKeys(), AUTO_KEY);
		}
		writeResult(reply, statementId, cursor, isQuery ? -1 : statement.getUpdateCount());
	}

	/** LOB 请求: 语句, 游标, lobId, 然后各自的参数. clob 的位置按字符, 存储按字节 */
	private void lob(int requestType, DataBuffer request, DataBuffer reply) throws Exception {
		request.readInt(); // statement id
		request.readInt(); // cursor id
		long id = request.readLong();
		if (requestType == LOB_WRITE_BUFFER || requestType == CLOB_WRITE) {
			long pos = request.readLong() << (requestType == CLOB_WRITE ? 1 : 0);
			byte[] data = request.read(request.readInt());
			if (requestType == LOB_WRITE_BUFFER && !request.readBoolean()) { // a clob's ascii stream: a char for each byte, at a char position
				pos <<= 1;
				data = new String(data, StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.UTF_16BE);
			}
			if (id == -1) {
				id = server.createLob(new byte[0]);
			}
			server.writeLob(id, pos, data);
			reply.writeLong(id);
			return;
		}
		byte[] lob = id == -1 ? new byte[0] : server.getLob(id); // -1: a new lob not written yet
		switch (requestType) {
		case BLOB_LENGTH:
			reply.writeLong(lob.length);
			break;
		case CLOB_LENGTH:
			reply.writeLong(lob.length >> 1);
			break;
		case LOB_READ_BUFFER: {
			int start = (int) Math.min(request.readLong(), lob.length);
			reply.write(lob, start, Math.min(request.readInt(), lob.length - start));
			break;
		}
		case BLOB_TRUNCATE:
			server.setLob(id, Arrays.copyOf(lob, (int) request.readLong()));
			break;
		case CLOB_TRUNCATE:
			server.setLob(id, Arrays.copyOf(lob, (int) request.readLong() << 1));
			break;
		case BLOB_POSITION_BYTEARRAY_PATTERN:
			reply.writeLong(position(lob, request.read(request.readInt()), request.readLong(), 1));
			break;
		case BLOB_POSITION_BLOB_PATTERN:
			reply.writeLong(position(lob, server.getLob(request.readLong()), request.readLong(), 1));
			break;
		case CLOB_POSITION_STRING:
			reply.writeLong(position(lob, request.read(request.readInt()), request.readLong(), 2));
			break;
		case CLOB_POSITION_CLOB:
			reply.writeLong(position(lob, server.getLob(request.readLong()), request.readLong(), 2));
			break;
		default:
			// opening a stream (26, 37, 43, 49, 50) and free (39, 40) keep nothing here
		}
	}

	/** 从第 start 个单位(0 起)找 pattern, 返回 1 起的位置, 找不到为 -1 */
	private static long position(byte[] data, byte[] pattern, long start, int unit) {
		for (long i = start * unit; i + pattern.length <= data.length; i += unit) {
			int j = 0;
			while (j < pattern.length && data[(int) i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i / unit + 1;
			}
		}
		return -1;
	}

	/** 读一个参数值; BFILE 换成 stand-in 里的那个 */
	private Object readValue(DataBuffer request) throws SQLException, IOException {
		Object value = ObjectConverter.read(request);
		if (value instanceof CloudClientBfile) {
			return toClient(server.getBfile(((CloudClientBfile) value).getId()));
		}
		return value;
	}

	/** 绑定一个参数: LOB 换成它的内容, BFILE 存它的 id */
	private void bind(PreparedStatement statement, int index, Object value) throws SQLException {
		if (value instanceof CloudClientBfile) {
			statement.setObject(index, ((CloudClientBfile) value).getId(), Types.JAVA_OBJECT);
		} else {
			statement.setObject(index, toDatabase(value));
		}
	}

	/** 参数里的 LOB 换成它的内容 */
	private Object toDatabase(Object value) throws SQLException {
		if (value instanceof CloudBlob) {
			return server.getLob(((CloudBlob) value).getId());
		} else if (value instanceof CloudClob) {
			return new String(server.getLob(((CloudClob) value).getId()), StandardCharsets.UTF_16BE);
		}
		return value;
	}

	/** 查询出的 LOB 存为新的 LOB, 交给客户端它的 id; BFILE 列存的是 id */
	private Object fromDatabase(Object value, int sqlType) throws SQLException {
		if (sqlType == Types.OTHER && value instanceof Long) {
			CloudServer.Bfile bfile = server.bfiles.get(value);
			return bfile == null ? null : toClient(bfile);
		}
		if (value instanceof Blob) {
			Blob blob = (Blob) value;
			long id = server.createLob(blob.getBytes(1, (int) blob.length()));
			server.cachedLobs.add(id);
			return new CloudBlob(null, id, true);
		} else if (value instanceof Clob) {
			Clob clob = (Clob) value;
			String text = clob.getSubString(1, (int) clob.length());
			long id = server.createLob(text.getBytes(StandardCharsets.UTF_16BE));
			server.cachedLobs.add(id);
			return new CloudClob(null, id, true);
		}
		return value;
	}

	private void batchInsert(DataBuffer request, DataBuffer reply) throws Exception {
		int statementId = request.readInt();
		request.readInt(); // execute sequence
		String table = request.readUTF();
		String[] columns = new String[request.readInt()];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = request.readUTF();
		}
		int count = request.readInt();
		String marks = String.join(",", Collections.nCopies(columns.length, "?"));
		int updateCount = 0;
		String sql = "insert into " + table + "(" + String.join(",", columns) + ") values (" + marks + ")";
		Object[][] rows = new Object[count][columns.length];
		try (PreparedStatement insert = connection.prepareStatement(sql)) {
			for (Object[] row : rows) {
				for (int j = 0; j < row.length; j++) {
					row[j] = readValue(request);
					bind(insert, j + 1, row[j]);
				}
				insert.addBatch();
			}
			for (int inserted : insert.executeBatch()) {
				updateCount += inserted;
			}
		}
		for (Object[] row : rows) {
			log(sql, row);
		}
		writeResult(reply, statementId, null, updateCount);
	}

	private void prepare(DataBuffer request, DataBuffer reply) throws SQLException, IOException {
		String sql = request.readUTF();
		int autoGeneratedKeys = request.readInt();
		PreparedStatement statement = connection.prepareStatement(sql, autoGeneratedKeys);
		statements.put(++lastStatementId, statement);
		preparedSql.put(lastStatementId, sql);
		generatedKeys.put(lastStatementId, autoGeneratedKeys);
		reply.writeInt(lastStatementId);
		ParameterMetaData meta = statement.getParameterMetaData();
		reply.writeInt(meta.getParameterCount());
		for (int i = 1; i <= meta.getParameterCount(); i++) {
			reply.write(bindType(meta.getParameterType(i)));
		}
		reply.writeInt(0); // cursor id
	}

	/** 参数的 java.sql.Types 对应的 CloudTypes 代码, -1 表示任意类型 */
	private static int bindType(int sqlType) {
		switch (sqlType) {
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			return 0;
		case Types.CHAR:
			return 1;
		case Types.VARCHAR:
			return 2;
		case Types.REAL:
			return 3;
		case Types.DOUBLE:
		case Types.FLOAT:
			return 4;
		case Types.DATE:
			return 5;
		case Types.TIME:
			return 6;
		case Types.TIMESTAMP:
			return 7;
		case Types.BOOLEAN:
			return 8;
		case Types.NUMERIC:
		case Types.DECIMAL:
			return 12;
		case Types.BINARY:
		case Types.VARBINARY:
			return 15;
		case Types.BIGINT:
			return 17;
		case Types.BLOB:
			return 20;
		case Types.CLOB:
			return 21;
		case Types.JAVA_OBJECT:
			return 33;
		default:
			return -1;
		}
	}

	private PreparedStatement prepared(int statementId) throws SQLException {
		Statement statement = statement(statementId);
		if (!(statement instanceof PreparedStatement)) {
			throw new SQLException("Not a prepared statement: " + statementId);
		}
		return (PreparedStatement) statement;
	}

	private void executePrepared(DataBuffer request, DataBuffer reply) throws SQLException, IOException {
		int statementId = request.readInt();
		request.readInt(); // execute sequence
		request.readInt(); // cursor id
		request.readInt(); // execute type
		PreparedStatement statement = prepared(statementId);
		Object[] values = new Object[request.readInt()];
		for (int i = 0; i < values.length; i++) {
			int index = request.readInt();
			values[index - 1] = readValue(request);
			bind(statement, index, values[index - 1]);
		}
		running = new Object[] { statementId, preparedSql.get(statementId), System.currentTimeMillis() };
		boolean isQuery;
		try {
			isQuery = statement.execute();
		} finally {
			running = null;
		}
		server.history(isQuery, preparedSql.get(statementId));
		if (!isQuery) {
			log(preparedSql.get(statementId), values);
		}
		writeResult(reply, statementId, statement, isQuery, generatedKeys.get(statementId), null);
	}

	/** 批中失败时, 错误码 RALNOVIK-000031, 内容的第一行为 ##各条的更新数## */
	private static SQLException batchError(int[] counts, SQLException cause) {
		StringBuilder sb = new StringBuilder("##");
		for (int i = 0; i < counts.length; i++) {
			sb.append(i == 0 ? "" : ",").append(counts[i]);
		}
		return new SQLException(sb.append("##\r\n").append(cause.getMessage()).toString(), cause.getSQLState(), 31);
	}

	private void executeBatch(DataBuffer request, DataBuffer reply) throws SQLException, IOException {
		Statement statement = statement(request.readInt());
		request.readInt(); // execute sequence
		int[] counts = new int[request.readInt()];
		for (int i = 0; i < counts.length; i++) {
			String sql = request.readUTF();
			try {
				counts[i] = statement.executeUpdate(sql);
				server.history(false, sql);
				log(sql);
			} catch (SQLException e) {
				counts[i] = Statement.EXECUTE_FAILED;
				throw batchError(Arrays.copyOf(counts, i + 1), e);
			}
		}
		reply.writeLong(sessionTime);
		reply.writeLong(sessionSequence);
		reply.writeInts(counts, counts.length);
	}

	private void executePreparedBatch(DataBuffer request, DataBuffer reply) throws SQLException, IOException {
		int statementId = request.readInt();
		PreparedStatement statement = prepared(statementId);
		request.readInt(); // execute sequence
		request.readInt(); // cursor id
		int bindVarCount = request.readInt();
		Object[][] rows = new Object[request.readInt()][bindVarCount];
		for (Object[] row : rows) {
			for (int j = 0; j < row.length; j++) {
				row[j] = readValue(request);
				bind(statement, j + 1, row[j]);
			}
			statement.addBatch();
		}
		long[] counts;
		try {
			counts = statement.executeLargeBatch();
		} catch (BatchUpdateException e) {
			throw batchError(e.getUpdateCounts(), e);
		}
		for (Object[] row : rows) {
			log(preparedSql.get(statementId), row);
		}
		reply.writeLong(sessionTime);
		reply.writeLong(sessionSequence);
		reply.writeLongs(counts, counts.length);
	}

	/** 结果集描述: 会话, 语句, 游标, 更新数, 是否查询, 别名, 列 */
	void writeResult(DataBuffer reply, int statementId, Cursor cursor, int updateCount) {
		int cursorId = 0;
		if (cursor != null) {
			cursorId = ++lastCursorId;
			cursors.put(cursorKey(statementId, cursorId), cursor);
		}
		reply.writeLong(sessionTime);
		reply.writeLong(sessionSequence);
		reply.writeInt(statementId);
		reply.writeInt(cursorId);
		reply.writeInt(updateCount);
		reply.write(cursor != null ? 1 : 0);
		reply.writeBoolean(true); // no correlation name
		if (cursor == null) {
			reply.writeInt(0);
			return;
		}
		reply.writeInt(cursor.names.length);
		for (int i = 0; i < cursor.names.length; i++) {
			StringUtil.write(reply, cursor.names[i]);
			reply.writeInt(cursor.types[i]);
			StringUtil.write(reply, cursor.typeNames[i]);
			reply.writeInt(cursor.precisions[i]);
			reply.writeInt(cursor.scales[i]);
			StringUtil.write(reply, cursor.classNames[i]);
		}
	}

	/** ralnovik 用 NUMERIC 表示定点数, 不带时区的时间 */
	static int sqlType(int h2Type) {
		switch (h2Type) {
		case Types.DECIMAL:
			return Types.NUMERIC;
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return Types.TIMESTAMP;
		case Types.TIME_WITH_TIMEZONE:
			return Types.TIME;
		case Types.JAVA_OBJECT:
			return Types.OTHER;
		default:
			return h2Type;
		}
	}

	/** 11: 从 fromRow 起向后最多 fetchSize 行; 12: 到 toRow 为止的最多 fetchSize 行 */
	private void fetch(int requestType, DataBuffer request, DataBuffer reply) throws SQLException {
		List<Object[]> rows = cursor(request).rows;
		int rowNumber = request.readInt();
		int fetchSize = request.readInt();
		int first = requestType == RESULT_SET_QUERY_NEXT ? rowNumber : Math.max(1, rowNumber - fetchSize + 1);
		int last = Math.min(rows.size(), requestType == RESULT_SET_QUERY_NEXT ? rowNumber + fetchSize - 1 : rowNumber);
		reply.writeInt(Math.max(0, last - first + 1));
		for (int row = first; row <= last; row++) {
			for (Object value : rows.get(row - 1)) {
				writeValue(reply, value);
			}
		}
	}

	/** 按 ObjectConverter 的格式写一个值; 它不认识的类型转成它认识的 */
	private static void writeValue(DataBuffer reply, Object value) {
		if (value instanceof LocalDate) {
			value = java.sql.Date.valueOf((LocalDate) value);
		} else if (value instanceof LocalTime) {
			value = Time.valueOf((LocalTime) value);
		} else if (value instanceof LocalDateTime) {
			value = Timestamp.valueOf((LocalDateTime) value);
		} else if (value instanceof OffsetDateTime) {
			value = Timestamp.from(((OffsetDateTime) value).toInstant());
		}
		int start = reply.getByteIndex();
		try {
			ObjectConverter.write(value, reply);
		} catch (RuntimeException e) {
			reply.setByteIndex(start);
			ObjectConverter.write(value.toString(), reply);
		}
	}
}
