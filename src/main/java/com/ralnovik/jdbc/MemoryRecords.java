/*
 * Buffers rows for one table in memory and writes them through the connection's insertTablet in
 * batches. Construction reads the table's column names and java.sql.Types codes from metadata and
 * refuses tables that have a user-defined primary or unique key. Each add variant turns its input
 * into Object rows and adds a rough byte estimate per value to heapSize. It flushes once the
 * buffered row count or that estimate reaches its limit. Data files go through a separate list
 * that is sent at once on each addFile. Rows still buffered are written only by flush,
 * flushAndSync or close.
 */
package com.ralnovik.jdbc;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MemoryRecords
{
    /**要插入数据的表对应的Connection**/
    private CloudConnection connection = null;
    /**表所在Schema的名称**/
    private String schemaName = null;
    /**要插入数据到表名称**/
    private String tableName = null;
    /**要插入数据的Buffer**/
    private List<Object[]> cacheRecords = null;

    /**
     * Data files waiting to be loaded; addFile flushes this list on every call, so it holds at
     * most one entry between calls.
     */
    private List<MemoryDataFile> cacheFiles = null;
    /**列的数目**/
    private int columnCount = 0;
    /**列的名称表**/
    private String[] columnNames = null;
    /**列对应类型**/
    private Integer[] columnTypes = null;
    /**列对应类型名称**/
    private String[] columnTypeNames = null;
    /**列名称对应index的查找表**/
    private Map<String, Integer> columnName2IndexMap = null;

    /**当前内存缓冲所占内存大小**/
    private long heapSize = 0;
    /**当前文件缓冲所占内存大小**/
    private long fileHeapSize = 0;
    /**最大允许的内存使用量**/
    private long MAX_HEAP_SIZE_LIMIT = 768 * 1024 * 1000;
    /**数据Slice中包含的最大Record个数**/
    private static final long MAX_RECORD_COUNT_LIMIT = 10000000;
    /**数据Slice中目前包含的最大Record个数**/
    private long MAX_RECORD_COUNT = 10000000;

    /**一个Int型占的内存空间大小**/
    private static final int INT_HEAP_SIZE = 4 + 1;
    /**一个Long型占的内存空间大小**/
    private static final int LONG_HEAP_SIZE = 8 + 1;
    /**一个Float型占的内存空间大小**/
    private static final int FLOAT_HEAP_SIZE = 4 + 1;
    /**一个Double型占的内存空间大小**/
    private static final int DOUBLE_HEAP_SIZE = 8 + 1;
    /**一个Date型占的内存空间大小**/
    private static final int DATE_HEAP_SIZE = 8 + 1;
    /**一个Timestamp型占的内存空间大小**/
    private static final int TIMESTAMP_HEAP_SIZE = 8 + 1;
    /**一个Char型占的内存空间大小**/
    private static final int CHAR_HEAP_SIZE = 2 + 1;
    /**一个BigDecimal型占的内存空间大小**/
    private static final int BIG_DECIMAL_HEAP_SIZE = 16 + 1;
    /**一个Byte数组的基础内存空间**/
    private static final int BYTE_HEAP_SIZE = 1 + 1;
    /**用于计算Boolean占用的内存空间**/
    private static final int BOOLEAN_HEAP_SIZE = 1 + 1;
    /**用于计算Null占用的内存空间**/
    private static final int NULL_HEAP_SIZE = 1;
    /**对象头大小**/
    private static final int OBJECT_HEAD_SIZE = 8;

    /**
     * A dotted name is split at the first dot: "sales.orders" gives schema "sales" and table
     * "orders", and "a.b.c" gives schema "a" and table "b.c". Without a dot the schema stays null
     * until initialize fills it from metadata.
     */
    public MemoryRecords(Connection connection, String tableName) throws SQLException
    {
        this.connection = (CloudConnection)connection;
        this.tableName = tableName;
        if(tableName.contains("."))
        {
            int dotIndex = tableName.indexOf('.');
            this.schemaName = tableName.substring(0, dotIndex);
            this.tableName = tableName.substring(dotIndex+1);
        }
        initialize();
    }

    public MemoryRecords(Connection connection, String schema, String tableName) throws SQLException
    {
        this.connection = (CloudConnection)connection;
        this.tableName = tableName;
        this.schemaName = schema;
        initialize();
    }

    /**
     * 构造方法
     * @param connection 数据库连接
     * @param tableName 要向其中插入数据的表名
     * @param splitMaxRecordCount 指定单个数据Slice中的最大记录个数
     * @throws SQLException 抛出SQL异常
     */
    @Deprecated
    public MemoryRecords(Connection connection, String tableName, int splitMaxRecordCount) throws SQLException
    {
        // This constructor does not split a dotted table name.
        this.connection = (CloudConnection)connection;
        this.tableName = tableName;
        // Set before initialize, so this per-instance limit is in force from the first add; the
        // fixed 10,000,000 cap still applies on top of it.
        MAX_RECORD_COUNT = splitMaxRecordCount;
        initialize();
    }

    private void initialize() throws SQLException
    {
        this.heapSize = 0;

        //最大缓冲容量 = HDFS数据块大小 * 1.5
        long maxBlockSize = (long)(connection.getHdfsDataBlockSize() * 1.5);
        // The limit can only go down: with a 134,217,728-byte block size the cap becomes
        // 201,326,592, while a block size above 524,288,000 leaves 786,432,000 in place.
        if(MAX_HEAP_SIZE_LIMIT > maxBlockSize)
            MAX_HEAP_SIZE_LIMIT = maxBlockSize;

        CloudDatabaseMetaData meta = (CloudDatabaseMetaData) connection.getMetaData();
        // Only tables without a user-defined primary or unique key get buffers; otherwise
        // construction fails with an SQLException.
        if(!meta.hasUserDefinedPrimaryKey(schemaName, tableName) && !meta.hasUserDefinedUniqueKey(schemaName, tableName))
        {
            // Columns 2, 4, 5 and 6 of the standard getColumns result are TABLE_SCHEM,
            // COLUMN_NAME, DATA_TYPE (a java.sql.Types code) and TYPE_NAME, read in column order.
            ResultSet result = meta.getColumns("DEFAULT_", this.schemaName, tableName, null);
            List<String> names = new ArrayList<String>();
            List<Integer> types = new ArrayList<Integer>();
            List<String> typeNames = new ArrayList<String>();
            while (result.next())
            {
                // When no schema was given, it is taken from the metadata rows.
                if(this.schemaName == null)
                    this.schemaName = result.getString(2);

                names.add(result.getString(4));
                types.add(result.getInt(5));
                typeNames.add(result.getString(6));
            }
            result.close();

            this.columnCount = names.size();
            this.columnNames = names.toArray(new String[0]);
            this.columnTypes = types.toArray(new Integer[0]);
            this.columnTypeNames = typeNames.toArray(new String[0]);
            // The map is keyed by the exact metadata name, while add(columns, records) upper-cases
            // names before lookup, so only upper-case column names are found.
            this.columnName2IndexMap = new TreeMap<String, Integer>();
            for(int i = 0; i < this.columnCount; i++)
            {
                this.columnName2IndexMap.put(this.columnNames[i], i);
            }
            // The buffers are created only here; a later metadata reload keeps rows that are
            // already buffered.
            this.cacheRecords = new ArrayList<Object[]>(10000);
            this.cacheFiles = new ArrayList<MemoryDataFile>();
        }
        else
        {
            throw new SQLException("Table with user defined primary/unique key can not insert data directly.");
        }
    }

    /**
     * Repeats the metadata load of initialize without touching the buffers, heapSize or the size
     * limit; add(Object[][]) calls it when a record's width does not match the known column count.
     */
    private void initTableMetaInfo() throws SQLException
    {
        CloudDatabaseMetaData meta = (CloudDatabaseMetaData) connection.getMetaData();
        if(!meta.hasUserDefinedPrimaryKey(schemaName, tableName) && !meta.hasUserDefinedUniqueKey(schemaName, tableName))
        {
            ResultSet result = meta.getColumns("DEFAULT_", this.schemaName, tableName, null);
            List<String> names = new ArrayList<String>();
            List<Integer> types = new ArrayList<Integer>();
            List<String> typeNames = new ArrayList<String>();
            while (result.next())
            {
                if(this.schemaName == null)
                    this.schemaName = result.getString(2);

                names.add(result.getString(4));
                types.add(result.getInt(5));
                typeNames.add(result.getString(6));
            }
            result.close();

            this.columnCount = names.size();
            this.columnNames = names.toArray(new String[0]);
            this.columnTypes = types.toArray(new Integer[0]);
            this.columnTypeNames = typeNames.toArray(new String[0]);
            this.columnName2IndexMap = new TreeMap<String, Integer>();
            for(int i = 0; i < this.columnCount; i++)
            {
                this.columnName2IndexMap.put(this.columnNames[i], i);
            }
        }
        else
        {
            throw new SQLException("Table with user defined primary/unique key can not insert data directly.");
        }
    }

    /**
     * 最大数据Slice中的记录数
     * @return 最大Slice中的记录数
     */
    public long getSplitMaxRecordCount()
    {
        return this.MAX_RECORD_COUNT;
    }

    /**
     * 设定最大数据Slice中的数据记录个数
     * @param splitSize 数据Slice最大记录个数
     */
    public void setSplitMaxRecordCount(long splitSize)
    {
        // Buffered rows are flushed under the old limit before it changes. An SQLException from
        // that flush is caught and dropped, which leaves those rows buffered, and the new limit is
        // still applied.
        if(splitSize != this.MAX_RECORD_COUNT)
        {
            try
            {
                this.flush();
            }
            catch (SQLException e)
            {
            }

            this.MAX_RECORD_COUNT = splitSize;
        }
    }

    public String getSchemaName()
    {
        return this.schemaName;
    }

    public void setSchemaName(String schemaName)
    {
        this.schemaName = schemaName;
    }

    /**
     * 向表中插入一条数据
     * @param record 要插入的数据记录
     * @throws SQLException 抛出SQL异常
     */
    public void add(Object[] record) throws SQLException
    {
        // Wraps the single record in a one-row batch so it follows the same checks and flush
        // rules.
        Object[][] records = new Object[1][];
        records[0] = record;
        add(records);
    }

    /**
     * 向表中插入多条数据
     * @param records 要插入的记录集
     * @throws SQLException 抛出SQL异常
     */
    public void add(Object[][] records) throws SQLException
    {
        int count = records.length;
        for(int k=0;k<count;k++)
        {
            Object[] record = records[k];
            int length = record.length;
            // On a width mismatch the column metadata is reloaded once. The record is rejected
            // only if it still differs from the refreshed count.
            if(length != this.columnCount)
            {
                initTableMetaInfo();
            }
            if(length != this.columnCount) //字段数不等于列数
            {
                throw new SQLException("The " + (k+1) + "th record has " + length + " fields, "
                        + "but target table " + this.tableName + " has " + this.columnCount + " columns.");
            }

            // The row is buffered as the caller's array, not a copy, and before its values are
            // sized.
            this.cacheRecords.add(record);

            // Each value adds an estimated size: null 1, Integer or Float 5, Long, Double, Date or
            // Timestamp 9, BigDecimal 17, Character 4, Boolean or Byte 3. A String adds length*2+9
            // and a byte[] adds length+9, so (7, "abc", null) adds 5+15+1 = 21.
            for(int i = 0; i < length; i++)
            {
                Object value = record[i];
                if(value == null)
                {
                    this.heapSize += NULL_HEAP_SIZE;
                }
                else if(value instanceof Integer)
                {
                    this.heapSize += INT_HEAP_SIZE;
                }
                else if(value instanceof Long)
                {
                    this.heapSize += LONG_HEAP_SIZE;
                }
                else if(value instanceof String)
                {
                    String value2 = (String)record[i];
                    this.heapSize += (value2.length()*2 + OBJECT_HEAD_SIZE + NULL_HEAP_SIZE);
                }
                else if(value instanceof Date)
                {
                    this.heapSize += DATE_HEAP_SIZE;
                }
                else if(value instanceof Timestamp)
                {
                    this.heapSize += TIMESTAMP_HEAP_SIZE;
                }
                else if(value instanceof Float)
                {
                    this.heapSize += FLOAT_HEAP_SIZE;
                }
                else if(value instanceof Double)
                {
                    this.heapSize += DOUBLE_HEAP_SIZE;
                }
                else if(value instanceof BigDecimal)
                {
                    this.heapSize += BIG_DECIMAL_HEAP_SIZE;
                }
                else if(value instanceof byte[])
                {
                    byte[] value2 = (byte[])record[i];
                    this.heapSize += (value2.length + OBJECT_HEAD_SIZE + NULL_HEAP_SIZE);
                }
                else if(value instanceof Character)
                {
                    this.heapSize += (BYTE_HEAP_SIZE*2);
                }
                else if(value instanceof Boolean)
                {
                    this.heapSize += (BOOLEAN_HEAP_SIZE + NULL_HEAP_SIZE);
                }
                else if(value instanceof Byte)
                {
                    this.heapSize += (BOOLEAN_HEAP_SIZE + NULL_HEAP_SIZE);
                }
                else
                {
                    throw new SQLException("Column value in the record has object type unable to handle, index:"
                            + i + ", type: " + value.getClass().getName());
                }
            }

            // Checked after every record, so a flush can happen partway through a batch. Later
            // records in that batch then go into the emptied buffer.
            if(this.cacheRecords.size() >= this.MAX_RECORD_COUNT
                    || this.cacheRecords.size() >= MAX_RECORD_COUNT_LIMIT
                    || this.heapSize >= this.MAX_HEAP_SIZE_LIMIT)
            {
                this.flush();
            }
        }
    }

    /**
     * 向表中插入多条数据
     * @param records 要插入的字符串形式的记录集
     * @throws SQLException 抛出SQL异常
     * @throws ParseException 抛出解析异常
     */
    public void add(String[][] records) throws SQLException, ParseException
    {
        // Date and timestamp text is parsed with the formats the connection supplies.
        DateFormat dateFormat = connection.getDateFormat();
        DateFormat timestampFormat = connection.getTimestampFormat();

        int count = records.length;
        for(int k=0;k<count;k++)
        {
            String[] record = records[k];
            int length = record.length;
            // This variant does not reload metadata, so the width must already match the column
            // count.
            if(length != this.columnCount) //字段数不等于列数
            {
                throw new SQLException("The " + (k+1) + "th record has " + length + " fields, "
                        + "but target table " + this.tableName + " has " + this.columnCount + " columns.");
            }
            Object[] localRecord = new Object[this.columnCount];
            for(int i = 0; i < this.columnCount; i++)
            {
                // A null field stays null whatever the column type and costs 1 byte in the
                // estimate.
                if(record[i] == null)
                {
                    localRecord[i] = null;
                    this.heapSize += NULL_HEAP_SIZE;
                    continue;
                }

                // Text is converted by the column's java.sql.Types code. NUMERIC becomes a Double,
                // and VARCHAR, OTHER and CHAR keep the string as is. Bad numbers throw
                // NumberFormatException, and bad dates throw ParseException.
                int type = this.columnTypes[i];
                switch(type)
                {
                    case Types.INTEGER:
                        localRecord[i] = Integer.parseInt(record[i]);
                        this.heapSize += INT_HEAP_SIZE;
                        break;
                    case Types.BIGINT:
                        localRecord[i] = Long.parseLong(record[i]);
                        this.heapSize += LONG_HEAP_SIZE;
                        break;
                    case Types.FLOAT:
                        localRecord[i] = Float.parseFloat(record[i]);
                        this.heapSize += FLOAT_HEAP_SIZE;
                        break;
                    case Types.NUMERIC:
                        localRecord[i] = Double.parseDouble(record[i]);
                        this.heapSize += DOUBLE_HEAP_SIZE;
                        break;
                    case Types.DOUBLE:
                        localRecord[i] = Double.parseDouble(record[i]);
                        this.heapSize += DOUBLE_HEAP_SIZE;
                        break;
                    case Types.VARCHAR:
                    case Types.OTHER:
                    case Types.CHAR:
                        localRecord[i] = record[i];
                        this.heapSize += (record[i].length()*2 + OBJECT_HEAD_SIZE + NULL_HEAP_SIZE);
                        break;
                    case Types.TIMESTAMP:
                        java.util.Date upDate = timestampFormat.parse(record[i]);
                        localRecord[i] = new Timestamp(upDate.getTime());
                        this.heapSize += TIMESTAMP_HEAP_SIZE;
                        break;
                    case Types.DATE:
                        java.util.Date upDate2 = dateFormat.parse(record[i]);
                        localRecord[i] = new Date(upDate2.getTime());
                        this.heapSize += DATE_HEAP_SIZE;
                        break;
                    case Types.BOOLEAN:
                        // Boolean.parseBoolean gives true only for "true" in any case; any other
                        // text becomes false.
                        localRecord[i] = Boolean.parseBoolean(record[i]);
                        break;
                    // An unsupported column type aborts the call, and the partly converted row is
                    // not buffered.
                    default:
                        throw new SQLException("Not supported data type: " + this.columnTypeNames[i] + " for column: "
                                + this.columnNames[i] +" of table " + this.tableName + " while loading by auto tablet.");
                }
            }

            this.cacheRecords.add(localRecord);

            if(this.cacheRecords.size() >= this.MAX_RECORD_COUNT
                    || this.cacheRecords.size() >= MAX_RECORD_COUNT_LIMIT
                    || this.heapSize >= this.MAX_HEAP_SIZE_LIMIT)
            {
                this.flush();
            }
        }
    }

    /**
     * A path that does not exist is skipped without error. A directory is walked recursively
     * through every entry, and each regular file becomes its own MemoryDataFile.
     */
    public void addFile(String schemaName, String tableName, String fileName, String delim, String escape, String encoding) throws SQLException, IOException
    {
        File file = new File(fileName);
        if(!file.exists())
            return;

        if(file.isDirectory())
        {
            File[] files = file.listFiles();
            for(File f : files)
            {
                addFile(schemaName, tableName, f.getCanonicalPath(), delim, escape, encoding);
            }
            return;
        }

        // Files of 2,147,483,647 bytes or more are refused.
        if(file.length() >= Integer.MAX_VALUE)
            throw new IOException("Too large data file for direct load: " + fileName);

        // The file is queued and flushFiles runs at once, so each file goes in its own
        // insertTablet call and fileHeapSize returns to 0.
        this.cacheFiles.add(new MemoryDataFile(schemaName, tableName, fileName, delim, escape, encoding));
        this.fileHeapSize += file.length();
        flushFiles();
    }

    /**
     * 向指定的列名称中插入一条记录数据
     * @param columns 要插入的列名称数组
     * @param record 要插入的数据记录
     * @throws SQLException 抛出SQL异常
     */
    public void add(String[] columns, Object[] record) throws SQLException
    {
        // Wraps the single record in a one-row batch for the column-mapped add.
        Object[][] records = new Object[1][];
        records[0] = record;
        add(columns, records);
    }

    /**
     * 向指定的列名称中插入数据记录
     * @param columns 要插入的列名称数组
     * @param records 要插入的数据记录集
     * @throws SQLException 抛出SQL异常
     */
    public void add(String[] columns, Object[][] records) throws SQLException
    {
        // Names are upper-cased before lookup, so "name" and "NAME" both map to the column stored
        // as "NAME".
        String[] localColumns = new String[columns.length];
        for (int k = 0; k < localColumns.length; k++)
        {
            localColumns[k] = columns[k].toUpperCase();
        }

        //按列名映射到表中的列位置
        int count = records.length;
        for(int k=0;k<count;k++)
        {
            Object[] record = records[k];
            // Every table column starts as null, so columns not named by the caller are sent as
            // null.
            Object[] localRecord = new Object[this.columnCount];
            for(int  j = 0; j < this.columnCount; j++)
                localRecord[j] = null;

            // Values are taken by position: record[j] fills the column named columns[j]. If a name
            // repeats, the later value wins. An unknown name throws, but rows already buffered in
            // this batch stay.
            for(int j = 0; j < localColumns.length; j++)
            {
                Integer index = this.columnName2IndexMap.get(localColumns[j]);
                if(index == null)
                    throw new SQLException("Column " + columns[j] + " not found in table " + tableName);

                localRecord[index] = record[j];
            }

            this.cacheRecords.add(localRecord);

            int length = localRecord.length;
            // Sizes the mapped row with the same per-type estimate as add(Object[][]), including
            // the nulls of columns that were not named.
            for(int i = 0; i < length; i++)
            {
                Object value = localRecord[i];
                if(value == null)
                {
                    this.heapSize += NULL_HEAP_SIZE;
                }
                else if(value instanceof Integer)
                {
                    this.heapSize += INT_HEAP_SIZE;
                }
                else if(value instanceof Long)
                {
                    this.heapSize += LONG_HEAP_SIZE;
                }
                else if(value instanceof String)
                {
                    String value2 = (String)value;
                    this.heapSize += (value2.length()*2 + OBJECT_HEAD_SIZE + NULL_HEAP_SIZE);
                }
                else if(value instanceof Date)
                {
                    this.heapSize += DATE_HEAP_SIZE;
                }
                else if(value instanceof Timestamp)
                {
                    this.heapSize += TIMESTAMP_HEAP_SIZE;
                }
                else if(value instanceof Float)
                {
                    this.heapSize += FLOAT_HEAP_SIZE;
                }
                else if(value instanceof Double)
                {
                    this.heapSize += DOUBLE_HEAP_SIZE;
                }
                else if(value instanceof BigDecimal)
                {
                    this.heapSize += BIG_DECIMAL_HEAP_SIZE;
                }
                else if(value instanceof byte[])
                {
                    byte[] value2 = (byte[])value;
                    this.heapSize += (value2.length + OBJECT_HEAD_SIZE + NULL_HEAP_SIZE);
                }
                else if(value instanceof Character)
                {
                    this.heapSize += (BYTE_HEAP_SIZE*2);
                }
                else if(value instanceof Byte)
                {
                    this.heapSize += (BOOLEAN_HEAP_SIZE + NULL_HEAP_SIZE);
                }
                else if(value instanceof Boolean)
                {
                    this.heapSize += (BOOLEAN_HEAP_SIZE + NULL_HEAP_SIZE);
                }
                else
                {
                    throw new SQLException("Column value in the record has object type unable to handle, index:"
                        + i + ", type: " + value.getClass().getName());
                }
            }

            // Here the size estimate must exceed the limit, not merely reach it, before a flush.
            if(this.cacheRecords.size() >= this.MAX_RECORD_COUNT
                    || this.cacheRecords.size() >= MAX_RECORD_COUNT_LIMIT
                    || this.heapSize > this.MAX_HEAP_SIZE_LIMIT)
            {
                this.flush();
            }
        }
    }

    /**
     * 数据刷新
     * @throws SQLException 抛出SQL异常
     */
    public void flush() throws SQLException
    {
        // An empty buffer makes no insertTablet call.
        if(this.cacheRecords.size() > 0)
        {
            // The table is addressed as "schema.table" when a schema is known, otherwise by table
            // name alone.
            String name = this.schemaName == null ? this.tableName : this.schemaName + "." + this.tableName;
            this.connection.insertTablet(name, this.cacheRecords.toArray(new Object[0][]));
            // The buffer and estimate are cleared only after insertTablet returns, so if it
            // throws, the rows stay buffered for a later flush.
            this.cacheRecords.clear();
            this.heapSize = 0;
        }
    }

    public void flushFiles() throws SQLException
    {
        if(this.cacheFiles.size() > 0)
        {
            // Files are sent with this object's schema and table, alongside the schema and table
            // stored in each MemoryDataFile.
            this.connection.insertTablet(this.schemaName, this.tableName, this.cacheFiles.toArray(new MemoryDataFile[0]));
            this.cacheFiles.clear();
            this.fileHeapSize = 0;
        }
    }

    /**
     * 数据刷新并同步
     * @throws SQLException 抛出SQL异常
     */
    public void flushAndSync() throws SQLException
    {
        // Rows are sent before files.
        flush();
        flushFiles();
    }

    /**
     * 刷新剩余的缓冲数据
     * @throws SQLException 抛出SQL异常
     */
    public void close() throws SQLException
    {
        // Writes whatever remains in both buffers; it does not close the connection.
        try
        {
            this.flushAndSync();
        }
        catch(Exception e)
        {
            // Any failure, checked or not, is passed to SQLExceptionFactory.build and the result
            // is thrown.
            throw SQLExceptionFactory.build(e);
        }
    }
}
