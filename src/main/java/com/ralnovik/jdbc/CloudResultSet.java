/*
 * Client-side JDBC ResultSet over a server cursor, read-only and scrollable, that holds one window
 * of at most fetchSize rows at a time. Every server call goes through request, which writes the
 * statement id and cursor id ahead of its own arguments and checks the reply's status byte. fetch
 * uses request to replace the window, going forward or backward, and to learn where the result
 * ends. readRow decodes each row and binds its LOB values to this connection and cursor. next,
 * previous, first, last, absolute and relative each compute a target row and hand it to moveTo,
 * which fetches only when the target lies outside the window and then sets row and current
 * together. Column getters read current through getObject(int, int), which checks position, range
 * and type before any conversion. close tells the server about queries and then makes every later
 * request fail.
 */
package com.ralnovik.jdbc;

import com.ralnovik.common.CloudBaseConnection;
import com.ralnovik.common.DataBuffer;
import com.ralnovik.common.ObjectConverter;
import com.ralnovik.common.StringUtil;
import com.ralnovik.jdbc.bfile.CloudClientBfile;
import com.ralnovik.jdbc.internal.CloudInternalResultSet;
import com.ralnovik.jdbc.lob.CloudLob;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * 服务器端游标的结果集, 以 (statementId, cursorId) 标识, 按 fetchSize 分批取行
 */
public class CloudResultSet implements CloudInternalResultSet {

    /**
     * Supplies the connection, the statement id written into every request, and requestServer,
     * which carries each request to the server.
     */
    private CloudStatement statement;
    /**
     * Sent right after the statement id in every request and handed to each LOB read from a row,
     * so every LOB is tied to this cursor.
     */
    private int cursorId;
    /**
     * For a non-query result the constructor fixes lastRow at 0, and close sends no close request
     * to the server.
     */
    private boolean isQuery;
    private int updateCount;
    private String correlationName;
    /**
     * columnNames through columnClassNames are parallel arrays indexed by column index minus one.
     * The length of columnNames sets the number of columns and the size of each stored row.
     */
    private String[] columnNames;
    private int[] columnTypes;
    private String[] columnTypeNames;
    private int[] columnPrecisions;
    private int[] columnScales;
    private String[] columnClassNames;
    /**
     * Holds one flag per value sent in a row reply. A value whose flag is true is read from the
     * reply and then dropped, so it never becomes a column of the row.
     */
    private boolean[] autokeyFields;

    /**
     * Sent as the batch size with every fetch. A forward fetch that returns fewer rows than this
     * marks the end of the result.
     */
    private int fetchSize = 100;
    /**
     * Only the window from the latest fetch is kept. Each fetch clears it, so moving back to an
     * earlier window fetches those rows again.
     */
    private List<Object[]> rows = new ArrayList<Object[]>();
    // row number of rows.get(0)
    private int windowStart = 1;
    // current row number, 0 before the first row
    private int row = 0;
    // number of the last row, -1 while unknown
    private int lastRow = -1;
    /**
     * Holds the values of the row at position row. It is null before the first row, after the last
     * row, or once the set is closed, and getters refuse to read while it is null.
     */
    private Object[] current;
    /**
     * Set by every column read through getObject(int, int) and kept until the next read.
     */
    private boolean wasNull;
    /**
     * Once true, request throws, so no further fetch or server call goes out.
     */
    private boolean closed;

    /**
     * The arrays are stored as given. autokeyFields starts all false with one entry per column, so
     * by default every value of a row reply is kept. A non-query starts with lastRow 0, so moveTo
     * never fetches and next() lands after the last row at row 1.
     */
    public CloudResultSet(CloudStatement statement, int cursorId, boolean isQuery, int updateCount, String correlationName,
            String[] columnNames, int[] columnTypes, String[] columnTypeNames, int[] columnPrecisions, int[] columnScales,
            String[] columnClassNames) {
        this.statement = statement;
        this.cursorId = cursorId;
        this.isQuery = isQuery;
        this.updateCount = updateCount;
        this.correlationName = correlationName;
        this.columnNames = columnNames;
        this.columnTypes = columnTypes;
        this.columnTypeNames = columnTypeNames;
        this.columnPrecisions = columnPrecisions;
        this.columnScales = columnScales;
        this.columnClassNames = columnClassNames;
        this.autokeyFields = new boolean[columnNames.length];
        if (!isQuery) {
            this.lastRow = 0;
        }
    }

