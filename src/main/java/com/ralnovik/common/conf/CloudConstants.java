/*
 * Holds the property key strings for settings, one public static final String per setting; each
 * constant holds only the key, never a default value. Every key except DFS_DATA_REPLICATION begins
 * with "ralnovik.". Changing a string here changes the key that any code using the constant looks
 * up.
 */
package com.ralnovik.common.conf;

/**
 * Constants for configuration file keys
 */
public final class CloudConstants
{
    public final static String ROOT_PATH = "ralnovik.root.path";

    public final static String MASTER_SERVERS = "ralnovik.master.servers";

    public final static String TABLET_SERVERS = "ralnovik.tablet.servers";

    /**
     * The constant name and the key text do not always match letter for letter. This one holds
     * ralnovik.zookeeper.ensemble, so search Java code by the constant and configuration files by
     * the key text.
     */
    public final static String ZOOKEEPER_EMSEMBLE = "ralnovik.zookeeper.ensemble";

    public final static String MASTER_SERVER_RPC_PORT = "ralnovik.masterserver.rpc.port";

    public final static String TABLET_SERVER_RPC_PORT = "ralnovik.tabletserver.rpc.port";

    /**
     * The key is ralnovik.log.writter.buffer.maximum.size and contains no "heap" segment. A
     * configuration entry is named by this exact string, not by the constant.
     */
    public final static String LOG_WRITE_BUFFER_MAXIMUM_HEAP_SIZE = "ralnovik.log.writter.buffer.maximum.size";

    /**
     * Thread pool sizes come as separate core and maximum keys, one pair under
     * ralnovik.tabletserver. here and one under ralnovik.masterserver. below.
     */
    public final static String TABLET_SERVER_TASK_CORE_THREADPOOL_SIZE = "ralnovik.tabletserver.task.core.threadpool.size";

    public final static String TABLET_SERVER_TASK_MAXIMUM_THREADPOOL_SIZE = "ralnovik.tabletserver.task.maximum.threadpool.size";

    public final static String MASTER_SERVER_TASK_CORE_THREADPOOL_SIZE = "ralnovik.masterserver.task.core.threadpool.size";

    public final static String MASTER_SERVER_TASK_MAXIMUM_THREADPOOL_SIZE = "ralnovik.masterserver.task.maximum.threadpool.size";

    /**
     * These two keys end in "querys" and carry no "tasks" segment, unlike their constant names.
     */
    public final static String CORE_ACTIVE_QUERY_TASKS = "ralnovik.server.core.active.querys";

    public final static String MAX_ACTIVE_QUERY_TASKS = "ralnovik.server.maximum.active.querys";

    public final static String MAX_INTERNAL_LOAD_THREAD_SIZE = "ralnovik.server.maximum.internal.load.thread.size";

    public final static String SERVER_SESSION_MAX_ACTIVE_STATEMENTS = "ralnovik.server.session.maximum.active.statements";

    public final static String MAX_ACTIVE_SERVER_SESSIONS = "ralnovik.server.maximum.active.sessions";

    public final static String RECORD_LOCK_THRESHOLD = "ralnovik.record.lock.threshold";

    public final static String TABLET_SPLIT_RECORD_COUNT_THRESHOLD = "ralnovik.tablet.split.record.count.threshold";

    public final static String TABLET_SPLIT_TABLET_FILE_LENGTH_THRESHOLD = "ralnovik.tablet.split.tablet.file.length.threshold";

    public final static String CHECK_POINT_INTERVAL = "ralnovik.check.point.interval";

    public final static String TX_LOG_FILE_MAXIMUM_COUNT = "ralnovik.tx.log.file.maximum.count";

    public final static String TX_MAXIMUM_TIME = "ralnovik.tx.maximum.time";

    public final static String TX_LOG_FILE_MAXIMUM_LENGTH = "ralnovik.tx.log.file.maximum.length";

    public final static String TX_RECOVERABLE_MAXIMUM_LENGTH = "ralnovik.tx.recoverable.maximum.length";

    public final static String MAXIMUM_MEMORY_TABLE_RECORD_COUNT = "ralnovik.maximum.memory.table.record.count";

    public final static String MAXIMUM_MEMORY_TABLE_HEAP_SIZE = "ralnovik.maximum.memory.table.heap.size";

