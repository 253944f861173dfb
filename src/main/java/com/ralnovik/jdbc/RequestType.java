/*
 * Numbers each remote request the JDBC layer can name, from connection and statement calls through
 * result-set paging, database metadata, LOB access, full-text indexing and UDFs to server
 * administration. Values run from 1 to 131 in steps of one with no repeats, so each constant picks
 * out a single request. Interface fields are implicitly public, static and final, and these
 * compile-time constants are copied by javac into every class that reads them, so changing a value
 * means rebuilding those classes too. Because the interface extends BaseRequestType, a constant
 * added under a name already declared there makes unqualified uses of that name ambiguous.
 */
package com.ralnovik.jdbc;

import com.ralnovik.common.BaseRequestType;

public interface RequestType extends BaseRequestType{

	/**
	 * This is the lowest code; zero is not among the values declared here.
	 */
	static final int CONNECTION_SET_AUTO_COMMIT = 1;

	static final int CONNECTION_CREATE_STATEMENT = 2;

	static final int CONNECTION_CREATE_BLOB = 3;

	static final int CONNECTION_CREATE_CLOB = 4;

	static final int CLOSE_STATEMENT = 5;

	static final int EXECUTE_STATEMENT = 6;

	static final int EXECUTE_BATCH = 7;

	static final int CONNECTION_PREPARED_STATEMENT = 8;

	static final int CLOSE_PREPARED_STATEMENT = 9;

	static final int EXECUTE_PREPARED_STATEMENT = 10;

	/**
	 * Codes 11 to 14 act on an open result set: paging forward and backward, resolving a large
	 * string reference, and closing it.
	 */
	static final int RESULT_SET_QUERY_NEXT = 11;

	static final int RESULT_SET_QUERY_PREV = 12;

	static final int RESULT_SET_RESOVE_LARGE_STRING_REF = 13;

	static final int RESULT_SET_CLOSE = 14;

	/**
	 * Codes 15 to 25 are metadata lookups. Metadata codes also appear at 56, 57, 63 and further
	 * on, so the group is not contiguous.
	 */
	static final int DATABASE_META_DATA_GET_SCHEMAS = 15;

	static final int DATABASE_META_DATA_GET_TABLESPACES = 16;

	static final int DATABASE_META_DATA_GET_TABLES = 17;

	static final int DATABASE_META_DATA_GET_TABLE_PRIVILEGES = 18;

	static final int DATABASE_META_DATA_GET_USER_TABLE_PRIVILEGES = 19;

	static final int DATABASE_META_DATA_GET_COLUMNS = 20;

	static final int DATABASE_META_DATA_GET_PRIMARY_KEYS = 21;

	static final int DATABASE_META_DATA_GET_EXPORTED_KEYS = 22;

	static final int DATABASE_META_DATA_GET_IMPORTED_KEYS = 23;

	static final int DATABASE_META_DATA_GET_CATALOGS = 24;

	static final int DATABASE_META_DATA_GET_USERS = 25;

	/**
	 * Codes 26 and 29 to 52 cover BLOB and CLOB operations, with 27 and 28 for commit and rollback
	 * in between.
	 */
	static final int BLOB_GET_BINARY_STREAM = 26;

	static final int CONNECTION_COMMIT = 27;

	static final int CONNECTION_ROLLBACK = 28;

	static final int LOB_READ_BUFFER = 29;

	static final int LOB_WRITE_BUFFER = 30;

	static final int LOB_GET_DATA_BLOCK_INFO = 31;

	static final int BLOB_LENGTH = 32;

	static final int BLOB_GET_BYTES = 33;

	static final int BLOB_POSITION_BYTEARRAY_PATTERN = 34;

	static final int BLOB_POSITION_BLOB_PATTERN = 35;

	static final int BLOB_SET_BYTES = 36;

	static final int BLOB_SET_BINARY_STREAM = 37;

	static final int BLOB_TRUNCATE = 38;

	static final int BLOB_FREE = 39;

	static final int CLOB_FREE = 40;

	static final int CLOB_READ = 41;

	static final int CLOB_WRITE = 42;

	static final int CLOB_GET_ASCII_STREAM = 43;

	static final int CLOB_GET_CHARACTER_STREAM = 44;

	static final int CLOB_GET_SUB_STRING = 45;

	static final int CLOB_LENGTH = 46;

	static final int CLOB_POSITION_STRING = 47;

	static final int CLOB_POSITION_CLOB = 48;

	static final int CLOB_SET_ASCII_STREAM = 49;

	static final int CLOB_SET_CHARACTER_STREAM = 50;

	static final int CLOB_SET_STRING = 51;

	static final int CLOB_TRUNCATE = 52;

	static final int DISPLAY = 53;

	static final int CONNECTION_SHUT_DOWN_SERVER = 54;

	static final int CLEAR_CACHE = 55;

	static final int DATABASE_META_DATA_LIST_SCHEMAS = 56;

	static final int DATABASE_META_DATA_LIST_TABLES = 57;

	static final int EXECUTE_STATEMENT_BATCH_INSERT = 58;

	static final int CONNECTION_CREATE_BLOBS = 59;

	static final int CONNECTION_CREATE_CLOBS = 60;

	static final int CONNECTION_SET_TABLET_SPLIT_THRESHOLD = 61;

	static final int EXECUTE_BATCH_PREPARED = 62;

	static final int DATABASE_META_DATA_GET_TYPE_INFO = 63;

