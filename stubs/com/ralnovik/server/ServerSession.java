package com.ralnovik.server;

import com.ralnovik.common.DataBuffer;
import com.ralnovik.common.Encrypter;
import com.ralnovik.common.ObjectConverter;
import com.ralnovik.common.StringUtil;
import com.ralnovik.jdbc.lob.CloudBlob;
import com.ralnovik.jdbc.lob.CloudClob;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
					row[i] = fromDatabase(resultSet.getObject(i + 1));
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
	private final Map<Integer, Statement> statements = new HashMap<Integer, Statement>();
	private final Map<Long, Cursor> cursors = new HashMap<Long, Cursor>();
	private final Map<Integer, Integer> generatedKeys = new HashMap<Integer, Integer>();
	private int lastStatementId;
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
				if (requestType != -1) {
					request.skipBytes(16); // session time and sequence
				}
				DataBuffer reply = new DataBuffer();
				try {
					reply.write(1);
					if (!answer(requestType, request, reply)) {
						break;
					}
				} catch (Throwable t) {
					reply.reset();
					error(reply, t);
				}
				out.writeInt(reply.getByteIndex() + 4);
				out.write(reply.getBackingBytes(), 0, reply.getByteIndex());
				out.flush();
				if (requestType == -2 || connection == null) {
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
		case -1:
			login(request, reply);
			return true;
		case -2:
			return true;
		case 2: {
			Statement statement = connection.createStatement();
			statements.put(++lastStatementId, statement);
			reply.writeInt(lastStatementId);
			return true;
		}
		case 5: {
			int statementId = request.readInt();
			closeStatement(statementId);
			reply.writeInt(statementId);
			return true;
		}
		case 6:
			execute(request, reply);
			return true;
		case 1:
			connection.setAutoCommit(request.readBoolean());
			return true;
		case 7:
			executeBatch(request, reply);
			return true;
		case 8:
			prepare(request, reply);
			return true;
		case 10:
			executePrepared(request, reply);
			return true;
		case 27:
		case 28:
			if (requestType == 27) {
				connection.commit();
			} else {
				connection.rollback();
			}
			reply.writeLong(sessionTime);
			reply.writeLong(sessionSequence);
			return true;
		case 62:
			executePreparedBatch(request, reply);
			return true;
		case 84:
			connection.setTransactionIsolation(request.readInt());
			return true;
		case 105:
			reply.writeInt(connection.getTransactionIsolation());
			return true;
		case 126:
			try (Statement statement = connection.createStatement()) {
				statement.execute("SET REFERENTIAL_INTEGRITY " + request.readBoolean());
			}
			return true;
		case 26: case 29: case 30: case 32: case 34: case 35: case 37: case 38: case 39: case 40:
		case 42: case 43: case 46: case 47: case 48: case 49: case 50: case 52:
			lob(requestType, request, reply);
			return true;
		case 58:
			batchInsert(request, reply);
			return true;
		case 59:
		case 60: {
			long[] ids = new long[request.readInt()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = server.createLob(request.read(request.readInt()));
			}
			reply.writeLongs(ids, ids.length);
			return true;
		}
		case 11:
		case 12:
			fetch(requestType, request, reply);
			return true;
		case 14:
			cursors.remove(cursorKey(request.readInt(), request.readInt()));
			return true;
		case 68:
			reply.writeLong(cursor(request).rows.size());
			return true;
		case 69:
			StringUtil.writeArray(reply, new String[] { cursor(request).sql });
			return true;
		case 96:
			cursor(request);
			reply.writeInt(0);
			return true;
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
		connection = DriverManager.getConnection(server.getDatabaseUrl(), "sa", "");
		sessionTime = server.getStartTime();
		sessionSequence = server.nextSessionSequence();
		reply.writeLong(sessionTime);
		reply.writeLong(sessionSequence);
		reply.writeLong(System.nanoTime());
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
		boolean isQuery = statement.execute(sql, autoGeneratedKeys);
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
		if (requestType == 30 || requestType == 42) {
			long pos = request.readLong() << (requestType == 42 ? 1 : 0);
			byte[] data = request.read(request.readInt());
			if (id == -1) {
				id = server.createLob(new byte[0]);
			}
			server.writeLob(id, pos, data);
			reply.writeLong(id);
			return;
		}
		byte[] lob = id == -1 ? new byte[0] : server.getLob(id); // -1: a new lob not written yet
		switch (requestType) {
		case 32:
			reply.writeLong(lob.length);
			break;
		case 46:
			reply.writeLong(lob.length >> 1);
			break;
		case 29: {
			int start = (int) Math.min(request.readLong(), lob.length);
			reply.write(lob, start, Math.min(request.readInt(), lob.length - start));
			break;
		}
		case 38:
			server.setLob(id, Arrays.copyOf(lob, (int) request.readLong()));
			break;
		case 52:
			server.setLob(id, Arrays.copyOf(lob, (int) request.readLong() << 1));
			break;
		case 34:
			reply.writeLong(position(lob, request.read(request.readInt()), request.readLong(), 1));
			break;
		case 35:
			reply.writeLong(position(lob, server.getLob(request.readLong()), request.readLong(), 1));
			break;
		case 47:
			reply.writeLong(position(lob, request.read(request.readInt()), request.readLong(), 2));
			break;
		case 48:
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

	/** 参数里的 LOB 换成它的内容 */
	private Object toDatabase(Object value) throws SQLException {
		if (value instanceof CloudBlob) {
			return server.getLob(((CloudBlob) value).getId());
		} else if (value instanceof CloudClob) {
			return new String(server.getLob(((CloudClob) value).getId()), StandardCharsets.UTF_16BE);
		}
		return value;
	}

	/** 查询出的 LOB 存为新的 LOB, 交给客户端它的 id */
	private Object fromDatabase(Object value) throws SQLException {
		if (value instanceof Blob) {
			Blob blob = (Blob) value;
			return new CloudBlob(null, server.createLob(blob.getBytes(1, (int) blob.length())), true);
		} else if (value instanceof Clob) {
			Clob clob = (Clob) value;
			String text = clob.getSubString(1, (int) clob.length());
			return new CloudClob(null, server.createLob(text.getBytes(StandardCharsets.UTF_16BE)), true);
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
		try (PreparedStatement insert = connection.prepareStatement(
				"insert into " + table + "(" + String.join(",", columns) + ") values (" + marks + ")")) {
			for (int i = 0; i < count; i++) {
				for (int j = 1; j <= columns.length; j++) {
					insert.setObject(j, toDatabase(ObjectConverter.read(request)));
				}
				insert.addBatch();
			}
			for (int rows : insert.executeBatch()) {
				updateCount += rows;
			}
		}
		writeResult(reply, statementId, null, updateCount);
	}

	private void prepare(DataBuffer request, DataBuffer reply) throws SQLException, IOException {
		String sql = request.readUTF();
		int autoGeneratedKeys = request.readInt();
		PreparedStatement statement = connection.prepareStatement(sql, autoGeneratedKeys);
		statements.put(++lastStatementId, statement);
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

	private void executePrepared(DataBuffer request, DataBuffer reply) throws SQLException {
		int statementId = request.readInt();
		request.readInt(); // execute sequence
		request.readInt(); // cursor id
		request.readInt(); // execute type
		PreparedStatement statement = prepared(statementId);
		int count = request.readInt();
		for (int i = 0; i < count; i++) {
			statement.setObject(request.readInt(), toDatabase(ObjectConverter.read(request)));
		}
		boolean isQuery = statement.execute();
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
			} catch (SQLException e) {
				counts[i] = Statement.EXECUTE_FAILED;
				throw batchError(Arrays.copyOf(counts, i + 1), e);
			}
		}
		reply.writeLong(sessionTime);
		reply.writeLong(sessionSequence);
		reply.writeInts(counts, counts.length);
	}

	private void executePreparedBatch(DataBuffer request, DataBuffer reply) throws SQLException {
		PreparedStatement statement = prepared(request.readInt());
		request.readInt(); // execute sequence
		request.readInt(); // cursor id
		int bindVarCount = request.readInt();
		int size = request.readInt();
		for (int i = 0; i < size; i++) {
			for (int j = 1; j <= bindVarCount; j++) {
				statement.setObject(j, toDatabase(ObjectConverter.read(request)));
			}
			statement.addBatch();
		}
		long[] counts;
		try {
			counts = statement.executeLargeBatch();
		} catch (BatchUpdateException e) {
			throw batchError(e.getUpdateCounts(), e);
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
		default:
			return h2Type;
		}
	}

	/** 11: 从 fromRow 起向后最多 fetchSize 行; 12: 到 toRow 为止的最多 fetchSize 行 */
	private void fetch(int requestType, DataBuffer request, DataBuffer reply) throws SQLException {
		List<Object[]> rows = cursor(request).rows;
		int rowNumber = request.readInt();
		int fetchSize = request.readInt();
		int first = requestType == 11 ? rowNumber : Math.max(1, rowNumber - fetchSize + 1);
		int last = Math.min(rows.size(), requestType == 11 ? rowNumber + fetchSize - 1 : rowNumber);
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
