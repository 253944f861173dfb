/*
 * Drives concurrent query load. main reads settings from a properties file, command-line arguments
 * override them, and the constructor turns the semicolon-separated SQL into one ExecutorTask per
 * thread, each opening its own connection up front. execute submits every task to a fixed-size
 * pool, polls the volatile complete flags once a second, then prints each task's timing, first
 * rows and the average query time. The static task counter and formatters are shared by all tasks.
 */
package com.ralnovik.jdbc;

import com.ralnovik.tools.dbclient.DBConnectionHelper;

import java.io.BufferedReader;
import java.io.FileReader;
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
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CloudMthread2Test {
	private String server = "localhost";
	private String user = "system";
	private String pass = "CHANGEME";
	private int threads = 1;
	private ThreadPoolExecutor executor = null;
	private ArrayList<ExecutorTask> tasks = null;
	
	public CloudMthread2Test(String server, String user, String pass, int threads, String sqls) throws Exception{
		this.server = server;
		this.user = user;
		this.pass = pass;
		this.threads = threads;
		// Core and maximum sizes are both threads, and the queue is unbounded, so all tasks run at
		// once on separate threads; core threads do not time out, so the keep-alive value has no
		// effect.
		executor = new ThreadPoolExecutor(this.threads, this.threads, 1000,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		
		// Without a semicolon the whole string is one statement. For example, "select 1; ;select
		// 2" splits into three pieces, and the blank middle piece is dropped below. Kept pieces
		// are not trimmed.
		String[] sql = new String[] { sqls };
		if (sqls.contains(";")){
			sql = sqls.split(";");
		}
		ArrayList<String> list = new ArrayList<String>();
		for (String s : sql){
			if (s.trim().length()>0){
				list.add(s);
			}
		}
		sql = list.toArray(new String[0]);
		
		// Seeding with the thread count repeats the same statement choices on every run with that
		// count. If every statement was blank, sql.length is 0 and nextInt throws
		// IllegalArgumentException.
		Random rand = new Random(threads);
		tasks = new ArrayList<ExecutorTask>();
		for (int i=0; i<this.threads; i++){
			int index = rand.nextInt(sql.length);
			tasks.add(new ExecutorTask(sql[index]));
		}
	}
	
	public CloudMthread2Test(int maxThread, String sql) throws Exception{
		this("localhost", "system", "CHANGEME", maxThread, sql);
	}
	
	public void setServer(String server){
		this.server = server;
	}
	
	public void setUser(String user){
		this.user = user;
	}
	
	public void setPass(String pass){
		this.pass = pass;
	}
	
	/**
	 * Reads at most size order keys on a separate connection and stops early if the table has
	 * fewer rows.
	 */
	public ArrayList<Long> getParaKeys(int size) throws Exception{
		Connection connection = DBConnectionHelper.connect(server, user, pass);
		Statement statement = connection.createStatement();
		ResultSet result = statement.executeQuery("select o_orderkey from orders");
		result.setFetchSize(size);
        ArrayList<Long> okeys = new ArrayList<Long>();
        for (int i=0; i<size; i++){
        	if (!result.next()){
        		break;
        	}
        	okeys.add(result.getLong(1));
        }
        result.close();
        connection.close();
        return okeys;
	}
	
	public void execute() throws Exception {
		for (ExecutorTask task : tasks){
			executor.execute(task);
		}
		
		// The worker threads write complete as a volatile field, so this loop sees their updates.
		// Both the success and failure paths set it, so the loop ends once every task has run.
		while (!isAllCompleted()){
			Thread.sleep(1000);
		}
		
		for (ExecutorTask task : tasks){
			System.out.println(task);
		}
		System.out.println(new StringBuilder().append("Total ").append(tasks.size())
				.append(" tasks completed, ").append("average ").append(numberFormat.format(getAvgTime())).append(" secs elapsed."));
	}
	
	public boolean isAllCompleted(){
		boolean allCompleted = true;
		for (ExecutorTask task : tasks){
			if (!task.isComplete()) {
				allCompleted = false;
				break;
			}
		}
		return allCompleted;
	}
	
	/**
	 * Converts total milliseconds to seconds per task; for example, 1200 ms and 2800 ms give
	 * 4000/1000/2 = 2.0. With no tasks the result is NaN.
	 */
	public double getAvgTime(){
		long allTime = 0;
		for (ExecutorTask task : tasks){
			allTime += task.getElapsetime();
		}
		return (double)allTime/(double)1000/(double)tasks.size();
	}
	
	public static void main(String[] args) throws Exception {
		String server = null;
		String user = null;
		String pass = null;
		String threads = null;
		String sql = null;
		
		// Lines are read until end of file or the first empty line. Each line is split at its
		// first '=', so a value may contain '='; lines without '=', or starting with it, and
		// unknown keys are ignored.
		BufferedReader reader = new BufferedReader(new FileReader("../conf/mthread.properties"));
		String line = reader.readLine();
		while (line!=null && line.length()>0){
			int k = line.indexOf('=');
			if (k>0){
				String key = line.substring(0, k);
				String value = line.substring(k+1);
				if (key.equals("server")){
					server = value;
				} else if (key.equals("user")){
					user = value;
				} else if (key.equals("pass")){
					pass = value;
				} else if (key.equals("threads")){
					threads = value;
				} else if (key.equals("sql")){
					sql = value;
				}
			}
			line = reader.readLine();
		}
		
		// args[0] replaces the threads setting, and args[1], if present, replaces the sql setting.
		if (args.length>=1){
			threads = args[0];
			if (args.length>=2){
				sql = args[1];
			}
		}
		
		CloudMthread2Test cmt = new CloudMthread2Test(server, user, pass, Integer.valueOf(threads), sql);
		cmt.execute();
		// Exiting is needed because the pool's worker threads are non-daemon and would otherwise
		// keep the JVM running.
		System.exit(1);
	}
	
	/**
	 * Runs one query on a connection it owns, records how long executeQuery took, and keeps a text
	 * rendering of the first rows.
	 */
	class ExecutorTask implements Runnable {
		private String sql;
		private int taskId;
		private long startime;
		private long endtime;
		private volatile boolean complete;
		private String result;
		private Connection connection;
		
		public ExecutorTask(String sql) throws Exception {
			this.sql = sql;
			// Tasks are all built in the constructor's loop on one thread, so ids run 0, 1, 2 and
			// so on without contention.
			this.taskId = TASK_ID++;
			connection = DBConnectionHelper.connect(server, user, pass);
			synchronized(ExecutorTask.class){
				complete = false;
			}
		}
		
		public boolean isComplete(){
			return complete;
		}
		
		/**
		 * Renders the column names, then at most pageSize rows, each field followed by two spaces.
		 * It ends with a summary that casts rs to CloudResultSet for the total count, so another
		 * ResultSet type would throw ClassCastException.
		 */
		public String getDisplayResult(ResultSet rs, int pageSize) throws Exception {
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
				if (index>=pageSize){
					break;
				}
			}
			sb.append(new StringBuilder().append(index).append(" rows displayed, ").append(((CloudResultSet)rs).getRecordCount()).append(" rows in all"));
			return sb.toString();
		}
		
		public void run() {
			try {
				Statement statement = connection.createStatement();
				// Only executeQuery is timed; fetching and formatting the displayed rows fall
				// outside the measured span.
				startime = System.currentTimeMillis();
				ResultSet result = statement.executeQuery(sql);
				endtime = System.currentTimeMillis();
				this.result = getDisplayResult(result, 3);
				synchronized(ExecutorTask.class){
					complete = true;
				}
				result.close();
				statement.close();
			} catch (Throwable e) {
				e.printStackTrace();
				// Marking the task complete on failure keeps the polling loop in execute from
				// waiting forever; result then stays null and prints as "null".
				complete = true;
			} finally{
				try {
					// The connection is closed in finally on both paths, so a task can run only
					// once.
					if (connection!=null){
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
		
		public long getElapsetime(){
			return endtime-startime;
		}
		
		public String toString(){
			StringBuilder sb = new StringBuilder();
			// taskId is zero-based, so 1 is added to number tasks from 1 in the output.
			sb.append(new StringBuilder().append("Task ").append(taskId+1).append(" start: ").append(dateFormat.format(new Date(startime))).
					append(", end: ").append(dateFormat.format(new Date(endtime))).append(", elapsed: ").
					append((double)(endtime-startime)/(double)1000).append(" secs").append("\n"));
			sb.append(new StringBuilder().append("SQL: ").append(sql).append("\n"));
			sb.append(new StringBuilder().append(result).append("\n"));
			return sb.toString();
		}
	}
	
	private static int TASK_ID = 0;
	/**
	 * Shared SimpleDateFormat is only used by toString, which execute calls from a single thread.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	private static NumberFormat numberFormat = NumberFormat.getNumberInstance();
}
