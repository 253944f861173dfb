/*
 * The constructor binds the socket (port 0 lets the system pick one), names the in-memory H2
 * database after that port and registers the logins. start() then accepts connections in a daemon
 * thread and gives each socket its own ServerSession thread. The state that sessions share
 * (tablets, LOBs, bfiles, login tokens, settings and logs) lives here in concurrent or
 * synchronized collections. Tablet sequence ids are handed out in contiguous blocks, one block per
 * tablet.
 */
package com.ralnovik.server;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * STAND-IN for the ralnovik master server, which is not in this tree and can't be had.
 * It listens on one port, speaks the driver's request/response protocol and hands the SQL
 * on to an embedded H2 database, one H2 session for each client connection.
 *
 * Usage: CloudServer [port] [user=password ...]   (port 1978 by default; user system/CHANGEME is always known)
 */
public class CloudServer implements Runnable {

	private final ServerSocket serverSocket;
	private final Map<String, String> users = new HashMap<String, String>();
	private final String databaseUrl;
	private final long startTime = System.currentTimeMillis();
	private final AtomicLong sessionSequence = new AtomicLong();
	private final Map<Long, byte[]> lobs = new ConcurrentHashMap<Long, byte[]>();
	private final AtomicLong lastLobId = new AtomicLong();

