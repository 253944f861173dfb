/*
 * Runs one SQL query concurrently and reports how long each run took. The constructor replaces
 * every ? in the SQL with a randomly picked parameter value and builds one task per thread. Each
 * task opens its own connection at that point, and a fixed pool of the same size is created.
 * execute submits all tasks and polls once a second until every task reports complete, then prints
 * each task's timing, SQL and first rows along with the average time. main reads the mthread
 * properties, lets command-line arguments override the thread count and SQL, and expands range
 * tokens in params.
 */
package com.ralnovik.jdbc;

import com.ralnovik.tools.dbclient.DBConnectionHelper;
import com.ralnovik.tools.util.PropertiesLoader;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 用多线程对数据库进行测试，每个线程执行一条SQL。
 * 用法：
 * SQL语句中的参数用占位符?表示，执行时用params中随机选取的一个值替换所有占位符。
 * 例如：select b from Test where a = ? and c = ?
 * 
 */
public class CloudMthreadTest {
	
	private String server = "localhost";
	private String user = "system";
	private String pass = "CHANGEME";
	
	private int threads = 1;
	private List<String> values = null;
	
	private ThreadPoolExecutor executor = null;
	
	private ArrayList<ExecutorTask> tasks = null;
	
	public CloudMthreadTest(String server, String user, String pass, int threads,
		List<String> values, String sql) throws Exception {
		
		this.server = server;
		this.user = user;
		this.pass = pass;
		this.threads = threads;
		this.values = values;
		
		this.executor = new ThreadPoolExecutor(this.threads, this.threads,
			1000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		
		// An SQL string containing ? needs at least one value to substitute.
		if(sql.contains("?") && values.size() < 1) {
			throw new Exception("No parameters specified for parametered SQL.");
		}
		
		// The generator is seeded with the thread count, so the same thread count and values
		// produce the same picks on every run.
		Random rand = new Random(this.threads);
		
		this.tasks = new ArrayList<ExecutorTask>();
		for(int i = 0; i < this.threads; i++) {
			// The empty string is used only when values is empty, which the check above allows
			// only for SQL without ?.
			tasks.add(new ExecutorTask(sql, values.isEmpty() ? "" : values.get(rand.nextInt(values.size()))));
		}
	
	}
	
	/**
	 * Supplies no parameter values, so sql must not contain ?.
	 */
	public CloudMthreadTest(int maxThread, String sql) throws Exception {
		this("localhost", "system", "CHANGEME",
				maxThread, new ArrayList<String>(), sql);
	}
	
	/**
	 * Tasks open their connections in the constructor, so these setters affect only later
	 * connections, such as the one in getParaKeys.
	 */
	public void setServer(String server) {
		this.server = server;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	/**
	 * Returns up to size order keys in result order and stops early if the query runs out; for
	 * example, size 5 over 3 rows returns 3 keys.
	 */
	public ArrayList<Long> getParaKeys(int size) throws Exception {
		
		Connection connection = DBConnectionHelper.connect(this.server, this.user, this.pass);
		Statement statement = connection.createStatement();
		
		ResultSet result = statement.executeQuery("select o_orderkey from orders");
		result.setFetchSize(size);
		
		ArrayList<Long> okeys = new ArrayList<Long>();
		for(int i = 0; i < size; i++) {
			if(result.next()) {
				okeys.add(result.getLong(1));
			} else {
				break;
			}
		}
		
		result.close();
		connection.close();
		
		return okeys;
		
	}
	
	public void execute() throws Exception {
		
		for(ExecutorTask task : tasks) {
			this.executor.execute(task);
		}
		
		// Polls once a second until isAllCompleted is true; a task that never finishes keeps this
		// loop running.
		while(true) {
			
			if(isAllCompleted()) {
				break;
			}
			
			Thread.sleep(1000);
			
		}		
		
		for(ExecutorTask task : tasks) {		
			System.out.println(task);			
		}		
		
		System.out.println("Total " + tasks.size() + " tasks completed, " + "average "
			+ numberFormat.format(getAvgTime()) + " secs elapsed.");
		
	}	
	
	public boolean isAllCompleted() {
		
		boolean allCompleted = true;
		
		for(ExecutorTask task : tasks) {
			if(!task.isComplete()) {
				allCompleted = false;
				break;
			}
		}
		
		return allCompleted;
		
	}
	
	/**
	 * Sums the elapsed milliseconds, converts them to seconds and divides by the task count; for
	 * example, 1500 and 2500 ms over two tasks give 2.0.
	 */
	public double getAvgTime() {
		
		long allTime = 0;
		for(ExecutorTask task : tasks) {
			allTime += task.getElapsetime();
		}
		
		return ((allTime/1000.0)/tasks.size());
		
	}
	
	public static void main(String[] args) throws Exception {
		
		Properties properties = PropertiesLoader.load("mthread");
		
		String server = properties.getProperty("server");
		String user = properties.getProperty("user");
		String pass = properties.getProperty("pass");
		String threads = properties.getProperty("threads");
		String params = properties.getProperty("params");
		
		String sql = properties.getProperty("sql");		
		
		// args[0] overrides the thread count, and args[1] the SQL, only when it is present.
		if(args.length >= 1) {
			threads = args[0];
			if(args.length >= 2) {
				sql = args[1];
			}			
		}
				
		List<String> values = new ArrayList<String>();
		
		if(params != null && params.length() > 0) {
			String[] tokens = params.split(",");
			for(String tok : tokens) {
				if(tok.length() <= 0) continue;
				// A token such as 3-6 adds 3, 4 and 5, because the stop value is exclusive; other
				// tokens are added as they are, and empty tokens from ",," are skipped.
				if(tok.contains("-")) {
					String[] parts = tok.split("-");
					int start = Integer.parseInt(parts[0]);
					int stop = Integer.parseInt(parts[1]);
					for(int value = start; value < stop; value++) {
						values.add(String.valueOf(value));
					}
				} else {
					values.add(tok);
				}
			}			
		}
		
		CloudMthreadTest cmt = new CloudMthreadTest(server, user, pass,
			Integer.valueOf(threads), values, sql);
		
		cmt.execute();
		
		// Ends the JVM explicitly, because the pool's core threads stay alive after the work is
		// done.
		System.exit(1);		
		
	}

	class ExecutorTask implements Runnable {
		
		private String sql;
		private int taskId;
		private long startime;
		private long endtime;
		/**
		 * Written by a pool thread and read by the thread polling in execute; volatile makes the
		 * write visible.
		 */
		private volatile boolean complete;
		private String result;
		private Connection connection;
		
		public ExecutorTask(String sql, String okey) throws Exception {
			
			// Every ? receives the same value; for example, "a = ? and c = ?" with 42 becomes "a =
			// 42 and c = 42".
			this.sql = sql.replace("?", okey);
			
			this.taskId = TASK_ID ++;
			
			this.connection = DBConnectionHelper.connect(server, user, pass);

			synchronized(ExecutorTask.class) {
				this.complete = false;
			}
			
		}
		
		public boolean isComplete() {
			return this.complete;
		}
		
		/**
		 * Builds a header of column names, then up to pageSize rows with values separated by two
		 * spaces, then a footer with the total from CloudResultSet.getRecordCount, which requires
		 * the driver's own result set.
		 */
		public String getDisplayResult(ResultSet rs, int pageSize) throws Exception {
				
			ResultSetMetaData rsMetaData = rs.getMetaData();
			int columnCount = rsMetaData.getColumnCount();
			
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < columnCount; i++) {
				String displayValue = rsMetaData.getColumnName(i + 1);
				sb.append(displayValue + "  ");
			}
			sb.append("\n");

			rs.setFetchSize(pageSize);
			int index = 0;
			while(rs.next()) {
				for(int i = 0; i < columnCount; i++) {
					sb.append(rs.getString(i + 1) + "  ");
				}
				sb.append("\n");
				index ++;
				if(index >= pageSize) {
					break;
				}
			}
			
			sb.append(index + " rows displayed, " + 
				((CloudResultSet)rs).getRecordCount() + " rows in all");
			
			return sb.toString();
			
		}
		
		/**
		 * Times only executeQuery, not the fetching of display rows. complete is set on both
		 * success and failure so the wait in execute can end. The connection is closed in finally,
		 * so each task can run only once.
		 */
		@Override
		public void run() {
			
			try {
				
				Statement statement = this.connection.createStatement();
				
				this.startime = System.currentTimeMillis();
				
				ResultSet result = statement.executeQuery(this.sql);
				
				this.endtime = System.currentTimeMillis();
				
				this.result = this.getDisplayResult(result, 3);
				
				synchronized(ExecutorTask.class) {
					this.complete = true;
				}
				
				result.close();
				statement.close();
				
			} catch (Throwable e) {
				e.printStackTrace();
				// If the query throws, endtime can stay 0 while startime is set; getElapsetime
				// then reports 0 rather than a negative value.
				this.complete = true;
			} finally {
				try {
					if(this.connection != null) {
						this.connection.close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}				
			}
	
		}

		public long getStartime() { return startime; }

		public long getEndtime() { return endtime; }
		
		public long getElapsetime() { return endtime >= startime ? endtime - startime : 0; }

		@Override
		public String toString() {
			
			StringBuilder sb = new StringBuilder();
			
			// Task numbers are shown starting from 1, although taskId starts at 0.
			sb.append("Task " + (taskId + 1) + " start: " + dateFormat.format(
				new Date(startime)) + ", end: " + dateFormat.format(new Date(endtime))
				+ ", elapsed: " + (((double)getElapsetime())/1000.0) + " secs\n");
			sb.append("SQL: " + sql + "\n");
			sb.append(result + "\n");
			
			return sb.toString();
		}

	}

	/**
	 * Static and shared by all instances, so task numbers continue across CloudMthreadTest
	 * objects.
	 */
	private static int TASK_ID = 0;

	private static DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	
	private static NumberFormat numberFormat = NumberFormat.getNumberInstance();
	
}
