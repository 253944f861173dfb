/*
 * Drives concurrent parameterized query load. main loads the mthread properties, builds
 * threads*100 rows of pipe-separated fields picked at random from an input file, and the
 * constructor gives each of threads tasks a random row. Each ExecutorTask fills the SQL template's
 * ?N placeholders from that row and its $1/$2 placeholders from a random date window, then opens
 * its connection. execute runs all tasks on a fixed pool, polls their volatile complete flags once
 * a second, then prints each task and the average/minimum/maximum query seconds.
 */
package com.ralnovik.jdbc;

import com.ralnovik.tools.dbclient.DBConnectionHelper;
import com.ralnovik.tools.util.PropertiesLoader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CloudMthread3Test {
	private String server = "localhost";
	private String user = "system";
	private String pass = "CHANGEME";
	private int threads = 1;
	/**
	 * Each row holds the fields of one input line; a task's params select which fields fill the ?N
	 * placeholders.
	 */
	private String[][] values = null;
	/**
	 * Width of each task's random date window, in whole days.
	 */
	private int interval;

	private ThreadPoolExecutor executor = null;
	private ArrayList<ExecutorTask> tasks = null;

	public CloudMthread3Test(String server, String user, String pass,
			int threads, String[][] values, String sqls, String params, int interval)
			throws Exception {
		this.server = server;
		this.user = user;
		this.pass = pass;
		this.threads = threads;
		this.values = values;
		this.interval = interval;
		// Core and maximum are both threads with an unbounded queue, so every task runs
		// concurrently; keep-alive does not apply to core threads.
		executor = new ThreadPoolExecutor(this.threads, this.threads, 1000,
				TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

		// The fixed seed repeats the same row choices for a given thread count, unlike the
		// unseeded row sampling in main.
		Random rand = new Random(threads * 100);
		tasks = new ArrayList<ExecutorTask>();
		for (int i = 0; i < this.threads; i++) {
			tasks.add(new ExecutorTask(sqls, params, values[rand.nextInt(values.length)], interval));
		}
	}

	public CloudMthread3Test(int maxThread, String sql) throws Exception {
		this("localhost", "system", "CHANGEME", maxThread,
				new String[][] { { "" } }, sql, "0" ,1);
	}

	public void setServer(String server) {
		this.server = server;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public void execute() throws Exception {
		for (ExecutorTask task : tasks) {
			executor.execute(task);
		}

		while (!isAllCompleted()) {
			Thread.sleep(1000);
		}

		for (ExecutorTask task : tasks) {
			System.out.println(task);
		}
		// The three figures are average, minimum and maximum seconds, separated by slashes.
		System.out.println(new StringBuilder().append("Total ")
				.append(tasks.size()).append(" tasks completed, ")
				.append(" ").append(numberFormat.format(getAvgTime())).append("/")
				.append(numberFormat.format(getMinTime())).append("/")
				.append(numberFormat.format(getMaxTime()))
				);
	}

	public boolean isAllCompleted() {
		boolean allCompleted = true;
		for (ExecutorTask task : tasks) {
			if (!task.isComplete()) {
				allCompleted = false;
				break;
			}
		}
		return allCompleted;
	}

	public double getAvgTime() {
		long allTime = 0;
		for (ExecutorTask task : tasks) {
			allTime += task.getElapsetime();
		}
		return (double) allTime / (double) 1000 / (double) tasks.size();
	}
	
	/**
	 * Starts from the first task, so an empty task list throws IndexOutOfBoundsException; for
	 * example, tasks of 1500 ms and 500 ms give 0.5.
	 */
	public double getMinTime(){
		long minTime = tasks.get(0).getElapsetime();
		for (ExecutorTask task : tasks){
			long taskTime = task.getElapsetime();
			if (taskTime<minTime){
				minTime = taskTime;
			}
		}
		return (double) minTime / (double) 1000;
	}
	
	public double getMaxTime(){
		long maxTime = tasks.get(0).getElapsetime();
		for (ExecutorTask task : tasks){
			long taskTime = task.getElapsetime();
			if (taskTime>maxTime){
				maxTime = taskTime;
			}
		}
		return (double) maxTime / (double) 1000;
	}

	public static void main(String[] args) throws Exception {
		Properties properties = PropertiesLoader.load("mthread");
		String server = properties.getProperty("server");
		String user = properties.getProperty("user");
		String pass = properties.getProperty("pass");
		// A missing threads or interval property reaches Integer.valueOf as null and throws
		// NumberFormatException.
		int threads = Integer.valueOf(properties.getProperty("threads"));
		String params = properties.getProperty("params");
		int interval = Integer.valueOf(properties.getProperty("interval"));
		String sql = properties.getProperty("sql");

		if (args.length >= 1) {
			threads = Integer.valueOf(args[0]);
			if (args.length >= 2) {
				sql = args[1];
			}
		}

		// Each row has room for 10 fields: an input line with more throws
		// ArrayIndexOutOfBoundsException, and one with fewer leaves trailing nulls.
		String[][] lists = new String[threads*100][10];
		String ralnovikClientHome = System.getProperty("ralnovik.client.home");
		// ralnovik.client.home takes precedence, and ralnovik.home is the fallback; with neither
		// set the run stops here.
		if (ralnovikClientHome==null){
			ralnovikClientHome = System.getProperty("ralnovik.home");
		}
		if (ralnovikClientHome==null){
			throw new RuntimeException("ralnovik.client.home is not defined!");
		}
		// If the file is missing, read returns an empty string, which splits into one empty line,
		// so every row then holds a single empty field.
		String[] lines = read(ralnovikClientHome + "/input/clxx/CLXX.txt").split("\n");
		String[] srcList = null;
		Random random = new Random();
		for(int i = 0; i < threads*100; i++) {
			srcList = lines[random.nextInt(lines.length)].split("\\|");
			for(int j = 0; j < srcList.length; j++) 
				lists[i][j] = srcList[j];
		}
		CloudMthread3Test cmt = new CloudMthread3Test(server, user, pass,
				threads, lists, sql, params, interval);
		cmt.execute();
		System.exit(1);
	}
	
	/**
	 * Returns the file's lines each ending in "\n" using the platform charset. Read errors are
	 * only printed, leaving whatever was gathered so far.
	 */
	public static String read(String path) {
		String str = "";
		StringBuffer sb = new StringBuffer();
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			fis = new FileInputStream(path);
			isr = new InputStreamReader(fis);
			br = new BufferedReader(isr);
			while ((str = br.readLine()) != null) {
				sb.append(str+"\n");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	class ExecutorTask implements Runnable {
		private String sql;
		private int taskId;
		private long startime;
		private long endtime;
		private volatile boolean complete;
		private String result;
		private Connection connection;
		private Random random = new Random();
		
		public ExecutorTask(String sql, String params, String[] okey, int interval)
				throws Exception {
			// params is a comma-separated list of field indexes. For example, "1,3" replaces "?1"
			// with okey[1] and "?3" with okey[3].
			String[] param = params.split(",");
			// This runs before the params loop, so for a LIKE query "?0" becomes a pattern built
			// from a fixed literal and characters 2 to 5 of field 0, instead of the raw field.
			// That field must be at least 6 characters long.
			if(sql.contains("like")) {
				sql = sql.replace("?0", "%浙%" + okey[0].substring(2, 6) + "%");
			}
			for(int i = 0; i < param.length; i++) {
				sql = sql.replace(
						"?" + param[i], okey[Integer.valueOf(param[i])]);
			}
			long start = getStartTime(interval);
			long end = getEndTime(start, interval);
			// The regex "\\$1" matches a literal "$1"; the Timestamp text (yyyy-mm-dd hh:mm:ss.f)
			// contains no '$' or '\', so it is inserted verbatim.
			sql = sql.replaceAll("\\$1", new Timestamp(start).toString());
			sql = sql.replaceAll("\\$2", new Timestamp(end).toString());
			this.sql = sql;
			this.taskId = TASK_ID++;
			connection = DBConnectionHelper.connect(server, user, pass);
			synchronized (ExecutorTask.class) {
				complete = false;
			}
		}
		
		public long getStartTime(int interval) {
			// Adds a random whole number of days in [0, 288-interval) to a fixed base midnight in
			// the local time zone. For example, interval 7 allows offsets of 0 to 280 days; an
			// interval of 288 or more makes nextInt throw IllegalArgumentException.
			long startTime = (Timestamp.valueOf("2015-03-18 00:00:00.0").getTime())+(long)random.nextInt(288-interval)*24*3600*1000l;
			return startTime;
		}
		
		public long getEndTime(long startTime, int interval) {
			// For example, interval 7 adds 7*24*3600*1000 = 604,800,000 ms; the cast to long keeps
			// large intervals from overflowing int.
			long endTime = startTime + (long)interval*24*3600*1000;
			return endTime;
		}

		public boolean isComplete() {
			return complete;
		}

		public String getDisplayResult(ResultSet rs, int pageSize)
				throws Exception {
			ResultSetMetaData rsMetaData = rs.getMetaData();
			int columnCount = rsMetaData.getColumnCount();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < columnCount; i++) {
				String displayValue = rsMetaData.getColumnName(i + 1);
				sb.append(displayValue + "  ");
			}
			sb.append("\n");
			rs.setFetchSize(pageSize);
			int index = 0;
			while (rs.next()) {
				for (int i = 0; i < columnCount; i++) {
					sb.append(rs.getString(i + 1) + "  ");
				}
				sb.append("\n");
				index++;
				if (index >= pageSize) {
					break;
				}
			}
			// The summary is appended to sb directly, so the toString result here is not needed.
			sb.append(
					new StringBuilder().append(index).append(" rows displayed, ")
							.append(((CloudResultSet) rs).getRecordCount())
							.append(" rows in all")
							).toString();
			
			return sb.toString();
		}

		public void run() {
			try {
				Statement statement = connection.createStatement();
				// Only executeQuery is timed; rendering the first three rows comes after endtime.
				startime = System.currentTimeMillis();
				ResultSet result = statement.executeQuery(sql);
				endtime = System.currentTimeMillis();
				this.result = getDisplayResult(result, 3);
				synchronized (ExecutorTask.class) {
					complete = true;
				}
				result.close();
				statement.close();
			} catch (Throwable e) {
				e.printStackTrace();
				// Setting complete on failure lets execute's polling loop finish.
				complete = true;
			} finally {
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		public long getStartime() {
			return startime;
		}

		public long getEndtime() {
			return endtime;
		}

		public long getElapsetime() {
			// A query that fails after startime is set leaves endtime at 0; clamping to 0 keeps
			// that task from making the totals negative.
			return endtime >= startime ? endtime - startime : 0;
		}

		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(
					new StringBuilder().append("Task ").append(taskId + 1)
							.append(" start: ")
							.append(dateFormat.format(new Date(startime)))
							.append(", end: ")
							.append(dateFormat.format(new Date(endtime)))
							.append(", elapsed: ")
							.append((double) getElapsetime() / (double) 1000)
							.append(" secs").append("\n")
					);
			sb.append(new StringBuilder().append("SQL: ").append(sql)
					.append("\n"));
			sb.append(new StringBuilder().append(result).append("\n"));
			return sb.toString();
		}
	}

	private static int TASK_ID = 0;
	private static DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	private static NumberFormat numberFormat = NumberFormat.getNumberInstance();
}
