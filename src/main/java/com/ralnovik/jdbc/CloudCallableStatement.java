/*
 * Runs static UDF methods on the server through the JDBC CallableStatement interface, reusing the
 * prepared-statement machinery it extends. The constructor marks every bind slot with the same
 * CloudTypes.OTHER code, so a slot has no fixed type and any value can be bound to it.
 * executeRequestType changes the request sent on execution to EXECUTE_CALLABLE_STATEMENT. Out
 * parameters, parameter names and every result getter are refused with
 * SQLFeatureNotSupportedException. Callers therefore bind arguments by index through the inherited
 * PreparedStatement setters and run the call with the inherited execute methods.
 */
package com.ralnovik.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

/**
 * 调用服务器上 UDF 静态方法的语句, 参数类型不限
 */
public class CloudCallableStatement extends CloudPreparedStatement implements CallableStatement {

    /**
     * The type array must be built inside the super(...) argument list, because Java runs no
     * instance code before the superclass constructor. That is why anyTypes is a static helper.
     * bindVarCount sets how many index slots exist: for example, 3 yields {OTHER, OTHER, OTHER}.
     * Note that cursorId moves from fourth position here to last in the superclass call, while
     * statementId and sql keep their order.
     */
    public CloudCallableStatement(CloudConnection connection, int statementId, String sql, int cursorId, int bindVarCount) {
        super(connection, statementId, sql, anyTypes(bindVarCount), cursorId);
    }

    /** EXECUTE_CALLABLE_STATEMENT */
    @Override
    protected int executeRequestType() {
        // Only the request type differs from a plain prepared statement. Every other execution
        // step is left to the superclass, so a change here alters what the server is asked to do
        // for every execute call on this statement.
        return RequestType.EXECUTE_CALLABLE_STATEMENT;
    }

    /**
     * A count of zero yields an empty array, for a call with no placeholders. A negative count
     * makes new byte[] throw NegativeArraySizeException before the superclass constructor runs.
     */
    private static byte[] anyTypes(int bindVarCount) {
        byte[] bindVariableTypes = new byte[bindVarCount];
        // Every slot receives the same OTHER code, so no index carries a type tied to the value
        // later bound there.
        Arrays.fill(bindVariableTypes, CloudTypes.OTHER);
        return bindVariableTypes;
    }

    /**
     * Out parameters cannot be registered in any overload, by index or by name. As a result, no
     * call ever has out values for the getters below to return.
     */
    public void registerOutParameter(int parameterIndex, int x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void registerOutParameter(int parameterIndex, int x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * With no out values, wasNull has nothing to report, so it throws rather than returning false.
     */
    public boolean wasNull() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The index-based getters, from getString through the Calendar variants of getDate, getTime
     * and getTimestamp below, all throw for the same reason: no out parameter can be registered.
     */
    public String getString(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean getBoolean(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public byte getByte(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public short getShort(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getInt(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public long getLong(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public float getFloat(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public double getDouble(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public BigDecimal getBigDecimal(int parameterIndex, int x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public byte[] getBytes(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Date getDate(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Time getTime(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Timestamp getTimestamp(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Both untyped getObject forms are refused, including the one taking a type map, so the map is
     * never consulted.
     */
    public Object getObject(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Ref getRef(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Blob getBlob(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Clob getClob(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Array getArray(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Date getDate(int parameterIndex, Calendar x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Time getTime(int parameterIndex, Calendar x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Timestamp getTimestamp(int parameterIndex, Calendar x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The remaining registerOutParameter overloads, including the three keyed by name, fail the
     * same way. This matches supportsNamedParameters returning false in CloudDatabaseMetaData.
     */
    public void registerOutParameter(int parameterIndex, int x, String length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void registerOutParameter(String parameterName, int x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void registerOutParameter(String parameterName, int x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void registerOutParameter(String parameterName, int x, String length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * URL access is refused by index here and by name further down.
     */
    public URL getURL(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The setters keyed by parameter name start here. Binding works only by index, so each named
     * setter throws, and the index setters inherited from the prepared statement are the only way
     * to pass arguments.
     */
    public void setURL(String parameterName, URL x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Both named setNull overloads throw, whichever SQL type or third argument is given.
     */
    public void setNull(String parameterName, int x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setBoolean(String parameterName, boolean x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setByte(String parameterName, byte x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setShort(String parameterName, short x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setInt(String parameterName, int x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setLong(String parameterName, long x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setFloat(String parameterName, float x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setDouble(String parameterName, double x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setString(String parameterName, String x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setBytes(String parameterName, byte[] x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setDate(String parameterName, Date x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setTime(String parameterName, Time x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * All three named setObject overloads are refused, whatever type code or scale is supplied.
     */
    public void setObject(String parameterName, Object x, int length, int scale) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setObject(String parameterName, Object x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setObject(String parameterName, Object x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setCharacterStream(String parameterName, Reader x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The Calendar-taking named date, time and timestamp setters throw like the plain ones, so the
     * Calendar argument is never read.
     */
    public void setDate(String parameterName, Date x, Calendar length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setTime(String parameterName, Time x, Calendar length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setTimestamp(String parameterName, Timestamp x, Calendar length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setNull(String parameterName, int x, String length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The name-based getters mirror the index-based ones above and fail for both reasons at once:
     * no names and no out parameters.
     */
    public String getString(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean getBoolean(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public byte getByte(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public short getShort(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getInt(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public long getLong(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public float getFloat(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public double getDouble(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public byte[] getBytes(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Date getDate(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Time getTime(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Timestamp getTimestamp(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Object getObject(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Ref getRef(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Blob getBlob(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Clob getClob(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Array getArray(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Date getDate(String parameterName, Calendar x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Time getTime(String parameterName, Calendar x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Timestamp getTimestamp(String parameterName, Calendar x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public URL getURL(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * RowId access fails in both directions, consistent with getRowIdLifetime in
     * CloudDatabaseMetaData reporting ROWID_UNSUPPORTED.
     */
    public RowId getRowId(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public RowId getRowId(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setRowId(String parameterName, RowId x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The named national-character and large-object setters throw whether they receive a value, a
     * Reader or an InputStream with a length.
     */
    public void setNString(String parameterName, String x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setNClob(String parameterName, NClob x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setClob(String parameterName, Reader x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setBlob(String parameterName, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setNClob(String parameterName, Reader x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * NClob, SQLXML and NString reads are refused by index and by name.
     */
    public NClob getNClob(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public NClob getNClob(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setSQLXML(String parameterName, SQLXML x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public SQLXML getSQLXML(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public String getNString(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public String getNString(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Reader getNCharacterStream(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Character-stream reads are refused like every other getter, so no Reader is ever opened.
     */
    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Reader getCharacterStream(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The named Blob and Clob setters taking object values are refused alongside the stream forms.
     */
    public void setBlob(String parameterName, Blob x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setClob(String parameterName, Clob x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The named stream setters without a length argument throw as well, so no InputStream or
     * Reader passed to them is read.
     */
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setCharacterStream(String parameterName, Reader x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setNCharacterStream(String parameterName, Reader x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setClob(String parameterName, Reader x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setBlob(String parameterName, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setNClob(String parameterName, Reader x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The typed getObject overloads are refused too, so no getter in this class ever returns a
     * value.
     */
    public <T> T getObject(int parameterIndex, Class<T> x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public <T> T getObject(String parameterName, Class<T> x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