    /**
     * Replaces the per-value flags used by readRow. Its length sets how many values readRow reads
     * per row, so it has to match the number of values the server sends for each row.
     */
    public void setAutokeyFields(boolean[] autokeyFields) {
        this.autokeyFields = autokeyFields;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public String getCorrelationName() {
        return correlationName;
    }

    /**
     * Reached through the statement's connection field. readRow hands this connection to every LOB
     * and bfile it reads.
     */
    public CloudConnection getConnection() {
        return statement.connection;
    }

    public int getCursorId() {
        return cursorId;
    }

    /** 请求: statementId, cursorId, 再加 args; 返回跳过应答码后的应答 */
    private DataBuffer request(int requestType, int... args) throws SQLException {
        // Checked before the try block, so a closed set throws this plain SQLException directly
        // rather than one passed through SQLExceptionFactory.
        if (closed) {
            throw new SQLException("Result set has been closed!");
        }
        try {
            // The buffer is created with HEADER_SIZE and its write position is moved to
            // HEADER_SIZE, so the payload starts after the header area. It holds the statement id,
            // the cursor id, then each element of args in order.
            DataBuffer requestBuffer = new DataBuffer(CloudBaseConnection.HEADER_SIZE);
            requestBuffer.setByteIndex(CloudBaseConnection.HEADER_SIZE);
            requestBuffer.writeInt(statement.getStatementId());
            requestBuffer.writeInt(cursorId);
            for (int arg : args) {
                requestBuffer.writeInt(arg);
            }
            DataBuffer input = DataBuffer.wrap(statement.requestServer(requestType, requestBuffer));
            // The first reply byte is a status. On 1 the buffer is returned positioned just after
            // that byte; on any other value SQLExceptionFactory builds the error from the rest of
            // the reply.
            if (input.readByte() != 1) {
                throw SQLExceptionFactory.build(input);
            }
            return input;
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    /** RESULT_SET_QUERY_NEXT: 从 fromRow 起向后取; RESULT_SET_QUERY_PREV: 取到 toRow 为止的前面的行 */
    private void fetch(int requestType, int rowNumber) throws SQLException {
        // The reply is a row count followed by that many rows. The window is cleared before it is
        // refilled, so the previous window is gone even when count is 0.
        DataBuffer input = request(requestType, rowNumber, fetchSize);
        int count = input.readInt();
        rows.clear();
        for (int i = 0; i < count; i++) {
            rows.add(readRow(input));
        }
        // Example with fetchSize 100: a forward fetch from 101 that returns 37 rows gives a window
        // of 101..137 and lastRow 137. A fetch from 1 that returns 0 rows gives lastRow 0, an
        // empty result. A fetch of 0 rows from 201 asks the server for the record count instead.
        if (requestType == RequestType.RESULT_SET_QUERY_NEXT) {
            windowStart = rowNumber;
            if (count == 0 && rowNumber > 1) {
                lastRow = (int) getRecordCount();
            } else if (count < fetchSize) {
                lastRow = rowNumber + count - 1;
            }
        } else {
            // A backward fetch ends at rowNumber, so the window starts count - 1 rows earlier: 100
            // rows ending at 250 give a window of 151..250. lastRow is left unchanged on this
            // path.
            windowStart = rowNumber - count + 1;
        }
    }

    /**
     * Reads one value per entry of autokeyFields, in order, and packs the kept values from index 0
     * upward. Flagged values are still read so that the buffer stays on the next value. Example:
     * flags {false, true, false} with values a, b, c give a row beginning a, c.
     */
    private Object[] readRow(DataBuffer input) {
        Object[] values = new Object[columnNames.length];
        int j = 0;
        for (int i = 0; i < autokeyFields.length; i++) {
            Object value = ObjectConverter.read(input);
            if (autokeyFields[i]) {
                continue;
            }
            // LOB values are given this connection, statement id and cursor id, and bfile values
            // this connection, before they are stored. This ties every LOB in the window to the
            // cursor that produced it.
            if (value instanceof CloudLob) {
                CloudLob lob = (CloudLob) value;
                lob.setConnection(getConnection());
                lob.setStatementId(statement.getStatementId());
                lob.setCursorId(cursorId);
            } else if (value instanceof CloudClientBfile) {
                ((CloudClientBfile) value).setBaseConnection(getConnection());
            }
            values[j++] = value;
        }
        return values;
    }

    /**
     * The navigation methods other than afterLast end here. row and current are updated together,
     * so current is non-null only when row names a row of the window. Targets below 1 place the
     * cursor before the first row without a server call.
     */
    private boolean moveTo(int target) throws SQLException {
        if (target < 1) {
            row = 0;
            current = null;
            return false;
        }
        // A fetch goes out only when the target may exist (lastRow unknown, or target not past it)
        // and lies outside the cached window. A target below the window fetches backward; any
        // other target fetches forward. Example: with window 1..100 and lastRow unknown, next()
        // from row 100 targets 101 and fetches forward from 101.
        if ((lastRow < 0 || target <= lastRow) && (target < windowStart || target >= windowStart + rows.size())) {
            fetch(target < windowStart ? RequestType.RESULT_SET_QUERY_PREV : RequestType.RESULT_SET_QUERY_NEXT, target);
        }
        // The target's offset in the window: windowStart 101 and target 137 give index 36.
        int index = target - windowStart;
        // When the target is still missing after the fetch, or is past a known end, the cursor
        // goes after the last row. That can cost a record count request when lastRow is unknown.
        // Example: with lastRow 137, absolute(200) leaves row at 138.
        if (index < 0 || index >= rows.size() || (lastRow >= 0 && target > lastRow)) {
            row = getLastRow() + 1;
            current = null;
            return false;
        }
        row = target;
        current = rows.get(index);
        return true;
    }

    /**
     * Resolves the end lazily. The first call with lastRow unknown asks the server for the record
     * count and caches it, and later calls reuse it. The cast narrows the long count to int.
     */
    private int getLastRow() throws SQLException {
        if (lastRow < 0) {
            lastRow = (int) getRecordCount();
        }
        return lastRow;
    }

    /**
     * From after the last row, next() targets lastRow + 2, fails, and leaves the cursor where it
     * was, at lastRow + 1.
     */
    public boolean next() throws SQLException {
        return moveTo(row + 1);
    }

    /**
     * From after the last row, previous() targets lastRow and lands on the last row, fetching its
     * window if needed.
     */
    public boolean previous() throws SQLException {
        return moveTo(row - 1);
    }

    public boolean first() throws SQLException {
        return moveTo(1);
    }

    /**
     * last() resolves the end first, so a result whose end is not yet known costs a record count
     * request before the move. On an empty result it targets 0 and ends before the first row.
     */
    public boolean last() throws SQLException {
        return moveTo(getLastRow());
    }

    public void beforeFirst() throws SQLException {
        moveTo(0);
    }

    /**
     * Moves without fetching: only row and current change. A following previous() loads the last
     * row's window if it is not cached.
     */
    public void afterLast() throws SQLException {
        row = getLastRow() + 1;
        current = null;
    }

    public boolean absolute(int rowNumber) throws SQLException {
        // Negative numbers count from the end. With lastRow 137, absolute(-1) targets 137 and
        // absolute(-2) targets 136. absolute(0) targets 0 and leaves the cursor before the first
        // row.
        return moveTo(rowNumber >= 0 ? rowNumber : getLastRow() + 1 + rowNumber);
    }

    public boolean relative(int rowCount) throws SQLException {
        // Counts from the stored row, which is lastRow + 1 after the end and 0 before the start.
        // relative(0) stays on the current row, or before the first row when row is 0.
        return moveTo(row + rowCount);
    }

    public boolean isBeforeFirst() throws SQLException {
        // Both this check and isAfterLast report false on an empty result, because getLastRow() >
        // 0 demands at least one row. Either check may cost a record count request.
        return row == 0 && getLastRow() > 0;
    }

    public boolean isAfterLast() throws SQLException {
        // After the end, row is positive while current is null, which tells this state apart from
        // before the first row.
        return row > 0 && current == null && getLastRow() > 0;
    }

    public boolean isFirst() throws SQLException {
        // Needs no server call, unlike isLast, which resolves lastRow when it is unknown.
        return row == 1 && current != null;
    }

    public boolean isLast() throws SQLException {
        return current != null && row == getLastRow();
    }

    public int getRow() throws SQLException {
        // Before the first row or after the last, where current is null, the stored row is hidden
        // and 0 is returned.
        return current == null ? 0 : row;
    }

    public long getRecordCount() throws SQLException {
        // Not cached here: each call is a server round trip, while getLastRow keeps the result.
        return request(RequestType.RESULT_SET_GET_RECORD_COUNT).readLong();
    }

    public String[] getExecutionInfo() throws SQLException {
        try {
            // The reply after the status byte is handed to StringUtil.readArray. Every failure, a
            // closed set included, goes through SQLExceptionFactory.build.
            return StringUtil.readArray(request(RequestType.RESULT_SET_GET_EXECUTION_INFO));
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    public RemoteTabletId[] getTabletIds() throws SQLException {
        try {
            DataBuffer input = request(RequestType.RESULT_SET_GET_TABLET_IDS);
            // The reply is a count followed by that many entries, each decoded by
            // RemoteTabletIdHelper.
            RemoteTabletId[] tabletIds = new RemoteTabletId[input.readInt()];
            for (int i = 0; i < tabletIds.length; i++) {
                tabletIds[i] = RemoteTabletIdHelper.read(input);
            }
            return tabletIds;
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    public void close() throws SQLException {
        // Repeated calls return at once without contacting the server.
        if (closed) {
            return;
        }
        try {
            // The server is told only about queries whose statement is still open. request refuses
            // once closed is set, so the flag can only be set after this call.
            if (isQuery && !statement.isClosed()) {
                request(RequestType.RESULT_SET_CLOSE);
            }
        } finally {
            // Done in finally so that the set counts as closed and drops its window even when the
            // close request fails. That failure still reaches the caller.
            closed = true;
            rows.clear();
            current = null;
        }
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    public boolean wasNull() throws SQLException {
        return wasNull;
    }

    /**
     * Linear search by name, ignoring case. With duplicate names the first match, the lowest
     * index, wins.
     */
    public int findColumn(String columnLabel) throws SQLException {
        for (int i = 0; i < columnNames.length; i++) {
            if (columnNames[i].equalsIgnoreCase(columnLabel)) {
                return i + 1;
            }
        }
        throw new SQLException("Column not found: " + columnLabel);
    }

    /**
     * Every column getter by index passes through here. Each read checks the current row, the
     * column range, and whether the column's SQL type may be read as the requested type, and each
     * sets wasNull. The index is 1-based: index 1 is current[0].
     */
    public Object getObject(int columnIndex, int columnType) throws SQLException {
        if (current == null) {
            throw new SQLException("No current row");
        }
        if (columnIndex < 1 || columnIndex > columnNames.length) {
            throw new SQLException("Column index out of range: " + columnIndex);
        }
        int sqlType = columnTypes[columnIndex - 1];
        if (!CloudJavaTypesHelper.isConvertible(sqlType, columnType)) {
            throw new SQLException(CloudJavaTypesHelper.getConvertError(sqlType, columnType));
        }
        Object value = current[columnIndex - 1];
        wasNull = value == null;
        return value;
    }

    public Object getObject(String columnLabel, int columnType) throws SQLException {
        return getObject(findColumn(columnLabel), columnType);
    }

    public Object getObject(int columnIndex) throws SQLException {
        return getObject(columnIndex, CloudJavaTypes.OBJECT);
    }

    /**
     * SQL NULL yields 0, so primitive getters return 0 for NULL and callers learn of it from
     * wasNull. Booleans map to 1 and 0; any other value is parsed from its trimmed text, so " 42 "
     * becomes 42 and "abc" raises an SQLException.
     */
    private Number getNumber(int columnIndex, int columnType) throws SQLException {
        Object value = getObject(columnIndex, columnType);
        try {
            if (value == null) {
                return 0;
            } else if (value instanceof Number) {
                return (Number) value;
            } else if (value instanceof Boolean) {
                return ((Boolean) value) ? 1 : 0;
            }
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            throw SQLExceptionFactory.build("Can not convert {0} to a number", value);
        }
    }

    public String getString(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex, CloudJavaTypes.STRING);
        // A Clob is read whole, from position 1 for its full length, so the string holds its
        // entire content.
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            return clob.getSubString(1, (int) clob.length());
        }
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(int columnIndex) throws SQLException {
        // Strings read as true only for "true" in any case or for "1". Any other text, such as
        // "yes" or "2", is false without parsing. Other values go through getNumber, where 2 gives
        // true and NULL gives false.
        Object value = getObject(columnIndex, CloudJavaTypes.BOOLEAN);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof String) {
            return "true".equalsIgnoreCase((String) value) || "1".equals(value);
        }
        return getNumber(columnIndex, CloudJavaTypes.BOOLEAN).intValue() != 0;
    }

    public byte getByte(int columnIndex) throws SQLException {
        // Narrowing keeps the low bits: 300 read as a byte gives 44. A BigDecimal parsed from text
        // loses its fraction, so 7.9 gives 7.
        return getNumber(columnIndex, CloudJavaTypes.BYTE).byteValue();
    }

    public short getShort(int columnIndex) throws SQLException {
        return getNumber(columnIndex, CloudJavaTypes.SHORT).shortValue();
    }

    public int getInt(int columnIndex) throws SQLException {
        return getNumber(columnIndex, CloudJavaTypes.INT).intValue();
    }

    public long getLong(int columnIndex) throws SQLException {
        return getNumber(columnIndex, CloudJavaTypes.LONG).longValue();
    }

    public float getFloat(int columnIndex) throws SQLException {
        return getNumber(columnIndex, CloudJavaTypes.FLOAT).floatValue();
    }

    public double getDouble(int columnIndex) throws SQLException {
        return getNumber(columnIndex, CloudJavaTypes.DOUBLE).doubleValue();
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex, CloudJavaTypes.BIG_DECIMAL);
        try {
            // Text is trimmed and parsed directly; other values go to
            // ObjectConverter.toBigDecimal. A RuntimeException from either, such as
            // NumberFormatException for "1,5", becomes an SQLException that keeps the message and
            // the cause.
            return value instanceof String ? new BigDecimal(((String) value).trim()) : ObjectConverter.toBigDecimal(value);
        } catch (RuntimeException e) {
            throw SQLExceptionFactory.build(e.getMessage(), e);
        }
    }

    @Deprecated
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        BigDecimal value = getBigDecimal(columnIndex);
        // Rounds half up: 2.345 at scale 2 gives 2.35 and 2.344 gives 2.34. NULL stays null.
        return value == null ? null : value.setScale(scale, BigDecimal.ROUND_HALF_UP);
    }

    public byte[] getBytes(int columnIndex) throws SQLException {
        // A Blob is read whole, and text becomes its UTF-8 bytes, so "é" gives two bytes. Anything
        // else is cast to byte[], with NULL giving null.
        Object value = getObject(columnIndex, CloudJavaTypes.BYTES);
        if (value instanceof Blob) {
            Blob blob = (Blob) value;
            return blob.getBytes(1, (int) blob.length());
        } else if (value instanceof String) {
            return ((String) value).getBytes(StandardCharsets.UTF_8);
        }
        return (byte[]) value;
    }

    public Date getDate(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex, CloudJavaTypes.DATE);
        try {
            // Text is trimmed and must follow the yyyy-[m]m-[d]d form that Date.valueOf accepts.
            // Anything else raises IllegalArgumentException, which is wrapped as an SQLException.
            return value instanceof String ? Date.valueOf(((String) value).trim()) : ObjectConverter.toDate(value);
        } catch (RuntimeException e) {
            throw SQLExceptionFactory.build(e.getMessage(), e);
        }
    }

    public Time getTime(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex, CloudJavaTypes.TIME);
        try {
            // Text must follow the hh:mm:ss form that Time.valueOf accepts.
            return value instanceof String ? Time.valueOf(((String) value).trim()) : ObjectConverter.toTime(value);
        } catch (RuntimeException e) {
            throw SQLExceptionFactory.build(e.getMessage(), e);
        }
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex, CloudJavaTypes.TIMESTAMP);
        try {
            // Text must follow yyyy-mm-dd hh:mm:ss with an optional fraction of up to nine digits,
            // as Timestamp.valueOf requires.
            return value instanceof String ? Timestamp.valueOf(((String) value).trim()) : ObjectConverter.toTimestamp(value);
        } catch (RuntimeException e) {
            throw SQLExceptionFactory.build(e.getMessage(), e);
        }
    }

    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        // This variant and the Time and Timestamp variants below return what the plain getter
        // returns; cal is not consulted.
        return getDate(columnIndex);
    }

    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        return getTime(columnIndex);
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        return getTimestamp(columnIndex);
    }

    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex, CloudJavaTypes.ASCII_STREAM);
        if (value instanceof Clob) {
            return ((Clob) value).getAsciiStream();
        }
        // Non-Clob values are turned into text and encoded as US-ASCII, where each character
        // outside ASCII becomes '?'.
        return value == null ? null : new ByteArrayInputStream(value.toString().getBytes(StandardCharsets.US_ASCII));
    }

    @Deprecated
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        // Always throws, whether the column is given by index or by label.
        throw new SQLFeatureNotSupportedException();
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex, CloudJavaTypes.BINARY_STREAM);
        if (value instanceof Blob) {
            return ((Blob) value).getBinaryStream();
        }
        // A non-Blob value must already be a byte[]; NULL gives null.
        return value == null ? null : new ByteArrayInputStream((byte[]) value);
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex, CloudJavaTypes.CHARACTER_STREAM);
        if (value instanceof Clob) {
            return ((Clob) value).getCharacterStream();
        }
        // Non-Clob values are read through their text form.
        return value == null ? null : new StringReader(value.toString());
    }

    public Blob getBlob(int columnIndex) throws SQLException {
        // These casts need the stored object to be of the matching class; getObject has only
        // checked that the column's SQL type may be read this way.
        return (Blob) getObject(columnIndex, CloudJavaTypes.BLOB);
    }

    public Clob getClob(int columnIndex) throws SQLException {
        return (Clob) getObject(columnIndex, CloudJavaTypes.CLOB);
    }

    public CloudClientBfile getBfile(int columnIndex) throws SQLException {
        return (CloudClientBfile) getObject(columnIndex, CloudJavaTypes.BFILE);
    }

    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
        // The type map is not consulted; the value is the same as from getObject(int).
        return getObject(columnIndex);
    }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        // A value that is NULL or already of the requested class is returned as is, so NULL yields
        // null even for Integer.class. Otherwise the matching typed getter reads the column again
        // and converts it; for example, an Integer column requested as Long.class comes back
        // through getLong. Classes outside this list raise an SQLException naming both classes.
        Object value = getObject(columnIndex);
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        } else if (type == String.class) {
            value = getString(columnIndex);
        } else if (type == Boolean.class) {
            value = getBoolean(columnIndex);
        } else if (type == Byte.class) {
            value = getByte(columnIndex);
        } else if (type == Short.class) {
            value = getShort(columnIndex);
        } else if (type == Integer.class) {
            value = getInt(columnIndex);
        } else if (type == Long.class) {
            value = getLong(columnIndex);
        } else if (type == Float.class) {
            value = getFloat(columnIndex);
        } else if (type == Double.class) {
            value = getDouble(columnIndex);
        } else if (type == BigDecimal.class) {
            value = getBigDecimal(columnIndex);
        } else if (type == byte[].class) {
            value = getBytes(columnIndex);
        } else if (type == Date.class) {
            value = getDate(columnIndex);
        } else if (type == Time.class) {
            value = getTime(columnIndex);
        } else if (type == Timestamp.class) {
            value = getTimestamp(columnIndex);
        } else {
            throw SQLExceptionFactory.build("Can not convert {0} to {1}", value.getClass().getName(), type.getName());
        }
        return type.cast(value);
    }

    public String getNString(int columnIndex) throws SQLException {
        // National-character reads return the same results as their plain counterparts.
        return getString(columnIndex);
    }

    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        return getCharacterStream(columnIndex);
    }

    public String getString(String columnLabel) throws SQLException {
        // Label getters resolve the label with findColumn and then behave like their index
        // counterparts, so an unknown label fails before any row check.
        return getString(findColumn(columnLabel));
    }

    public boolean getBoolean(String columnLabel) throws SQLException {
        return getBoolean(findColumn(columnLabel));
    }

    public byte getByte(String columnLabel) throws SQLException {
        return getByte(findColumn(columnLabel));
    }

    public short getShort(String columnLabel) throws SQLException {
        return getShort(findColumn(columnLabel));
    }

    public int getInt(String columnLabel) throws SQLException {
        return getInt(findColumn(columnLabel));
    }

    public long getLong(String columnLabel) throws SQLException {
        return getLong(findColumn(columnLabel));
    }

    public float getFloat(String columnLabel) throws SQLException {
        return getFloat(findColumn(columnLabel));
    }

    public double getDouble(String columnLabel) throws SQLException {
        return getDouble(findColumn(columnLabel));
    }

    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return getBigDecimal(findColumn(columnLabel));
    }

    public byte[] getBytes(String columnLabel) throws SQLException {
        return getBytes(findColumn(columnLabel));
    }

    public Date getDate(String columnLabel) throws SQLException {
        return getDate(findColumn(columnLabel));
    }

    public Time getTime(String columnLabel) throws SQLException {
        return getTime(findColumn(columnLabel));
    }

    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        return getAsciiStream(findColumn(columnLabel));
    }

    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        return getBinaryStream(findColumn(columnLabel));
    }

    public Reader getCharacterStream(String columnLabel) throws SQLException {
        return getCharacterStream(findColumn(columnLabel));
    }

    public Object getObject(String columnLabel) throws SQLException {
        return getObject(findColumn(columnLabel));
    }

    public Blob getBlob(String columnLabel) throws SQLException {
        return getBlob(findColumn(columnLabel));
    }

    public Clob getClob(String columnLabel) throws SQLException {
        return getClob(findColumn(columnLabel));
    }

    public CloudClientBfile getBfile(String columnLabel) throws SQLException {
        return getBfile(findColumn(columnLabel));
    }

    public String getNString(String columnLabel) throws SQLException {
        return getNString(findColumn(columnLabel));
    }

    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return getNCharacterStream(findColumn(columnLabel));
    }

    public Ref getRef(String columnLabel) throws SQLException {
        // These label variants also resolve the column first, so an unknown label raises "Column
        // not found" rather than SQLFeatureNotSupportedException.
        return getRef(findColumn(columnLabel));
    }

    public Array getArray(String columnLabel) throws SQLException {
        return getArray(findColumn(columnLabel));
    }

    public URL getURL(String columnLabel) throws SQLException {
        return getURL(findColumn(columnLabel));
    }

    public RowId getRowId(String columnLabel) throws SQLException {
        return getRowId(findColumn(columnLabel));
    }

    public NClob getNClob(String columnLabel) throws SQLException {
        return getNClob(findColumn(columnLabel));
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        return getSQLXML(findColumn(columnLabel));
    }

    @Deprecated
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        return getBigDecimal(findColumn(columnLabel), scale);
    }

    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        return getDate(findColumn(columnLabel), cal);
    }

    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        return getTime(findColumn(columnLabel), cal);
    }

    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        return getTimestamp(findColumn(columnLabel), cal);
    }

    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
        return getObject(findColumn(columnLabel), map);
    }

    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return getObject(findColumn(columnLabel), type);
    }

    @Deprecated
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Ref getRef(int columnIndex) throws SQLException {
        // Ref, Array, URL, RowId, NClob and SQLXML reads are unsupported and always throw
        // SQLFeatureNotSupportedException.
        throw new SQLFeatureNotSupportedException();
    }

    public Array getArray(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public URL getURL(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public RowId getRowId(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public NClob getNClob(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        // Builds a new metadata object on each call from the column arrays held here.
        return new CloudResultSetMetaData(columnNames, columnTypes, columnTypeNames, columnPrecisions, columnScales,
                columnClassNames);
    }

    public Statement getStatement() throws SQLException {
        return statement;
    }

    public void setFetchSize(int rows) throws SQLException {
        // Zero or negative sizes are ignored. A new size applies from the next fetch, and the
        // current window is kept.
        if (rows > 0) {
            this.fetchSize = rows;
        }
    }

    public int getFetchSize() throws SQLException {
        return fetchSize;
    }

    /**
     * Direction hints are ignored: moveTo picks the fetch direction from the target row, and
     * getFetchDirection always reports forward.
     */
    public void setFetchDirection(int direction) throws SQLException {
    }

    public int getFetchDirection() throws SQLException {
        return ResultSet.FETCH_FORWARD;
    }

    public int getType() throws SQLException {
        // Scrolling both ways is served by moveTo fetching backward or forward around the target
        // row.
        return ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    public int getConcurrency() throws SQLException {
        return ResultSet.CONCUR_READ_ONLY;
    }

    public int getHoldability() throws SQLException {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public SQLWarning getWarnings() throws SQLException {
        // No warnings are collected: getWarnings always returns null and clearWarnings does
        // nothing.
        return null;
    }

    public void clearWarnings() throws SQLException {
    }

    public String getCursorName() throws SQLException {
        // The cursor id as decimal text.
        return String.valueOf(cursorId);
    }

    public boolean rowUpdated() throws SQLException {
        // Nothing is ever changed through this set, so rowUpdated, rowInserted and rowDeleted
        // always report false.
        return false;
    }

    public boolean rowInserted() throws SQLException {
        return false;
    }

    public boolean rowDeleted() throws SQLException {
        return false;
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // unwrap returns this object cast to iface; Class.cast throws ClassCastException when this
        // object is not an instance of iface.
        return iface.isInstance(this);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        return iface.cast(this);
    }

    public void updateNull(int columnIndex) throws SQLException {
        // Every update method, by index or by label, throws SQLFeatureNotSupportedException with
        // the same message and leaves the row and the cursor untouched.
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateByte(int columnIndex, byte x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateShort(int columnIndex, short x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateInt(int columnIndex, int x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateLong(int columnIndex, long x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateFloat(int columnIndex, float x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateDouble(int columnIndex, double x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateString(int columnIndex, String x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateDate(int columnIndex, Date x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateTime(int columnIndex, Time x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateObject(int columnIndex, Object x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateObject(int columnIndex, Object x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateNull(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateByte(String columnLabel, byte x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateShort(String columnLabel, short x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateInt(String columnLabel, int x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateLong(String columnLabel, long x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateFloat(String columnLabel, float x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateDouble(String columnLabel, double x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateString(String columnLabel, String x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateDate(String columnLabel, Date x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateTime(String columnLabel, Time x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateObject(String columnLabel, Object x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateObject(String columnLabel, Object x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void insertRow() throws SQLException {
        // Row-level writes and insert-row navigation are refused in the same way, so
        // moveToInsertRow never changes the current position.
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void deleteRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void refreshRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void cancelRowUpdates() throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void moveToInsertRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void moveToCurrentRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateRef(String columnLabel, Ref x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateClob(String columnLabel, Clob x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateArray(int columnIndex, Array x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateArray(String columnLabel, Array x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateNString(int columnIndex, String x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateNString(String columnLabel, String x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateNClob(int columnIndex, NClob x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateNClob(String columnLabel, NClob x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        // The long-length and stream-only update variants below are refused the same way; no
        // argument is read before the exception.
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateBlob(int columnIndex, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateBlob(String columnLabel, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateClob(int columnIndex, Reader x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateClob(String columnLabel, Reader x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateNClob(int columnIndex, Reader x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }

    public void updateNClob(String columnLabel, Reader x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Result set is read only");
    }
}
