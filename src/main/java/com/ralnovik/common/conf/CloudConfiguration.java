/*
 * Holds one shared Hadoop Configuration, loaded once when the class initialises, and turns its
 * entries into typed settings for the rest of the program. Each getter reads one key and applies
 * its default, and many clamp the result into a fixed range. The memory getters start from the
 * JVM's maximum heap, subtract the full-text direct cache and the index cache, and divide what is
 * left by tiered divisors. Several getters call one another, so changing one value such as
 * getIndexCacheCapacity shifts the data block, tablet file cache, memory table and bfile figures.
 * setLocal switches on a flag that a few of these getters consult.
 */
package com.ralnovik.common.conf;

import com.ralnovik.common.UOMHelper;

import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * 系统一些缺省参数设置
 */
public class CloudConfiguration {
	/**
	 * The single Configuration behind every getter; get() hands out this same instance, so any key
	 * a caller sets on it is seen by all later reads.
	 */
	private final static Configuration conf = new Configuration();
	
	/**
	 * Binary units: G_BYTES is 2^30 and M_BYTES is 2^20, and both are used as multipliers
	 * throughout.
	 */
	public final static long G_BYTES = 1L << 30;
	public final static long M_BYTES = 1L << 20;
	/**
	 * Floor and ceiling for getTabletSplitTabletFileLengthThreshold: 16 MiB and 2 GiB.
	 */
	public final static long MIN_FILE_LENGTH = M_BYTES * 16; // 16m minimum file length
	public final static long MAX_FILE_LENGTH = G_BYTES * 2; // 2g max file length
	
	/**
	 * Upper bound applied by getMaximumMemoryTableHeapSize.
	 */
	public final static long MAX_BASE_MEMORY_HEAPSIZE = G_BYTES; // 1g
	
	/**
	 * Read once at class load from the system property, with ".." when the property is unset;
	 * later changes to the property have no effect.
	 */
	public final static String RALNOVIK_HOME = System.getProperty("ralnovik.home", "..");
	
	/**
	 * Decimal 32,000,000 rather than 32 MiB; it is the divisor in the flush-queue and full-text
	 * create-queue sizing.
	 */
	public final static long INSERT_BUFFER_MAX_HEAPSIZE = 32000000; // 32m

	static {
		// Resources are added in this order, and Hadoop lets a later resource override keys from
		// an earlier one unless they are marked final, so local-site.xml has the last word.
		conf.addResource("core-site.xml");
		conf.addResource("hdfs-site.xml"); // dfs
		conf.addResource("ralnovik-site.xml");
		conf.addResource("local-site.xml");
		
		// Set in code after the resources are added, so this value wins over any value for the
		// same key in those files.
		conf.setBoolean("dfs.support.append", true);
	}
	
	/**
	 * Starts false and is only ever set to true by setLocal; it is never reset.
	 */
	private static boolean isLocal = false;


	/**
	 * Changes results only for getters called after it; values computed earlier are not
	 * recomputed.
	 */
	public static void setLocal() {
		isLocal = true;
	}
	
	public static Configuration get() {
		return conf;
	}

	/**
	 * Falls back to the local file system scheme when fs.defaultFS is not set in any resource.
	 */
	public static String getDefaultFS() {
		return conf.get("fs.defaultFS", "file:///");
	}

	/**
	 * Asks Hadoop to re-read the added resources, so later getter calls may return different
	 * values.
	 */
	public static void reloadConfiguration() {
		conf.reloadConfiguration();
	}
	
	public static long getFullTextIndexLoadThreshold() {
		String value = conf.get("ralnovik.full.text.index.preload.threshold", "1M");
		if(value == null) {
			return 0;
		}
		return UOMHelper.toByteUnitMeasure( value );
	}
	
	/**
	 * Returns 0 when the key is absent, and this 0 is what most memory getters subtract by
	 * default.
	 */
	@Deprecated
	public static long getFullTextIndexDirectCacheSize() {
		String value = conf.get("ralnovik.full.text.index.cache.size");
		if(value == null) {
			return 0;
		}
		return UOMHelper.toByteUnitMeasure( value );
	}
	
	/**
	 * Takes one thirty-second of the heap left after the direct cache, with an 8 MiB floor; a 256
	 * MiB heap gives exactly 8 MiB, and anything smaller is raised to it.
	 */
	public static long getFullTextIndexLocalContentCacheSize() {
		long maxMem = Runtime.getRuntime().maxMemory();
		maxMem -= getFullTextIndexDirectCacheSize();
		long cap = maxMem/32;
		if(cap <= (8 * M_BYTES)) {
			cap = 8 * M_BYTES;
		}
		return cap;
	}
	
	/**
	 * Heap minus the direct and index caches, divided by 12, 11 or 16 depending on size. For a 16
	 * GiB heap with no keys set, the index cache is 4 GiB, 12 GiB remain, and the result is 1 GiB.
	 * For 64 GiB, 48 GiB remain, the divisor is 11 and the result is about 4.36 GiB.
	 */
	public static long getLocalDataBlockDirectCache() {
		long maxMem = Runtime.getRuntime().maxMemory();
		
		maxMem = (maxMem - getFullTextIndexDirectCacheSize() - getIndexCacheCapacity());
		
		// getLocalMaxMemory returns its argument unchanged, so this branch leaves the figure as it
		// is.
		if(isLocal) {
			maxMem = getLocalMaxMemory(maxMem);
		}
		
		// The divisor is 12 up to 32 GiB, 11 from 32 GiB to 50 GiB, and 16 above 50 GiB.
		int del = 12;
		if(maxMem > (50 * G_BYTES)) {
			del = 16;
		} else if(maxMem >= (32 * G_BYTES)) {
			del = 11;
		} 
		
		long cap = maxMem / del;
		return cap; 
	}
	
	/**
	 * Without the key, the result is a quarter of the heap after the direct cache, capped at 32
	 * GiB, so a 16 GiB heap gives 4 GiB. A configured value is honoured but cut to half of the
	 * full heap, so asking for 10 GiB on a 16 GiB heap gives 8 GiB.
	 */
	public static long getIndexCacheCapacity() {
		String value = conf.get("ralnovik.server.index.cache.size");
		
		long maxMem = Runtime.getRuntime().maxMemory();
		if(value == null) {
			maxMem -= getFullTextIndexDirectCacheSize();
			
			if(isLocal) {
				maxMem = getLocalMaxMemory(maxMem);
			}
			
			long cap = (maxMem / 4);
			if(cap > (32L * G_BYTES)) {
				cap = (32L * G_BYTES);
			}
			return cap;
		}
		long cap = UOMHelper.toByteUnitMeasure( value );
		// This cap uses the full heap, not the heap minus the direct cache that the default path
		// uses.
		if(cap > maxMem/2) {
			cap = maxMem/2;
		}
		return cap;
	}
	