	public CloudServer(int port, String... userPasswords) throws IOException {
		this.serverSocket = new ServerSocket(port);
		this.databaseUrl = "jdbc:h2:mem:ralnovik" + getPort() + ";DB_CLOSE_DELAY=-1";
		// UDFs reach the database through CloudDriver.createInternalConnection()
		System.setProperty("ralnovik.internal.url", databaseUrl);
		users.put("system", "CHANGEME");
		reloadSettings();
		for (String userPassword : userPasswords) {
			int split = userPassword.indexOf('=');
			users.put(userPassword.substring(0, split), userPassword.substring(split + 1));
		}
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	String getDatabaseUrl() {
		return databaseUrl;
	}

	String getPassword(String user) {
		return users.get(user);
	}

	long getStartTime() {
		return startTime;
	}

	long nextSessionSequence() {
		return sessionSequence.incrementAndGet();
	}

	void reloadSettings() throws IOException {
		synchronized (settings) {
			settings.clear();
			settings.setProperty("dfs.blocksize", String.valueOf(64 << 20));
			settings.setProperty("mapreduce.block.records", "1000");
			settings.setProperty("share.query.area", "false");
			String file = System.getProperty("ralnovik.settings");
			if (file != null) {
				try (InputStream in = new FileInputStream(file)) {
					settings.load(in);
				}
			}
		}
	}

	void history(boolean isQuery, String sql) {
		sqlHistory.add(new Object[] { isQuery, sql });
		if (sqlHistory.size() > 1000) {
			sqlHistory.remove(0);
		}
	}

	/** 一个 BFILE: 它的描述和内容 */
	static class Bfile {
		final long id;
		final String name;
		final long timestamp = System.currentTimeMillis();
		final String segmentName;
		byte[] content = new byte[0];

		Bfile(long id, String name) {
			this.id = id;
			this.name = name;
			this.segmentName = "SEGMENT_" + id % SEGMENT_COUNT;
		}
	}

	static final int SEGMENT_COUNT = 2;

	final Map<Long, Bfile> bfiles = new ConcurrentSkipListMap<Long, Bfile>();
	private final AtomicLong lastBfileId = new AtomicLong();
	private final Map<Long, Long> tokens = new ConcurrentHashMap<Long, Long>();

	Bfile createBfile(String name) {
		Bfile bfile = new Bfile(lastBfileId.incrementAndGet(), name);
		bfiles.put(bfile.id, bfile);
		return bfile;
	}

	Bfile getBfile(long id) throws SQLException {
		Bfile bfile = bfiles.get(id);
		if (bfile == null) {
			throw new SQLException("Unknown bfile: " + id);
		}
		return bfile;
	}

	/** 一个自动 tablet: 一个表中隐藏的自增键从 startSequenceId 起的 recordCount 行 */
	static class Tablet {
		final long id;
		final String schema;
		final String table;
		final long startSequenceId;
		volatile int recordCount;

		Tablet(long id, String schema, String table, long startSequenceId, int recordCount) {
			this.id = id;
			this.schema = schema;
			this.table = table;
			this.startSequenceId = startSequenceId;
			this.recordCount = recordCount;
		}
	}

	final Map<Long, Tablet> tablets = new ConcurrentSkipListMap<Long, Tablet>();
	private final AtomicLong lastTabletId = new AtomicLong();
	private final AtomicLong lastSequenceId = new AtomicLong();
	final Map<String, Integer> splitThresholds = new ConcurrentHashMap<String, Integer>();
	/** 执行过的修改, 按顺序: 时间, 类型, 内容 (SQL 和参数值) */
	final List<Object[]> changeLog = Collections.synchronizedList(new ArrayList<Object[]>());
	static final int SQL_CHANGE = 1;
	/** 登录了的会话, 以会话序号为键 */
	final Map<Long, ServerSession> sessions = new ConcurrentSkipListMap<Long, ServerSession>();
	/** 装载的 UDF 类, 每个类一个类装载器 */
	final Map<String, Class<?>> udfs = new ConcurrentHashMap<String, Class<?>>();
	/** 写完的 DB 文件和正在写的 */
	final Map<String, byte[]> dbFiles = new ConcurrentSkipListMap<String, byte[]>();
	final Map<String, ByteArrayOutputStream> openDbFiles = new ConcurrentHashMap<String, ByteArrayOutputStream>();
	/** 全文索引, 以 schema.table.column 为键; 每个条目是 clob id 和它的属性值 */
	static class FullTextIndex {
		String[] attributeNames = new String[0];
		final Map<Long, Object[]> entries = new LinkedHashMap<Long, Object[]>();
	}

	final Map<String, FullTextIndex> fullTextIndexes = new ConcurrentHashMap<String, FullTextIndex>();
	/** 执行过的 SQL, 最新的在后: 是否查询, SQL */
	final List<Object[]> sqlHistory = Collections.synchronizedList(new ArrayList<Object[]>());
	/** 为查询结果复制出来的 LOB, 是可以清掉的缓存 */
	final Set<Long> cachedLobs = ConcurrentHashMap.newKeySet();
	/** 这个 stand-in 的设置: 缺省值, 再加上系统属性 ralnovik.settings 指向的文件 */
	final Properties settings = new Properties();

	Tablet createTablet(String schema, String table, int recordCount) {
		long start = lastSequenceId.getAndAdd(recordCount) + 1;
		Tablet tablet = new Tablet(lastTabletId.incrementAndGet(), schema, table, start, recordCount);
		tablets.put(tablet.id, tablet);
		return tablet;
	}

	/** 没有 tablet 的表作为一个 tablet, startSequenceId 为 0 */
	synchronized Tablet wholeTable(String schema, String table) {
		for (Tablet tablet : tablets.values()) {
			if (tablet.startSequenceId == 0 && tablet.schema.equals(schema) && tablet.table.equals(table)) {
				return tablet;
			}
		}
		Tablet tablet = new Tablet(lastTabletId.incrementAndGet(), schema, table, 0, 0);
		tablets.put(tablet.id, tablet);
		return tablet;
	}

	/** 登录时发给客户端的令牌, 连接 tablet server 时要出示 */
	long createToken(long sessionSequence) {
		long token = System.nanoTime();
		tokens.put(sessionSequence, token);
		return token;
	}

	boolean checkToken(long sessionTime, long sessionSequence, long token) {
		return sessionTime == startTime && Long.valueOf(token).equals(tokens.get(sessionSequence));
	}

	/** LOB 的内容; clob 存为 UTF-16BE 字节 */
	byte[] getLob(long id) throws SQLException {
		byte[] lob = lobs.get(id);
		if (lob == null) {
			throw new SQLException("Unknown lob: " + id);
		}
		return lob;
	}

	long createLob(byte[] content) {
		long id = lastLobId.incrementAndGet();
		lobs.put(id, content);
		return id;
	}

	void removeLob(long id) {
		lobs.remove(id);
	}

	void setLob(long id, byte[] content) {
		lobs.put(id, content);
	}

	/** 在 pos 处写入, 必要时加长 */
	synchronized void writeLob(long id, long pos, byte[] data) throws SQLException {
		lobs.put(id, written(getLob(id), pos, data));
	}

	/** content 在 pos 处写入 data 后的内容, 必要时加长 */
	static byte[] written(byte[] content, long pos, byte[] data) {
		byte[] written = Arrays.copyOf(content, (int) Math.max(content.length, pos + data.length));
		System.arraycopy(data, 0, written, (int) pos, data.length);
		return written;
	}

	/** 在后台线程里接受连接 */
	public CloudServer start() {
		Thread thread = new Thread(this, "cloud-server-" + getPort());
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				Thread thread = new Thread(new ServerSession(this, socket), "cloud-session-" + socket.getPort());
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 1978;
		String[] userPasswords = new String[Math.max(0, args.length - 1)];
		System.arraycopy(args, Math.min(1, args.length), userPasswords, 0, userPasswords.length);
		CloudServer server = new CloudServer(port, userPasswords);
		System.out.println("ralnovik stand-in server listening on port " + server.getPort());
		server.run();
	}
}