	/**
	 * Codes 64 to 67 are full-text index and search requests.
	 */
	static final int CREATE_FULL_TEXT_INDEX = 64;

	static final int FULL_TEXT_SEARCH = 65;

	static final int DELETE_FULL_TEXT_INDEX = 66;

	static final int HIGHLIGHT = 67;

	static final int RESULT_SET_GET_RECORD_COUNT = 68;

	static final int RESULT_SET_GET_EXECUTION_INFO = 69;

	static final int DATABASE_META_DATA_GET_SERVERS = 70;

	static final int DATABASE_META_DATA_GET_TABLETS = 71;

	static final int DATABASE_META_DATA_GET_SEQUENCES = 72;

	/**
	 * Codes 73 to 83 cover loading, checkpoints, tablet result sets, HDFS and CPU information,
	 * garbage collection, and listings of running work, users and cache.
	 */
	static final int DATA_LOAD = 73;

	static final int CHECK_POINT = 74;

	static final int GET_TABLET_RESULT_SET = 75;

	static final int GET_INFO_FROM_HDFS = 76;

	static final int GET_CPU_INFO = 77;

	static final int GET_HDFS_DATA_BLOCK_SIZE = 78;

	static final int EXECUTE_GC = 79;

	static final int GET_RUNNING_SQL = 80;

	static final int GET_RUNNING_TASK = 81;

	static final int GET_ONLINE_USER = 82;

	static final int GET_CACHE = 83;

	/**
	 * Isolation is set at 84 but read back at 105, so the two codes are not adjacent.
	 */
	static final int SET_TRANSACTION_ISOLATION = 84;

	static final int CREATE_UDF = 85;

	static final int DELETE_UDF = 86;

	static final int GET_UDF_CLASS_NAME = 87;

	static final int GET_UDF_METHOD_NAMES = 88;

	/**
	 * Callable statements use 89 to prepare and 90 to execute, in the same way that 8 and 10 serve
	 * prepared statements.
	 */
	static final int CONNECTION_CALLABLE_STATEMENT = 89;

	static final int EXECUTE_CALLABLE_STATEMENT = 90;

	static final int DATABASE_META_DATA_GET_RECORD_COUNT_OF_ALL_TABLETS = 91;

	static final int DATABASE_META_DATA_GET_TABLET_COUNT = 92;

	static final int GET_THREAD_INFO = 93;

	static final int GET_FULLTEXTINDEX_INFO = 94;

	static final int SET_AUTO_TABLET_RECORDCOUNT = 95;

	static final int RESULT_SET_GET_TABLET_IDS = 96;

	static final int GET_INC_LOGS = 97;

	static final int REDO_INC_LOGS = 98;

	static final int DATABASE_META_DATA_GET_DB_FILES = 99;

	static final int DATABASE_META_DATA_GET_DB_FILE_DATA = 100;

	static final int INSERT_DB_FILE_DATA = 101;

	static final int CLOSE_DB_FILE_OUTPUT = 102;

	static final int GET_SERVER_VERSION = 103;

	static final int CONNECTION_CANCEL_STATEMENT = 104;

	static final int GET_TRANSACTION_ISOLATION = 105;

	static final int DATABASE_META_DATA_GET_SYSTEM_UTILIZATION = 106;

	static final int DATABASE_META_DATA_GET_MEMORY_SIZE = 107;

	static final int GET_CONFIG_OPTIONS = 108;

	static final int GET_SYSTEM_OVERVIEW = 109;

	static final int CONNECTION_SET_CLIENT_PROPERTIES = 110;

	static final int DATABASE_META_DATA_GET_SCHEMA_OWNER = 111;

	/**
	 * Codes 112, 113 and 116 change or restart the running server rather than query it.
	 */
	static final int DATABASE_UPDATE_PATCH = 112;

	static final int DATABASE_RESTART_SERVER = 113;

	static final int DATABASE_META_DATA_GET_USER_PRIVILEGES = 114;

	static final int GET_INDEX_INFO = 115;

	static final int DATABASE_UPDATE_LICENSE = 116;

	/**
	 * Codes 117 to 121 concern BFILE storage, and 120 and 122 are the map-reduce requests.
	 */
	static final int GET_BFILE_TABLE_TOTAL_LENGTH = 117;

	static final int GET_BFILE_CONTENT_TABLE_TOTAL_LENGTH = 118;

	static final int GET_BFILE_CONTENT_TABLE_EVERY_LENGTH = 119;

	static final int GET_INFO_FOR_MAP_REDUCE = 120;

	static final int IS_BFILE_UFS_STORE = 121;

	static final int EXECUTE_STATEMENT_4_MR = 122;

	static final int GET_TEXTINDEX_INFO = 123;

	static final int DATABASE_META_DATA_GET_UNIQUE_KEYS = 124;

	static final int RELOAD_CONFIGURATION = 125;

	static final int CONNECTION_SET_CHECK_CONSTRAINTS = 126;

	static final int TABLE_GET_RECORDS_BY_PKS = 127;

	static final int DATABASE_GET_SQL_HISTORYS = 128;

	static final int DATABASE_SET_SHARE_QUERYAREA = 129;

	static final int DATABASE_GET_RUNTIME_REPORT = 130;

	/**
	 * This is the highest code here. A request added after it would take 132 to keep the run free
	 * of gaps.
	 */
	static final int WRITE_CONFIG_OPTIONS = 131;

}