    public final static String MAXIMUM_TABLET_FILE_CACHE_HEAP_SIZE = "ralnovik.maximum.tablet.file.cache.heap.size";

	public final static String MAXIMUM_ALL_MEMORY_TABLES_HEAP_SIZE = "ralnovik.maximum.all.memory.tables.heap.size";

	public final static String COMPRESS_TABLET_FILE = "ralnovik.compress.tablet.file";

    public final static String TABLET_SERVER_MONITOR_INTERVAL = "ralnovik.tabletserver.monitor.interval";

    public final static String TABLET_SERVER_MONITOR_PING_TIMEOUT = "ralnovik.tabletserver.monitor.ping.timeout";

    public final static String TABLET_SERVER_MONITOR_PING_TRIES = "ralnovik.tabletserver.monitor.ping.tries";

    /**
     * The key ends in threadpool.base, without the "factor" of the constant name.
     */
    public final static String TABLET_SERVER_THREADPOOL_BASEFACTOR = "ralnovik.tabletserver.threadpool.base";

    public final static String MASTER_SERVER_MONITOR_INTERVAL = "ralnovik.masterserver.monitor.interval";

    public final static String TABLET_SERVER_EXECUTE_TIMEOUT = "ralnovik.tabletserver.execute.timeout";

    public final static String TABLET_SERVER_EXECUTE_MAX_TIMEOUT = "ralnovik.tabletserver.execute.max.timeout";

    public final static String HASH_JOIN_MAXIMUM_RECORD_COUNT = "ralnovik.hash.join.maximum.record.count";

    public final static String SERVER_RECEIVER_WRITE_CORE_THREADPOOL_SIZE = "ralnovik.server.receiver.write.core.threadpool.size";

    public final static String SERVER_CURSOR_IDLE_TIMEOUT = "ralnovik.server.cursor.idle.timeout";

    /**
     * This key and ralnovik.log.cache.maxSize are the two keys containing capital letters; all the
     * others are lowercase dotted words.
     */
    public final static String DELAY_DUP_PK_CHECK = "ralnovik.server.delayDupPkCheck";
    
    public final static String FULL_TEXT_SEARCH_TOP_COUNT = "ralnovik.full.text.search.top.count";
    
    /**
     * The key is ralnovik.full.text.create.sync and has no "index" segment.
     */
    public final static String FULL_TEXT_INDEX_CREATE_SYNC = "ralnovik.full.text.create.sync";

	public final static String FULL_TEXT_SEARCH_PRELOAD = "ralnovik.full.text.search.preload";

	public final static String HIGHLIGHT_MAX_CHARS = "ralnovik.highlight.max.chars";

    public final static String DEFAULT_FETCH_SIZE = "ralnovik.default.fetch.size";
    
    public final static String LOG_CACHE_MAX_SIZE = "ralnovik.log.cache.maxSize";
    
    public final static String CROSSJOIN_MAX_RECORD_COUNT = "ralnovik.crossjoin.maximum.record.count";
    
    public final static String COMBINE_MAX_RECORD_COUNT = "ralnovik.combine.maximum.record.count";

    public final static String DELETE_COMPACT_RECORD_COUNT = "ralnovik.delete.compact.record.count";
    
    public final static String DELETE_BATCH_RECORD_COUNT = "ralnovik.delete.batch.record.count";
    
    /**
     * The key reorders the words of the constant name: ralnovik.basetablet.max.read.count.
     */
    public final static String MAX_BASETABLET_READ_COUNT = "ralnovik.basetablet.max.read.count";

    public final static String OLAP = "ralnovik.olap";

    public final static String OLAP_SYNC = "ralnovik.olap.sync";

    public final static String LOAD_WEIGHTS = "ralnovik.load.weights";
    
    /**
     * This key sits under the same ralnovik.tablet. prefix as the split thresholds, as
     * ralnovik.tablet.combine.threshold.
     */
    public final static String COMBINE_TABLET_THRESHOLD = "ralnovik.tablet.combine.threshold";
    
    public final static String BFILE_SEGMENT_SIZE = "ralnovik.bfile.segment.size";
    
    public final static String BFILE_MAX_DURATION = "ralnovik.bfile.maximum.duration";

    public final static String BFILE_MAINTAIN_HOURS = "ralnovik.bfile.maintain.hours";