	/**
	 * One thirty-second of the heap left after the direct and index caches; for 16 GiB with
	 * defaults that is 12 GiB / 32 = 384 MiB.
	 */
	public static long getDataBlockDirectCache() {
		long maxMem = Runtime.getRuntime().maxMemory();
		
		maxMem = (maxMem - getFullTextIndexDirectCacheSize() - getIndexCacheCapacity());
		
		if(isLocal) {
			maxMem = getLocalMaxMemory(maxMem);
		}
		
		long cap = (maxMem / 32);
		return cap;
	}
	
	public static Path getRootPath() {
		// The root defaults to the relative path "../base", so it resolves against the process
		// working directory.
		return new Path(conf.get("ralnovik.root.path", "../base")); // local file
	}
	
	/**
	 * bfile local root path
	 * 
	 * @return
	 */
	public static Path getBfileLocalRootPath() {
		String path = conf.get("ralnovik.bfile.local.root.path");
		if(path != null) {
			return new Path(path);
		}
		return getRootPath();
	}
	
	public static boolean isBfileLocalStored() {
		String path = conf.get("ralnovik.bfile.local.root.path");
		if(path != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * bfile storage
	 * DFS
	 * CFS
	 * @return
	 */
	public static String getBfileStore() {
		String path = conf.get("ralnovik.bfile.store", "DFS");
		return path;
	}
	
	public static int getDfsReplication() {
		return conf.getInt("dfs.replication", 1); // default = 1
	}
	
	/**
	 * Counts how many 32,000,000-byte buffers fit in the heap, then keeps two thirds, using
	 * integer division first. For a 4 GiB heap that is 134 buffers, 134/3 = 44, and 44 * 2 = 88.
	 * Small heaps are raised to a floor of 2.
	 */
	public static int getTransactionFlushQueueMaxSize() {
		long maxMem = Runtime.getRuntime().maxMemory();
		
		if(isLocal) {
			maxMem = getLocalMaxMemory(maxMem);
		}
		
		int queueMaxSize = (int) (maxMem / INSERT_BUFFER_MAX_HEAPSIZE);
		queueMaxSize = queueMaxSize/3 * 2;
		if(queueMaxSize <= 2) {
			queueMaxSize = 2;
		}
		return queueMaxSize;
	}
	
	public static String getZooKeeperEnsemble() {
		return conf.get("ralnovik.zookeeper.ensemble");
	}
	
	/**
	 * Is OLAP Mode
	 * @return
	 */
	public static boolean isOLAP() {
		return conf.getBoolean("ralnovik.olap", false);
	}

	/**
	 * Is sync Mode
	 * @return
	 */
	public static boolean isOLAPSync() {
		return conf.getBoolean("ralnovik.olap.sync", false);
	}
	
	/**
	 * Delete compact data file if delete record count over this
	 * 
	 * @return
	 */
	public static long getDeleteCompactRecordCount() {
		return conf.getLong("ralnovik.delete.compact.record.count", 3000000);
	}
	
	public static int getBaseTabletMaxReadCount() {
		return conf.getInt("ralnovik.basetablet.max.read.count", 128);
	}
	
	/**
	 * Scales 500,000 records per GiB of heap, clamped to 100,000..1,000,000, so 1 GiB gives
	 * 500,000 and any heap of 2 GiB or more gives 1,000,000.
	 */
	public static int getDeleteBatchRecordCount() {
		long maxMem = Runtime.getRuntime().maxMemory();
		
		float f = (maxMem * 1.0F) / G_BYTES;
		int count = (int) ((500000) * f);
		
		if(count <= 100000) {
			count = 100000;
		} else if(count >= 1000000) {
			count = 1000000;
		} 
		
		return count;
	}
	
	public static long getLogWriteBufferMaximumHeapSize() {
		String iname = "ralnovik.log.writter.buffer.maximum.size";
		
		// The key spells "writter"; it must be written that way in the site files to take effect.
		String LCap = conf.get(iname, "80M");
		
		return UOMHelper.toByteUnitMeasure( LCap );
	}
	
	/**
	 * 查询进程最大活动数
	 * @return
	 */
	public static int getCoreActiveQueryTasks() {
		int cpuSize = Runtime.getRuntime().availableProcessors();
		int size = conf.getInt("ralnovik.server.core.active.querys", cpuSize);
		
		if(size < 8) {
			size = 8;
		} else if(size > 256) {
			size = 256;
		}
		return size;
	}
	
	/**
	 * 查询进程最大活动数
	 * @return
	 */
	public static int getMaxActiveQueryTasks() {
		int cpuSize = Runtime.getRuntime().availableProcessors();
		int size = conf.getInt("ralnovik.server.maximum.active.querys", cpuSize << 2);
		if(size < 8) {
			size = 8;
		} else if(size > 1024) {
			size = 1024;
		}
		int coreSize = getCoreActiveQueryTasks();
		if(size < coreSize) {
			size = coreSize;
		}
		return size;
	}
	
	/**
	 * Multiplies the heap in GiB, after the direct cache, by the configured per-GiB base, which
	 * defaults to 1. The result is rounded, raised to at least 2 and capped by the maximum key,
	 * which defaults to 256; an 8 GiB heap gives 8 threads.
	 */
	public static int getTabletServerTaskCoreThreadPoolSize() {
		long maxMem = Runtime.getRuntime().maxMemory();
		
		maxMem -= getFullTextIndexDirectCacheSize();
		
		if(isLocal) {
			maxMem = getLocalMaxMemory(maxMem);
		}
				
		float f = (maxMem * 1.0F) / G_BYTES;
		int thredSize = Math.round(f * conf.getInt("ralnovik.tabletserver.threadpool.base", 1));
		
		if(thredSize <= 2) {
			thredSize = 2;
		}
		
		
		// A configured maximum below 2 wins over the floor above, because the minimum is taken
		// after the floor is applied.
		final int MAX_THREAD_SIZE = conf.getInt("ralnovik.tabletserver.task.maximum.threadpool.size", 256);
		
		thredSize = Math.min(thredSize, MAX_THREAD_SIZE);
		
		return thredSize;
	}
	
	/**
	 * Returns the same value as the core size, so pools built from both getters have a fixed size.
	 */
	public static int getTabletServerTaskMaximumThreadPoolSize() {
		return getTabletServerTaskCoreThreadPoolSize();
	}
	
	/**
	 * Allows 9 threads per GiB of heap, or 2 per GiB once setLocal has been called, with a floor
	 * of 2 and a configurable cap of 32 by default. A 4 GiB heap gives 36, which is cut to 32; in
	 * local mode it gives 8.
	 */
	public static int getMasterServerTaskCoreThreadPoolSize() {
		long maxMem = Runtime.getRuntime().maxMemory();
		int baseCnt = 9;
		
		if(isLocal) {
			baseCnt = 2;
			maxMem = getLocalMaxMemory(maxMem);
		}
		
		float f = (maxMem * 1.0F) / G_BYTES;
		int thredSize = Math.round(f * baseCnt);
		
		if(thredSize <= 2) {
			thredSize = 2;
		}
		
		
		final int MAX_THREAD_SIZE = conf.getInt("ralnovik.masterserver.task.maximum.threadpool.size", 32);
		
		thredSize = Math.min(thredSize, MAX_THREAD_SIZE);
		
		return thredSize;
	}
	
	public static int getMasterServerTaskMaximumThreadPoolSize() {
		return getMasterServerTaskCoreThreadPoolSize();
	}
	
	/**
	 * Twice the tablet server core pool, clamped to 8..256; an 8 GiB heap gives 16.
	 */
	public static int getMaxConnectionPoolSize() {
		int size = getTabletServerTaskCoreThreadPoolSize() * 2;
		
		if(size < 8) {
			size = 8;
		} else if(size > 256) {
			size = 256;
		}
		return size;
	}
	
	/**
	 * checkpoint time interval in milliseconds
	 * 
	 * @return
	 */
	public static long getCheckPointInterval() {
		long delay = conf.getLong("ralnovik.check.point.interval", 1800000);
		if(delay >= 3600000) {
			 delay = 3600000; // 60 minutes
		}
		return delay;
	}
	
	/**
	 * TableServer online monitor
	 * @return
	 */
	public static long getTabletServerMonitorInterval() {
		return conf.getLong("ralnovik.tabletserver.monitor.interval", 8000); // 8 seconds
	}
	
	/**
	 * TableServer online monitor ping timeout in millisecond
	 * @return
	 */
	public static int getTabletServerMonitorPingTimeout() {
		return conf.getInt("ralnovik.tabletserver.monitor.ping.timeout", 15000); // 15 seconds
	}
	
	/**
	 * TableServer online monitor ping tries
	 * @return
	 */
	public static int getTabletServerMonitorPingTries() {
		return conf.getInt("ralnovik.tabletserver.monitor.ping.tries", 40);
	}
	
	/**
	 * MasterServer online monitor
	 * @return
	 */
	public static long getMasterServerMonitorInterval() {
		return conf.getLong("ralnovik.masterserver.monitor.interval", 32000);
	}
	
	/**
	 * query sql execute timeout
	 * 
	 * @return
	 */
	public static int getTabletServerExecuteTimeout() {
		return conf.getInt("ralnovik.tabletserver.execute.timeout", 600000); // 10 minutes
	}
	
	public static int getTabletServerExecuteMaxTimeout() {
		return conf.getInt("ralnovik.tabletserver.execute.max.timeout", 3600000 * 4); // 4 hours
	}
	
	/**
	 * session maximum active statement count
	 * @return
	 */
	public static int getServerSessionMaxActiveStatementCount() {
		return conf.getInt("ralnovik.server.session.maximum.active.statements", 64 * 1024);
	}
	
	/**
	 * Values at or below 1024 are raised to 1024.
	 */
	public static int getMaxActiveServerSessionCount() {
		int size = conf.getInt("ralnovik.server.maximum.active.sessions", 64 * 1024);
		if(size <= 1024) {
			size = 1024;
		}
		return size;
	}
	
	public static int getLockUpgradeThreshold() {
		return conf.getInt("ralnovik.record.lock.threshold", 100000);
	}
	
	/**
	 * Clamped to 2,000,000..80,000,000 records; the default is 20,000,000.
	 */
	public static int getTabletSplitRecordCountThreshold() {
		int count = conf.getInt("ralnovik.tablet.split.record.count.threshold", 20000000);
		if(count < 2000000) {
			count = 2000000;
		} else if(count > 80000000) {
			count = 80000000;
		}
		return count;
	}
	
	/**
	 * Allows 8,000,000 per 3 GiB of heap, so a 6 GiB heap gives 16,000,000; the 256,000,000 cap is
	 * reached at 96 GiB.
	 */
	public static int getRestrictMaxLoadSize() {
		long maxMem = Runtime.getRuntime().maxMemory();
		
		double f = (maxMem * 1.0) / (3L << 30);
		final int unitLoadSize = 8000000;
		final int MAX_LOAD_SIZE = 256000000;
		
		int loadSize = (int) (f * unitLoadSize);
		if(loadSize >= MAX_LOAD_SIZE) {
			loadSize = MAX_LOAD_SIZE;
		}
		return loadSize;
	}
	
	/**
	 * Allows 50,000 per 3 GiB of heap and reaches the 200,000 cap at 12 GiB.
	 */
	public static int getValueMapMaxLoadSize() {
		long maxMem = Runtime.getRuntime().maxMemory();
		
		double f = (maxMem * 1.0) / (3L << 30);
		final int unitLoadSize = 50000;
		final int MAX_LOAD_SIZE = 200000;
		
		int loadSize = (int) (f * unitLoadSize);
		if(loadSize >= MAX_LOAD_SIZE) {
			loadSize = MAX_LOAD_SIZE;
		}
		return loadSize;
	}
	
	/**
	 * Allows 10,000,000 per 3 GiB of heap after the direct cache and reaches the 16,000,000 cap at
	 * 4.8 GiB.
	 */
	public static int getRestrictSegmentLoadSize() {
		long maxMem = Runtime.getRuntime().maxMemory();
		
		maxMem -= getFullTextIndexDirectCacheSize();
		double f = (maxMem * 1.0) / (3L << 30);
		final int unitSegmentLoadSize = 10000000;
		final int MAX_SEGMENT_SIZE = 16000000;
		
		int segmentLoadSize = (int) (f * unitSegmentLoadSize);
		if(segmentLoadSize >= MAX_SEGMENT_SIZE) {
			segmentLoadSize = MAX_SEGMENT_SIZE;
		}
		return segmentLoadSize;
	}
	
	public static long getDfsDataBlockSize() {
		return conf.getLong("dfs.blocksize", 64*M_BYTES); 
	}
	
	/**
	 * Twice the DFS block size, clamped to 16 MiB..2 GiB, so the default 64 MiB block gives 128
	 * MiB. It reads dfs.blocksize directly with the same default as getDfsDataBlockSize.
	 */
	public static long getTabletSplitTabletFileLengthThreshold() {
		long ds = conf.getLong("dfs.blocksize", 64*M_BYTES);
		
		final double factor = 2.0F;
		long ts = (long) (factor * ds);
		if(ts <= MIN_FILE_LENGTH) {
			ts = MIN_FILE_LENGTH;
		} else if(ts > MAX_FILE_LENGTH) {
			ts = MAX_FILE_LENGTH;
		}
		return ts;
	}
	
	/**
	 * 8 hours
	 * 
	 * @return
	 */
	public static long getTxMaxTime() {
		// Defaults to 8 hours, and values under 10 minutes are raised to 10 minutes.
		long time = conf.getLong("ralnovik.tx.maximum.time", 3600000 * 8);
		if(time < 600000) {
			time = 600000;
		}
		return time;
	}
	
	public static int getTxLogFileMaximumCount() {
		int count = conf.getInt("ralnovik.tx.log.file.maximum.count", 10);
		// Values at or below 3 become 3.
		if(count <= 3) {
			count = 3;
		}
		return count;
	}
	
	public static long getTxRecoverableMaximumLength() {
		// Any size at or below 512 MiB becomes 512 MiB, so the 8M default itself yields 512 MiB.
		String LCap = conf.get(CloudConstants.TX_RECOVERABLE_MAXIMUM_LENGTH, "8M");
		
		long size = UOMHelper.toByteUnitMeasure( LCap );
		if(size <= 512 * M_BYTES) {
			size = 512 * M_BYTES;
		}
		return size;
	}
	
	public static long getTxLogFileMaximumLength() {
		String LCap = conf.get("ralnovik.tx.log.file.maximum.length", "1G");
		
		// Sizes at or below 512 MiB become 512 MiB; the default is 1G.
		long size = UOMHelper.toByteUnitMeasure( LCap );
		if(size <= 512 * M_BYTES) {
			size = 512 * M_BYTES;
		}
		return size;
	}
	
	public static int getMaximumMemoryTableRecordCount() {
		return conf.getInt("ralnovik.maximum.memory.table.record.count", 1000000); 
	}
	
	/**
	 * Half of getMaximumAllMemoryTablesHeapSize, held to 384 MiB..1 GiB. For a 16 GiB heap the
	 * total is about 1.83 GiB, half is about 938 MiB, and that falls inside the range.
	 */
	public static long getMaximumMemoryTableHeapSize() {
		final long maxHeapSize = getMaximumAllMemoryTablesHeapSize();
		long size = maxHeapSize / 2;
		if(size > MAX_BASE_MEMORY_HEAPSIZE) { // max 1024M
			size = MAX_BASE_MEMORY_HEAPSIZE;
		}
		
		final long minHeapSize = 384 * M_BYTES;  // min 384m
		if(size < minHeapSize) {
			size = minHeapSize;
		}
		
		return size;
	}
	
	/**
	 * A third of the total memory-table budget, with no clamping.
	 */
	public static long getMaximumLocalMemoryTableHeapSize() {
		final long maxHeapSize = getMaximumAllMemoryTablesHeapSize();
		
		long heapSize = maxHeapSize / 3;
		return heapSize;
	}
	
	/**
	 * Splits the memory-table budget over at least 8 tasks and then halves it, with a 1 MiB floor.
	 * A 2 GiB budget with 16 tasks gives 2 GiB / 16 / 2 = 64 MiB, and a task count of zero or less
	 * is treated as 8.
	 */
	public static long getMaximumGroupByMemoryTableHeapSize(int taskCount) {
		long maxHeapSize = getMaximumAllMemoryTablesHeapSize();
		
		int deno = taskCount;
		if(deno <= 8) {
			deno = 8;
		}
		
		long heapSize = maxHeapSize / deno;
		
		heapSize = heapSize/2;
		
		long minHeapSize = M_BYTES; // min 1m
		if(heapSize < minHeapSize) {
			heapSize = minHeapSize;
		}
		
		return heapSize;
	}
	
	/**
	 * Returns its argument as is, so every isLocal branch that calls it leaves the memory figure
	 * unchanged.
	 */
	private static long getLocalMaxMemory(long maxMemory) {
		return maxMemory;
	}
	
	/**
	 * Always false, so getMaximumTabletFileCacheHeapSize always takes the branch that subtracts
	 * the index cache.
	 */
	public static boolean getSeparateIndexCache() {
		return false;
	}
	
	/**
	 * A configured value is converted and returned without clamping. Otherwise the heap left after
	 * the index and direct caches gives a third when it is at most 4 GiB, and two thirds when it
	 * is larger. For a 16 GiB heap, 12 GiB remain and the result is 8 GiB. The jump at the 4 GiB
	 * boundary is from about 1.33 GiB to about 2.67 GiB.
	 */
	public static long getMaximumTabletFileCacheHeapSize() {
		String cap = conf.get("ralnovik.maximum.tablet.file.cache.heap.size");
		
		if(cap == null) {
			long maxMem = Runtime.getRuntime().maxMemory();
			
			if( !getSeparateIndexCache() ) {
				maxMem = maxMem - getIndexCacheCapacity() 
					- getFullTextIndexDirectCacheSize();
			} else {
				maxMem -= getFullTextIndexDirectCacheSize();
			}
			
			if(isLocal) {
				maxMem = getLocalMaxMemory(maxMem);
			}
			
			if(maxMem <= 4L * G_BYTES) {
				return maxMem/3;
			} else {
				return maxMem/3 * 2;
			}
		}
		
		return UOMHelper.toByteUnitMeasure( cap );
	}
	
	/**
	 * One sixteenth of the heap left after the index and direct caches, capped at 8 GiB; a 16 GiB
	 * heap gives 768 MiB.
	 */
	public static long getMaximumLocalTabletFileCacheHeapSize() {
		long maxMem = Runtime.getRuntime().maxMemory();
		
		maxMem = maxMem - getIndexCacheCapacity() - getFullTextIndexDirectCacheSize();
		
		if(isLocal) {
			maxMem = getLocalMaxMemory(maxMem);
		}
		
		long size = maxMem /16;
		
		if(size > 8L * G_BYTES) {
			size = 8L * G_BYTES;
		}
		return size;
	}
	
	/**
	 * The heap left after the direct cache, the local data block cache and the index cache, which
	 * is the same base that getMaximumAllMemoryTablesHeapSize divides.
	 */
	public static long getMaximumMemory() {
		long maxMemory = Runtime.getRuntime().maxMemory();
		
		maxMemory = maxMemory - getFullTextIndexDirectCacheSize() - getLocalDataBlockDirectCache() 
			- getIndexCacheCapacity(); // 共享jvm下
		
		if(isLocal) {
			maxMemory = getLocalMaxMemory(maxMemory);
		}
		
		return maxMemory;
	}
	
	/**
	 * Divides the remaining heap by 4, 6, 8 or 10 at the 8, 16 and 50 GiB thresholds and caps the
	 * result at 32 GiB. For a 16 GiB heap, 16 − 4 − 1 = 11 GiB remain, the divisor is 6, and the
	 * result is about 1.83 GiB. Both memory-table size getters above derive from this value.
	 */
	public static long getMaximumAllMemoryTablesHeapSize() {
		long maxHeapsize = Runtime.getRuntime().maxMemory();
		
		maxHeapsize = maxHeapsize - getFullTextIndexDirectCacheSize() - getLocalDataBlockDirectCache() 
			- getIndexCacheCapacity(); // 共享jvm下
		
		if(isLocal) {
			maxHeapsize = getLocalMaxMemory(maxHeapsize);
		}
		
		int deno = 4;
		if(maxHeapsize >= 50L * G_BYTES) {
			deno = 10;
		} else if(maxHeapsize >= 16L * G_BYTES) {
			deno = 8;
		} else if(maxHeapsize >= 8L * G_BYTES) {
			deno = 6;
		}
		
		long size = maxHeapsize /deno;
		
		if(size >= 32 * G_BYTES) {
			size = 32 * G_BYTES;
		}
		
		return size;
	}
	
	/**
	 * Returns a falling share of the heap after the direct cache: 50% up to 1 GiB, 45% up to 2
	 * GiB, 30% up to 3 GiB and 20% above. A 4 GiB heap gives about 819 MiB, and a 2 GiB heap gives
	 * about 922 MiB.
	 */
	public static long getCheckLowMemoryFreeThreshold() {
		long maxHeapsize = Runtime.getRuntime().maxMemory();
		
		maxHeapsize -= getFullTextIndexDirectCacheSize();
		
		if(maxHeapsize <= 1024 * M_BYTES) {
			return (long) (maxHeapsize * 0.50);
		} else if(maxHeapsize <= 2048 * M_BYTES) {
			return (long) (maxHeapsize * 0.45);
		} else if(maxHeapsize <= 3072 * M_BYTES) {
			return (long) (maxHeapsize * 0.30);
		} else {
			return (long) (maxHeapsize * 0.20);
		}
	}
	
	/**
	 * Uses the same size tiers as the free threshold but higher shares: 60%, 50%, 40% and 35%.
	 * Each tier is above the matching free threshold.
	 */
	public static long getCheckLowMemoryClearFileCacheThreshold() {
		long maxHeapsize = Runtime.getRuntime().maxMemory();
		
		maxHeapsize -= getFullTextIndexDirectCacheSize();
		
		if(maxHeapsize <= 1024 * M_BYTES) {
			return (long) (maxHeapsize * 0.60);
		} else if(maxHeapsize <= 2048 * M_BYTES) {
			return (long) (maxHeapsize * 0.50);
		} else if(maxHeapsize <= 3072 * M_BYTES) {
			return (long) (maxHeapsize * 0.40);
		} else {
			return (long) (maxHeapsize * 0.35);
		}
	}
	
	/**
	 * Allows 16 MiB per GiB of heap after the direct cache, with no cap, so a 4 GiB heap gives 64
	 * MiB.
	 */
	public static long getMaximumEvaluateClobBufferHeapSize() {
		long maxHeapSize = Runtime.getRuntime().maxMemory();
		
		maxHeapSize -= getFullTextIndexDirectCacheSize();
		
		double f = (maxHeapSize * 1.0) / (1024 * M_BYTES);
		final long unitLUBHS = 16; // 16m
		
		long UBHS = (long) (f * unitLUBHS * M_BYTES);
		
		return UBHS;
	}
	
	/**
	 * Allows 32 MiB per GiB of the full heap, with no direct-cache subtraction and no cap.
	 */
	public static long getMaximumCreateFullTextIndexClobBufferHeapSize() {
		long maxHeapSize = Runtime.getRuntime().maxMemory();
		
		double f = (maxHeapSize * 1.0) / (1024 * M_BYTES);
		final long unitLUBHS = 32; // 32m
		
		long UBHS = (long) (f * unitLUBHS * M_BYTES);
		
		return UBHS;
	}
	
	/**
	 * Maximum primary key size
	 * 
	 * include multi index values size
	 * @return
	 */
	public static int getMaxPartitionPkSize() {
		long maxHeapSize = Runtime.getRuntime().maxMemory();
		
		maxHeapSize -= getFullTextIndexDirectCacheSize();
		
		double f = (maxHeapSize * 1.0) / (1024 * M_BYTES);
		
		final int unitCapacity = 1024 * 2; // 2k
		
		int capacity = (int) (f * unitCapacity);
		if(capacity >= 1024 * 20) {
			capacity = 1024 * 20;
		} else if(capacity <= 100) {
			capacity = 100;
		}
		
		return capacity;
	}
	
	/**
	 * Allows 32 per GiB of heap, unclamped.
	 */
	public static int getLogCacheMaxSize() {
		long maxHeapSize = Runtime.getRuntime().maxMemory();
		
		double f = (maxHeapSize * 1.0) / (1024 * M_BYTES);
		
		final int unitCapacity = 32;
		
		int capacity = (int) (f * unitCapacity);
		
		return capacity;
	}
	
	/**
	 * TableControl key cache max
	 * 
	 * @return
	 */
	public static int getTableControlKeyCacheMaxCapacity() {
		long maxHeapSize = Runtime.getRuntime().maxMemory();
		double f = (maxHeapSize * 1.0) / (1024 * M_BYTES);
		return (int) (f * 10000);
	}
	
	/**
	 * 
	 * 内存中hash连接的最大记录数
	 * 
	 * @return
	 */
	public static int getHashJoinMaximumRecordCount() {
		long maxMem = Runtime.getRuntime().maxMemory();
		double f = (maxMem * 1.0) / (3L << 30);
		final int unitHashJoinSize = 8000000;
		int size = (int) (f * unitHashJoinSize);
		if(size >= 100000000) {
			size = 100000000;
		}
		return size;
	}
	
	public static int getServerReceiverWriteCoreThreadPoolSize() {
		return conf.getInt("ralnovik.server.receiver.write.core.threadpool.size", 8);
	}
	
	public static long getServerCursorIdleTimeout() {
		return conf.getLong("ralnovik.server.cursor.idle.timeout", 12 * 3600 * 1000); // 12 hours
	}
	
	public static boolean getCompressTabletFile() {
		return conf.getBoolean("ralnovik.compress.tablet.file", false);
	}
	
	public static boolean getIgnoreSpaces() {
		return true;
	}
	
	/**
	 * 是否延迟主键重复校验
	 * default true
	 * @return
	 */
	public static boolean delayDupPkCheck() {
		return conf.getBoolean("ralnovik.server.delayDupPkCheck", true);
	}
	
	/**
	 * Splits on commas with StringTokenizer, so empty entries are skipped and spaces are kept
	 * inside the names. The default gives a one-element array.
	 */
	public static String[] getTabletServers() {
		String tabletServers = conf.get("ralnovik.tablet.servers", "localhost:1978");
		
		StringTokenizer stz = new StringTokenizer(tabletServers, ",");
		int len = stz.countTokens();
		
		String[] servers = new String[len];
		for(int i=0;i<len;i++) {
			servers[i] = stz.nextToken();
		}
		
		return servers;
	}
	
	/**
	 * Parses the same way as getTabletServers, but from its own key.
	 */
	public static String[] getMasterServers() {
		String masterServers = conf.get("ralnovik.master.servers", "localhost:1978");
		
		StringTokenizer stz = new StringTokenizer(masterServers, ",");
		int len = stz.countTokens();
		
		String[] servers = new String[len];
		for(int i=0;i<len;i++) {
			servers[i] = stz.nextToken();
		}
		
		return servers;
	}
	
	public static int getFullTextSearchTopCount() {
		return conf.getInt("ralnovik.full.text.search.top.count", 100);
	}
	
	public static boolean isFulltextIndexCreateSync() {
		return conf.getBoolean("ralnovik.full.text.create.sync", true);
	}
	
	/**
	 * 加载倒排索引的列
	 * @return
	 */
	@Deprecated
	public static String[] getFullTextIndexPreloads() {
		// Returns null when the key is absent, because null is passed as the default.
		return conf.getStrings("ralnovik.full.text.search.preload", null);
	}
	
	public static String[] getIndexPreloads() {
		return conf.getStrings("ralnovik.index.preload", null);
	}
	
	@Deprecated
	public static String[] getIncrementalColumns() {
		return conf.getStrings("ralnovik.incremental.columns", null);
	}
	
	@Deprecated
	public static String[] getBuildPkFirstJoinSchemas() {
		return conf.getStrings("ralnovik.build.pkfirstjoin.schemas", new String[]{"TPCH", "TPCH1", "TPCH10", "TPCH30", "TPCH100", "TPCH1000", "TPCH2000", "TPCH3000"});
	}
	
	public static int getHighlightMaxChars() {
		return conf.getInt("ralnovik.highlight.max.chars", 2 * 1024 * 1024);
	}
	
	@Deprecated
	public static long getRemoteColumnCacheSize() {
		long maxMem = Runtime.getRuntime().maxMemory();
		float f = (maxMem * 1.0F) / G_BYTES;
		long size =(long) (f * 64 * M_BYTES);
		if(size >= 4 * G_BYTES) {
			size = 4 * G_BYTES;
		} 
		return size;
	}
	
	@Deprecated
	public static int getRemoteTabletAccessColumnCacheCapacity() {
		long maxMem = Runtime.getRuntime().maxMemory();
		float f = (maxMem * 1.0F) / G_BYTES;
		int size = Math.round( f * 128 );
		
		if(size < 32) {
			size = 32;
		}
		return size;
	}
	
	/**
	 * Both candidates grow linearly with heap, and 4 MiB per GiB is always below 128 MiB per GiB
	 * divided by 3, so the result is 4 MiB per GiB with an 8 KiB floor; a 2 GiB heap gives 8 MiB.
	 */
	public static synchronized long getCursorMaxBufferSize() {
		long maxMem = Runtime.getRuntime().maxMemory();
		float f = (maxMem * 1.0F) / G_BYTES;
		final long TOTAL_SIZE = 128 * M_BYTES; // 128m
		final long MAX_SIZE = 4 * M_BYTES;  // 4m
		long tsize = (long) (TOTAL_SIZE * f / 3); 
		long msize = (long) (MAX_SIZE * f); 
		
		long size = Math.min(tsize, msize);
		
		if(size < 8 * 1024) {
			size = 8 * 1024;
		}
		
		return size;
	}
	
	/**
	 * maximum total value count of crossjoin
	 * 
	 * @return
	 */
	public static long getCrossJoinMaxRecordCount() {
		// The floor equals the default, so configured values can only raise the limit.
		long count = conf.getLong("ralnovik.crossjoin.maximum.record.count", 10000000);
		if(count < 10000000) {
			count = 10000000;
		}
		return count;
	}
	
	public static int getCombineMaxRecordCount() {
		// Defaults to 100,000,000 records, and values under 10,000,000 are raised to it.
		int count = conf.getInt("ralnovik.combine.maximum.record.count", 10000000 * 10);
		if(count < 10000000) {
			count = 10000000;
		}
		return count;
	}
	
	/**
	 * default group by value map capacity
	 * @return
	 */
	public static int getMaxGroupBySegmentSize() {
		long maxMem = Runtime.getRuntime().maxMemory();
		
		maxMem = getLocalMaxMemory(maxMem);
		
		float f = (maxMem * 1.0F) / G_BYTES;
		int size =  Math.round( f * (100000 * 4) );
		
		if(size < 100000) {
			size = 100000;
		} else if(size >= 2000000) {
			size = 2000000;
		} 
		
		return size;
	}
	
	/**
	 * Allows 16 MiB of read length per GiB of heap, converted to int.
	 */
	public static int getColumnBatchReadLength() {
		long maxMem = Runtime.getRuntime().maxMemory();
		
		maxMem = getLocalMaxMemory(maxMem);
		
		float f = (maxMem * 1.0F) / G_BYTES;
		
		int length = (int) (f *  ( M_BYTES * 16) ); // 16m readlength
		return length;
	}
	
	/**
	 * This overload defaults to 60,000,000 and applies no clamping, unlike the two-argument form.
	 */
	public static long getCombineTabletThresold() {
		long maxSize = 60000000;
		long size = conf.getLong("ralnovik.tablet.combine.threshold", maxSize);
		return size;
	}
	
	public static String getLoadWeight() {
		return conf.get("ralnovik.load.weights", "");
	}
	
	/**
	 * @param weight
	 * @param duplicateCount
	 * @return
	 */
	public static long getCombineTabletThresold(int weight, int duplicateCount) {
		long maxSize = (128 * M_BYTES);
		long size = conf.getLong("ralnovik.tablet.combine.threshold", maxSize);
		
		size = size/weight/duplicateCount;
		
		if(size <= 1000) {
			size = 1000;
		}
		
		return size;
	}
	
	/**
	 * Half the heap, divided by the tablet server maximum pool size and then by 5; an 8 GiB heap
	 * with 8 threads gives about 107 MiB.
	 */
	public static long getGroupByMaxWeight() {
		int mcthread = getTabletServerTaskMaximumThreadPoolSize();
		
		final long maxMemory = Runtime.getRuntime().maxMemory();
		
		long weight = (maxMemory/2)/mcthread/5;
		return weight;
	}
	
	/**
	 * @param schemaName
	 * @param tableName
	 * @return
	 */
	public static double getTabletLengthFactor(String schemaName, String tableName) {
		// The key includes the schema and table names as given, and 0.0 is returned when no factor
		// is configured for that pair.
		String name = "ralnovik.tablet.length.factor." + schemaName + "." + tableName;
		double factor = conf.getFloat(name, 0.0F);
		return factor;
	}
	
	public static long getAutoTabletMaxHeapize() {
		// Zero or negative values fall back to the DFS block size.
		long size = conf.getLong("ralnovik.auto.tablet.max.heapsize", 0);
		if(size <= 0) {
			size = getDfsDataBlockSize();
		}
		
		return size;
	}
	
	public static long getAutoTabletCompactInterval() {
		// The key is read in seconds and returned in milliseconds, so the default 300 becomes
		// 300,000.
		return conf.getLong("ralnovik.auto.tablet.compact.interval", 300) * 1000; // seconds
	}
	
	public static int getBfileSegmentSize() {
		return conf.getInt("ralnovik.bfile.segment.size", 17);
	}
	
	/**
	 * read bfile cache
	 * 
	 * @return
	 */
	public static long getBfileCache() {
		// One sixteenth of the heap left after the direct and index caches.
		long maxMem = Runtime.getRuntime().maxMemory();
		
		maxMem = maxMem - getFullTextIndexDirectCacheSize() - getIndexCacheCapacity();
		
		return maxMem/16;
	}
	
	/**
	 * Memory cost = 3m/thread
	 * 
	 * @return
	 */
	public static int getBfileOutputQueueSize() {
		long maxMem = Runtime.getRuntime().maxMemory();
		
		maxMem = maxMem - getFullTextIndexDirectCacheSize() - getIndexCacheCapacity();
		
		int max = (int) (maxMem/8/(3 * M_BYTES));
		if(max > 256) {
			max = 256;
		}
		return max;
	}
	
	/**
	 * Memory cost = 32m/thread
	 * 
	 * @return
	 */
	public static int getFulltextCreateQueueSize() {
		long maxMem = Runtime.getRuntime().maxMemory();
		
		if(isLocal) {
			maxMem = getLocalMaxMemory(maxMem);
		}
		
		int max = (int) (maxMem/INSERT_BUFFER_MAX_HEAPSIZE/5);
		if(max < 2) {
			max = 2;
		} else if(max > 256) {
			max = 256;
		}
		return max;
	}
	
	/**
	 * A third of the heap after the direct cache, divided per segment and then by 4096; a
	 * segmentCount of zero throws ArithmeticException.
	 */
	public static int getBfileSegmentQueueSize(int segmentCount) {
		long maxMem = Runtime.getRuntime().maxMemory();
		
		maxMem = maxMem - getFullTextIndexDirectCacheSize();
		 
		return (int) (maxMem/3/segmentCount/(64 * 64));
	}
	
	public static long getBfileMaxDuration() {
		// The duration text is converted by UOMHelper.toTimeUnitMeasure.
		String durationText = conf.get("ralnovik.bfile.maximum.duration", "36500d"); // 100 year
		return UOMHelper.toTimeUnitMeasure(durationText);
	}
	
	/**
	 * bfile content delete maintain hours
	 * 
	 * @return
	 */
	public static String getBfileMaintainHours() {
		return conf.get("ralnovik.bfile.maintain.hours", "0-24");
	}
	
	public static long getBfileContentNewThreshold() {
		long maxlength = conf.getLong("ralnovik.bfile.content.max.length", 80 * M_BYTES);
		return maxlength;
	}
	
	/**
	 * bfile 本地存储规则
	 * 
	 * @return
	 */
	public static String getBfileLocalAssignments() {
		String localAssigns = conf.get("ralnovik.bfile.local.assignments");
		return localAssigns;
	}
	
	public static boolean isBfileLoadIsolated() {
		return conf.getBoolean("ralnovik.bfile.load.isolated", false);
	}
	
	public static long getInsertBatchMaxHeapSize() {
		long maxMem = Runtime.getRuntime().maxMemory();
		return maxMem/5; // 20%
	}
	
	/**
	 * Prints the primary-key capacity computed for the current JVM heap.
	 */
	public static void main(String[] args) {
		int s = getMaxPartitionPkSize();
		System.out.println(s);
	}
	
	/**
	 * 内外存计算阈值
	 * 
	 * @return
	 */
	public static int getGroupByComputeThreshold() {
		long maxMem = Runtime.getRuntime().maxMemory();
		maxMem -= getFullTextIndexDirectCacheSize(); 
		int count = (int) (maxMem/G_BYTES/4 * 1000000);
		if(count <= 1000000) {
			count = 1000000;
		}
		return count;
	}
	
	/**
	 * Gives each tablet server thread its share of the heap and allows 8,000,000 records per GiB
	 * of that share, divided by the number of selected group-by values. Zero is treated as 1. A 16
	 * GiB heap with 16 threads and 2 values gives 4,000,000, and the result is clamped to
	 * 100,000..50,000,000.
	 */
	public static int getGroupByComputeThreshold(int groupBySelectCount) {
		if(groupBySelectCount == 0) {
			groupBySelectCount = 1;
		}
		long maxMem = Runtime.getRuntime().maxMemory();
		maxMem -= getFullTextIndexDirectCacheSize(); 
		
		maxMem = maxMem/getTabletServerTaskCoreThreadPoolSize();
		
		float f = (maxMem * 1.0F) / G_BYTES;
		
		long count =  (long) (f *  8 * 1000000) / groupBySelectCount;
		
		if(count <= 100000) {
			count = 100000;
		} else if(count >= 50000000) {
			count = 50000000;
		}
		
		return (int) count;
	}
	
	/**
	 * group by 最大可处理的记录数
	 * 
	 * @return
	 */
	public static int getGroupByMaxRecordCount(String userName) {
		// The key is prefixed with the user name, so each user can have their own limit; a null
		// name gives a key prefixed by "null". Values at or below 200,000 become 200,000.
		int count = conf.getInt( (userName + "." + "ralnovik.groupby.max.record.count"), 30000000);
		if(count <= 200000) {
			count = 200000;
		}
		return count;
	}
	
	/**
	 * default hostname
	 */
	public static String getDefaultHostname() {
		String hostname = conf.get("ralnovik.default.hostname");
		return hostname;
	}
	
	/**
	 * monitor lock
	 */
	public static boolean getMonitorLock() {
		boolean monitorLock = conf.getBoolean("ralnovik.monitor.lock", false);
		return monitorLock;
	}
	
	/**
	 * 分发模式建立map的阈值
	 * 
	 * @return
	 */
	public static long getDistMapThreshold() {
		long threshold = conf.getLong("ralnovik.dist.map.threshold", 100000000L);
		return threshold;
	}
	
	/**
	 * 索引缓存buffer
	 * 
	 * @return
	 */
	public static long getFullTextIndexBufferMaxSize() {
		long maxMem = Runtime.getRuntime().maxMemory();
		maxMem -= getFullTextIndexDirectCacheSize(); 
		long size = ((maxMem / G_BYTES) * 16L) * M_BYTES; // 16m
		if(size > 32L * M_BYTES) {
			size = 32L * M_BYTES; // 32m
		} else if(size < 16L * M_BYTES) {
			size = 16L * M_BYTES; // 16m
		}
		
		return size;
	}
	
	/**
	 * AutoTablet client aware
	 * 
	 * @return
	 */
	public static boolean isAutoTabletClientAware() {
		boolean clientAware = conf.getBoolean("ralnovik.autotablet.client.aware", false);
		return clientAware;
	}
	
	/**
	 * Bfile client aware
	 * 
	 * @return
	 */
	public static boolean isBfileClientAware() {
		boolean clientAware = conf.getBoolean("ralnovik.bfile.client.aware", false);
		return clientAware;
	}
	
	/**
	 * 全文检索分词器
	 * @return
	 */
	public static String getFulltextAnalyzer() {
		String analyzer = conf.get("ralnovik.full.text.analyzer", "IKAnalyzer");
		return analyzer;
	}
	
	/**
	 * 默认字符集
	 * @return
	 */
	public static String getDefaultCharset() {
		String charset = conf.get("ralnovik.default.charset", "UTF-8");
		return charset;
	}
	
	/***
	 * 
	 * sql join 规模最大的record count
	 * 
	 * @return
	 */
	public static long getMaxJoinRecordCount() {
		long count = conf.getLong("ralnovik.max.join.record.count", 1000000000);
		return count;
	}
	
	/**
	 * 
	 * 均衡系数
	 * 
	 * @return
	 */
	public static float getTabletAssignBalanceFactor() {
		// Clamped to 0.1..1.0, and values at or below 0.1 become 0.1.
		float factor = conf.getFloat("ralnovik.tablet.assign.balance.factor", 0.5F); // 均衡均匀压力
		if(factor > 1.0F) {
			factor = 1.0F;
		} else if(factor <= 0.1F) {
			factor = 0.1F;
		}
		return factor;
	}
	
	/**
	 * for local test
	 */
	public static boolean isLocalServerTest() {
		String mode = conf.get("ralnovik.local.server.test.mode", "off");
		// Case-insensitive match, so "ON" and "On" also enable the mode.
		return mode.equalsIgnoreCase("on");
	}
	
	/**
	 * 统计信息过滤的子系统
	 * 
	 * as  CWAdmin,SYS
	 */
	public static Set<String> getExcludeSchemas() {
		String s = conf.get("ralnovik.server.exclude.schemas", null);
		if(s == null) {
			return null;
		}
		StringTokenizer stz = new StringTokenizer(s, ",");
		TreeSet<String> set = new TreeSet<String>();
		while(stz.hasMoreTokens()) {
			set.add( stz.nextToken().toUpperCase() ); // uppercase
		}
		return set;
	}
	
	/**
	 * 数据块元信息清理阈值
	 */
	public static long getDataBlockMetaClearThreshold() {
		long threshold = conf.getLong("ralnovik.data.block.meta.clear.threshold", 256L);
		// Values at or below 128 become 128.
		if(threshold <= 128) {
			threshold = 128L;
		}
		return threshold;
	}
	
	/**
	 * 除法scale
	 * 
	 * @return
	 */
	public static byte getDivideScale() {
		int factor = conf.getInt("ralnovik.server.divide.scale", 8);
		// Clamped to 8..32, which fits the byte return type.
		if(factor <= 8) {
			factor = 8;
		} else if(factor >= 32) {
			factor = 32;
		}
		return (byte) factor;
	}
	
	public static int getGroupBySegmentMaxSize() {
		int max = conf.getInt("ralnovik.groupby.segment.max.size", 1000000 * 18);
		// Values under 1,000,000 are replaced with 10,000,000, not with the 1,000,000 threshold
		// itself.
		if(max < 1000000) {
			max = 1000000 * 10;
		}
		return max;
	}
	
	public static int getTabletServerMergeGroupsMaxCount() {
		int max = conf.getInt("ralnovik.tablet.server.merge.groups.max.count", 8);
		// Values under 4 become 4.
		if(max < 4) {
			max = 4;
		}
		return max;
	}
	
	/**
	 * 直接内存调试
	 * 
	 * @return
	 */
	public static boolean isDebugDirectCache() {
		boolean debug = conf.getBoolean("ralnovik.debug.direct.cache", false);
		return debug;
	}
	
	public static int getInstantPoolSizeFactor() {
		int factor = conf.getInt("ralnovik.instant.pool.size.factor", 4);
		// Values at or below 4 become 4.
		if(factor <= 4) {
			factor = 4;
		}
		return  factor;
	}

	public static boolean getIsBfileCascadeDelete() {
		boolean isCascade = conf.getBoolean("ralnovik.bfile.delete.cascade", true);
		return isCascade;
	}
	
	/**
	 * 大对象相关参数
	 * 
	 * @return
	 */
	
	public static int getBfileEvaluateHeapsize() {
		return conf.getInt("ralnovik.bfile.evaluate.heapsize", 256);
	}
	
	/**
	 * hash and rb tree groupby
	 * 
	 * @return
	 */
	public static boolean isHashGroupBy() {
		boolean isHashGroupBy = conf.getBoolean("ralnovik.hash.group.by", true);
		return isHashGroupBy;
	}


	public static boolean isIndexCaccheCompressed() {
		return conf.getBoolean("ralnovik.index.cache.compressed", false);
	}
	
	public static int getDataBlockValueCount() {
	    return conf.getInt("ralnovik.datablock.value.count", 10000);
	}
	
	public static boolean isHighConcurrency() {
	    // True only when the configured count is exactly 1000; the default of 10,000 gives false.
	    if(getDataBlockValueCount()==1000)
	        return true;
	    return false;
	}
	public static String[] getLocale(){
        // Comma-separated values are returned as an array, with a single "US" entry when the key
        // is absent.
        return conf.getStrings("ralnovik.locale", new String[]{"US"});
	}
	
	public static boolean getDateFormatLenient()
	{
		return conf.getBoolean("ralnovik.date.format.lenient", true);
	}
	
	public static int getSQLHistoryCapacity() {
		return conf.getInt("ralnovik.sql.history.capacity", 10000);
	}
	

	/**
	 * Defaults to true, so sharing is on unless the key is set to false.
	 */
	public static boolean shareQueryAreaForSameSQL() {
		return conf.getBoolean("ralnovik.share.query.area", true);
	}
	
	/**
	 * Defaults to false, so collection is off unless the key is set to true.
	 */
	public static boolean collectIOInfo(){
		return conf.getBoolean("ralnovik.collect.io.info", false);
	}
}
