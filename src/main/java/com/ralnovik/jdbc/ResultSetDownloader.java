/*
 * Exports a query result to text files in parallel: the result set's remote tablets are split into
 * contiguous groups and each group is downloaded by its own pool task into its own file. The
 * calling thread submits one task per thread, then waits on this object's monitor until every task
 * has decremented the shared task count. Progress counters are shared by all tasks and updated
 * only while holding the outer instance's lock. A failure in any task is stored in a volatile
 * field and rethrown by download once the pool is shut down.
 */
package com.ralnovik.jdbc;

import com.ralnovik.tools.dbclient.DBConnectionHelper;
import com.ralnovik.tools.util.PropertiesLoader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ResultSetDownloader {
	
	/**
	 * Must be a CloudResultSet, because the constructor casts to it and takes the connection used
	 * for tablet-server access from it.
	 */
	private CloudResultSet rs;
	private int threadCount;
	/**
	 * Field separator handed to each tablet-server download call.
	 */
	private String split;
	private CloudConnection conn;
	private final static DecimalFormat deciFormat = new DecimalFormat("#.000");
	private final static NumberFormat numFormat = NumberFormat.getInstance();
	private long recordCount;
	/**
	 * Rows written so far by all tasks; guarded by this object's monitor.
	 */
	private long downloadRecordCount;
	/**
	 * Tasks not yet finished; download waits until it reaches zero.
	 */
	private int taskCount;
	private String filePrefix;
	
	/**
	 * Set in the constructor, so reported progress times count from construction, not from the
	 * start of download.
	 */
	private long startTime = 0;
	private int totalDownloadTabletCount = 0;
	private ThreadPoolExecutor executor;
	/**
	 * First-written error from any task, checked by download after every task has finished.
	 */
	private volatile Throwable failure;
	
	/**
	 * Downloads the result of the configured query
	 * @param args
	 */
	public static void main(String[] args) throws Exception {
		Properties properties = PropertiesLoader.load("sqlexe");
		String server = properties.getProperty("sqlexe.server", "localhost");
		String user = properties.getProperty("sqlexe.user", "system");
		String password = properties.getProperty("sqlexe.password", "CHANGEME");
		String sql = properties.getProperty("sqlexe.sql", "select * from dual");
		Connection conn = DBConnectionHelper.connect(server, user, password);
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		try {
			// Eight tasks with "|" as separator, so the output files are /temp/rs_0.txt through
			// /temp/rs_7.txt.
			ResultSetDownloader downloader = new ResultSetDownloader(rs, 8, "|", "/temp/rs");
			downloader.download();
		} finally {
			conn.close();
		}
	}
	
	public ResultSetDownloader(ResultSet rs, int threadCount, String split, String filePrefix) throws Exception {
		this.rs = ((CloudResultSet)rs);
		this.threadCount = threadCount;
		this.conn = this.rs.getConnection();
		this.split = split;
		this.downloadRecordCount = 0;
		this.filePrefix = filePrefix;
		this.startTime = System.currentTimeMillis();
		// Core and maximum pool sizes are equal and the queue is unbounded, so exactly threadCount
		// workers run and extra tasks queue instead of being rejected.
		BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
		int corePoolSize = threadCount;
		int maximumPoolSize = threadCount;
		executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 1000, 
				TimeUnit.MILLISECONDS, workQueue);
	}
	
	/**
	 * multi thread download
	 * @throws Exception
	 */
	public void download() throws Exception {
		long time0 = System.currentTimeMillis();
		CloudResultSet crs = this.rs;
		this.recordCount = crs.getRecordCount();
		
		RemoteTabletId[] tabletIds = crs.getTabletIds();
		dumpTabletServerStatistics(tabletIds);
		
		System.out.println("Downloading " + numFormat.format(recordCount) + " records, tablet size: " + 
				tabletIds.length);
		
		int length = tabletIds.length;
		// Each task gets count tablets, and the last also gets the remainder: with 10 tablets and
		// 4 threads, count is 2 and remain is 2, so the tasks take 0-1, 2-3, 4-5 and 6-9. With
		// fewer tablets than threads, count is 0 and only the last task gets any work.
		int count = length / threadCount;
		int remain = length % threadCount;
		DownloadTask[] tasks = new DownloadTask[threadCount];
		this.taskCount = threadCount;
		
		for (int i = 0; i < threadCount; i++) {
			int index = i * count;
			int size = i < threadCount - 1 ? count : count + remain;
			RemoteTabletId[] taskTabletIds = new RemoteTabletId[size];
			System.arraycopy(tabletIds, index, taskTabletIds, 0, size);
			tasks[i] = new DownloadTask(taskTabletIds, i);
			executor.execute(tasks[i]);
		}
		
		// Each wait is capped at 100 ms and the count is rechecked under the lock, so the loop
		// still ends if a task finishes before this thread starts waiting.
		while (true) {
			synchronized (this) {
				this.wait(100);
				if (this.taskCount == 0) {
					// done
					break;
				}
			}
		}
		// Any failure is reported only after all tasks have finished, never while some are still
		// writing.
		executor.shutdownNow();
		if (failure != null) {
			throw new Exception(failure);
		}
		long time1 = System.currentTimeMillis();
		System.out.println("Total download time: " + numFormat.format(time1 - time0) + ", total download tablet count: " + 
				numFormat.format(totalDownloadTabletCount));
	}
	
	/**
	 * Called exactly once per task, from the empty-task path or from run's finally block, so the
	 * count reaches zero even when a task fails.
	 */
	private synchronized void decrementTaskCount() {
		taskCount--;
		if (taskCount == 0) {
			this.notifyAll();
		}
	}

	public class DownloadTask implements Runnable {
		
		private RemoteTabletId[] taskTabletIds;
		private int index;

		public DownloadTask(RemoteTabletId[] taskTabletIds, int index) {
			this.taskTabletIds = taskTabletIds;
			this.index = index;
			if (taskTabletIds.length > 0) {
				System.out.println(index + ", first tablet: " + taskTabletIds[0]);
			}
		}

		@Override
		public void run() {
			// An empty group creates no file, but it must still count as finished or download
			// would wait forever.
			if (this.taskTabletIds.length == 0) {
				ResultSetDownloader.this.decrementTaskCount();
				return;
			}
			FileWriter writer = null;
			try {
				File file = null;
				
				file = new File(filePrefix + "_" + index + ".txt");
				if (!file.exists()) {
					System.out.println(file.getAbsolutePath());
					file.createNewFile();
				} else {
					file.delete();
				}
				// FileWriter creates the file or truncates it, so earlier output from the same
				// index is replaced.
				writer = new FileWriter(file);
				
				for (RemoteTabletId tabletId : taskTabletIds) {
					String tabletServer = tabletId.getTabletServer();
					CloudTabletServerConnection tconn = conn.connectTabletServer(tabletServer);
					TabletData data = tconn.download(tabletId, split);
					// Each tablet is fetched in chunks by repeated download calls until a chunk is
					// flagged last or null is returned.
					while (data != null) {
						writer.write(data.getContent());
						writer.flush();
						synchronized (ResultSetDownloader.this) {
							downloadRecordCount += data.getRecordCount();
							long time1 = System.currentTimeMillis();
							// The fraction is printed with the "#.000" pattern: 250 of 1000 rows
							// shows as ".250".
							System.out.println(numFormat.format(downloadRecordCount) + 
									"/" + numFormat.format(recordCount) + ", " + 
									deciFormat.format(downloadRecordCount / (recordCount * 1.0f)) + 
									", time: " + numFormat.format(time1 - startTime) + ", " + tabletId);
						}
						if (data.isLast()) {
							break;
						}
						data = tconn.download(tabletId, split);
					}
					synchronized (ResultSetDownloader.this) {
						totalDownloadTabletCount += 1;
					}
				}
				writer.close();
			} catch (Throwable t) {
				// The error is stored before rethrowing, because the pool only hands the
				// RuntimeException to its worker thread and download never sees it.
				failure = t;
				throw new RuntimeException(t);
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						// failed already
					}
				}
				ResultSetDownloader.this.decrementTaskCount();
			}
		}
		
	}
	
	/**
	 * statistics tabletserver
	 * @param tabletIds
	 */
	private void dumpTabletServerStatistics(RemoteTabletId[] tabletIds) {
		// A TreeMap prints servers in name order, for example {s1=2, s2=1} for three tablets on
		// two servers.
		Map<String, Integer> countMap = new TreeMap<String, Integer>();
		for (RemoteTabletId tabletId : tabletIds) {
			String tabletServer = tabletId.getTabletServer();
			Integer count = countMap.get(tabletServer);
			if (count == null) {
				count = new Integer(0);
			}
			count = new Integer(count + 1);
			countMap.put(tabletServer, count);
		}
		System.out.println(countMap);
	}

}