    /**
     * In the ralnovik.bfile. group, this key ends in "isolated", and BFILE_LOCAL_STORE below maps
     * to ralnovik.bfile.store with no "local" segment.
     */
    public final static String BFILE_LOAD_ISOLATION = "ralnovik.bfile.load.isolated";

    public final static String BFILE_LOCAL_ASSIGNMENTS = "ralnovik.bfile.local.assignments";

    public final static String BFILE_LOCAL_ROOT_PATH = "ralnovik.bfile.local.root.path";

    public final static String BFILE_LOCAL_STORE = "ralnovik.bfile.store";

    /**
     * The key joins "groupby" and splits "record.count", the opposite of the constant name's word
     * breaks.
     */
    public final static String GROUP_BY_MAX_RECORDCOUNT = "ralnovik.groupby.max.record.count";

    public final static String DEFAULT_HOSTNAME = "ralnovik.default.hostname";
    
    /**
     * The keys for this constant and BFILE_CLIENT_AEWARE end in "aware"; only the constant names
     * carry AEWARE.
     */
    public final static String AUTO_TABLET_CLIENT_AEWARE = "ralnovik.autotablet.client.aware";
    
    public final static String BFILE_CLIENT_AEWARE = "ralnovik.bfile.client.aware";
    
    public final static String FULLTEXT_ANALYZER = "ralnovik.full.text.analyzer";
    
    public final static String DEFAULT_CHARSET = "ralnovik.default.charset";
    
    public final static String MAX_JOIN_RECORD_COUNT = "ralnovik.max.join.record.count";
    
    public final static String FULL_TEXT_INDEX_CHUNK_SIZE = "ralnovik.full.text.index.chunk.size";
    
    public final static String TABLET_ASSIGN_BALANCE_FACTOR = "ralnovik.tablet.assign.balance.factor";
    
    public final static String LOCAL_SERVER_TEST_MODE = "ralnovik.local.server.test.mode";
    
    /**
     * This is the only key outside the ralnovik. namespace.
     */
    public static final String DFS_DATA_REPLICATION = "dfs.replication";
    
    public static final String FULL_TEXT_INDEX_CACHE_SIZE = "ralnovik.full.text.index.cache.size";
    
    public static final String INDEX_CACHE_SIZE = "ralnovik.server.index.cache.size";
    
    public static final String FULL_TEXT_INDEX_PRELOAD_THRESHOLD = "ralnovik.full.text.index.preload.threshold";

    public static final String LOCAL_TABLET_DIRECT_CACHE_SIZE = "ralnovik.local.tablet.direct.cache.size";
    
    public static final String INCREMENTAL_COLUMNS = "ralnovik.incremental.columns";
    
	public static final String BUILD_PKFIRST_JOIN_SCHEMAS = "ralnovik.build.pkfirstjoin.schemas";
    
    /**
     * The IS_ prefix of this constant, IS_HASH_GROUP_BY and IS_INDEX_CACHE_COMPRESSED does not
     * appear in the keys. Here the key also swaps word order, as ralnovik.bfile.delete.cascade.
     */
    public static final String IS_BFILE_CASCADE_DELETE = "ralnovik.bfile.delete.cascade";
    
    public static final String BFILE_EVALUATE_HEAPSIZE = "ralnovik.bfile.evaluate.heapsize";
    
    public static final String BFILE_CONTENT_MAX_LENGTH = "ralnovik.bfile.content.max.length";
    
    public static final String IS_HASH_GROUP_BY = "ralnovik.hash.group.by";
    
    public static final String INDEX_PRELOAD = "ralnovik.index.preload";
    
    public static final String IS_INDEX_CACHE_COMPRESSED = "ralnovik.index.cache.compressed";
    
    public static final String DATA_BLOCK_VALUE_COUNT = "ralnovik.datablock.value.count";
    
    public static final String DATE_FORMAT_LENIENT = "ralnovik.date.format.lenient";
    
    public static final String SQL_HISTORY_CAPACITY = "ralnovik.sql.history.capacity";
    
    /**
     * The key is only ralnovik.share.query.area and has no segment for "same sql".
     */
    public static final String SHARE_QUERYAREA_FOR_SAME_SQL = "ralnovik.share.query.area";
    
    public static final String LOCALE = "ralnovik.locale";
}
