package com.ralnovik.server;

import com.ralnovik.common.DataBuffer;
import com.ralnovik.common.Encrypter;
import com.ralnovik.common.ObjectConverter;
import com.ralnovik.common.StringUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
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
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN: one client connection of the stand-in server (see CloudServer). It reads one request
 * frame at a time, answers it from its own H2 session and writes one reply frame.
 */
class ServerSession implements Runnable {

	/** 一个打开的服务器端游标 */
	private static class Cursor {
		final ResultSet resultSet;
		final String sql;

		Cursor(ResultSet resultSet, String sql) {
			this.resultSet = resultSet;
			this.sql = sql;
		}
	}

	private final CloudServer server;
	private final Socket socket;
	private Connection connection;
	private long sessionTime;
	private long sessionSequence;
	private final Map<Integer, Statement> statements = new HashMap<Integer, Statement>();
	private final Map<Long, Cursor> cursors = new HashMap<Long, Cursor>();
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
			Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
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
		case 11:
		case 12:
			fetch(requestType, request, reply);
			return true;
		case 14: {
			Cursor cursor = cursors.remove(cursorKey(request.readInt(), request.readInt()));
			if (cursor != null) {
				cursor.resultSet.close();
			}
			return true;
		}
		case 68: {
			ResultSet resultSet = cursor(request).resultSet;
			int row = resultSet.getRow();
			resultSet.last();
			reply.writeLong(resultSet.getRow());
			resultSet.absolute(row);
			return true;
		}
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
		request.readInt(); // auto generated keys
		Statement statement = statement(statementId);
		boolean isQuery = statement.execute(sql);
		writeResult(reply, statementId, isQuery ? statement.getResultSet() : null, statement.getUpdateCount(), sql);
	}

	/** 结果集描述: 会话, 语句, 游标, 更新数, 是否查询, 别名, 列 */
	private void writeResult(DataBuffer reply, int statementId, ResultSet resultSet, int updateCount, String sql)
			throws SQLException {
		int cursorId = 0;
		if (resultSet != null) {
			cursorId = ++lastCursorId;
			cursors.put(cursorKey(statementId, cursorId), new Cursor(resultSet, sql));
		}
		reply.writeLong(sessionTime);
		reply.writeLong(sessionSequence);
		reply.writeInt(statementId);
		reply.writeInt(cursorId);
		reply.writeInt(updateCount);
		reply.write(resultSet != null ? 1 : 0);
		reply.writeBoolean(true); // no correlation name
		if (resultSet == null) {
			reply.writeInt(0);
			return;
		}
		ResultSetMetaData meta = resultSet.getMetaData();
		reply.writeInt(meta.getColumnCount());
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			StringUtil.write(reply, meta.getColumnLabel(i));
			reply.writeInt(sqlType(meta.getColumnType(i)));
			StringUtil.write(reply, meta.getColumnTypeName(i));
			reply.writeInt(meta.getPrecision(i));
			reply.writeInt(meta.getScale(i));
			StringUtil.write(reply, meta.getColumnClassName(i));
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
		ResultSet resultSet = cursor(request).resultSet;
		int rowNumber = request.readInt();
		int fetchSize = request.readInt();
		int first = requestType == 11 ? rowNumber : Math.max(1, rowNumber - fetchSize + 1);
		int last = requestType == 11 ? rowNumber + fetchSize - 1 : rowNumber;
		int countIndex = reply.getByteIndex();
		reply.writeInt(0);
		int count = 0;
		if (resultSet.absolute(first)) {
			int columnCount = resultSet.getMetaData().getColumnCount();
			do {
				for (int i = 1; i <= columnCount; i++) {
					writeValue(reply, resultSet.getObject(i));
				}
				count++;
			} while (first + count <= last && resultSet.next());
		}
		int end = reply.getByteIndex();
		reply.setByteIndex(countIndex);
		reply.writeInt(count);
		reply.setByteIndex(end);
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
