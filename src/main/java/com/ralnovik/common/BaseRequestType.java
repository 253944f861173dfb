package com.ralnovik.common;

/**
 * The Interface BaseRequestType defines the requests supported directly by
 * DataServer
 */
public interface BaseRequestType {
	
	/** build the connection */
	public static final int BUILD_CONNECTION = -1;

	
	/** close the connection */
	public static final int CLOSE_CONNECTION = -2;

	
	/**  heart beat, keep socket alive */
	public static final int PING = -3;

	
	/**  stop the server */
	public static final int STOP_SERVER = -4;

	
	/**  write the binary stuff in memory */
	public static final int BFILE_WRITE = -5;

	
	/**  read the binary stuff in memory */
	public static final int BFILE_READ = -6;

	
	/** create BFile not append */
	public static final int BFILE_CREATE = -7;

	
	/**  sync the binary stuff to file */
	public static final int BFILE_SYNC = -8;

	
	/**  get the BFile object by pathname */
	public static final int BFILE_GETBYNAME = -9;

	
	/**
	 * Every request code is a distinct negative int, so a new request takes the next free value
	 * below the lowest one in use, which is now -39.
	 */
	public static final int BFILE_GETALL = -10;

	
	/**  get the tablet server that manages segment */
	public static final int BFILE_GET_SEGMENT_TABLET_SERVER = -11;

	
	/**  delete the binary stuff in memory and disk */
	public static final int BFILE_DELETE = -12;

	
	/** connect table server */
	public static final int TABLET_SERVER_CONNECT = -13;

	
	/** close bfile stream */
	public static final int BFILE_CLOSE = -14;

	/**
	 * BFILES_GET_BY_ID (-15) and BFILE_GET_BY_ID (-20) are separate codes, so a plural or singular
	 * typo picks a different request.
	 */
	public static final int BFILES_GET_BY_ID = -15;

	
	/** 保存多个bfile放入内存 */
	public static final int BFILE_BATCH_WRITE = -16;

	
	/** create multiple BfileGroup with BFid */
	public static final int BFILE_BATCH_CREATE = -17;

	
	/** create nfs media file with the ZoneId、AttributeId  */
	public static final int NFSBFILE_CREATE = -18;

	
	/** 获取的NFSBFILE的输入流 */
	public static final int GET_NFSBFILE_INPUTSTREAM = -19;
	
	/**
	 * Codes only need to be unique; their numeric order does not group related requests.
	 */
	public static final int BFILE_GET_BY_ID = -20;

	public static final int AUTO_TABLET_CREATE = -21;

	public static final int AUTO_TABLET_INSERT = -22;
	
	/** 将bfile 作为全文检索的数据源 */
	public static final int BFILE_GET_FULLTEXT = -23;
	
	public static final int AUTO_TABLET_INSERT_COLUMNS = -24;
	
	public static final int DOWNLOAD_TABLET = -25;
	
	/** 自定义主键初始化多张tablet */
	public static final int AUTO_TABLET_CREATE_WITH_PK = -26;
	
	/** 根据自定义主键写入tablet */
	public static final int AUTO_TABLET_INSERT_COLUMNS_WITH_PK = -27;
	
	/**
	 * 用于HybirdTable/Map/Reduce
	 **/
	public static final int TABLET_SERVER_CONNECT_FOR_MAP_REDUCE = -28;
	
	/**
	 * 用于HybirdTable/Map/Reduce
	 **/
	public static final int GET_NEXT_BLOCK = -29;
	
	public static final int MAP_REDUCE_CLOSE = -30;
	
	
	/**
	 * These codes carry no description here, and their meaning rests only on the names.
	 */
	public static final int GET_NEXT_STORE_TABLET_SERVER = -31;
	public static final int AUTO_TABLET_INSERT_FILES = -32;
	public static final int AUTO_TABLET_SYNC = -33;
	public static final int AUTO_TABLET_CLEAR = -34;
	public static final int GET_NEXT_BLOCK_4_SELF_SQL = -35;
	
	// 切分文件
	public static final int GET_SPLIT_META_DATA = -36;
	/**
	 * Goes with GET_SPLIT_META_DATA (-36) and GET_SPLIT_DATA_WITH_RECORDCOUNT (-38).
	 */
	public static final int GET_SPLIT_DATA = -37;
	
	// 获得指定的分割块数据，去除废行
	public static final int GET_SPLIT_DATA_WITH_RECORDCOUNT = -38;

}
