/*
 * Answers JDBC column metadata from parallel per-column arrays supplied by the creator, mapping
 * the 1-based JDBC column number to an array slot through index. Type, name, type name, precision,
 * scale and class name come from those arrays. The remaining answers are fixed: every column is
 * read-only, case-sensitive, searchable, not auto-increment and of unknown nullability, with empty
 * schema, table and catalog names.
 */
package com.ralnovik.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * 由结果集描述里的列信息构成的元数据
 */
public class CloudResultSetMetaData implements ResultSetMetaData {

    private String[] columnNames;
    private int[] columnTypes;
    private String[] columnTypeNames;
    private int[] columnPrecisions;
    private int[] columnScales;
    private String[] columnClassNames;

    public CloudResultSetMetaData(String[] columnNames, int[] columnTypes, String[] columnTypeNames,
            int[] columnPrecisions, int[] columnScales, String[] columnClassNames) {
        this.columnNames = columnNames;
        this.columnTypes = columnTypes;
        this.columnTypeNames = columnTypeNames;
        this.columnPrecisions = columnPrecisions;
        this.columnScales = columnScales;
        this.columnClassNames = columnClassNames;
    }

    /**
     * Converts a 1-based column number to an array index. The range is checked against columnNames
     * only, so all six arrays must have the same length. Column 0 or count + 1 throws
     * SQLException.
     */
    private int index(int column) throws SQLException {
        if (column < 1 || column > columnNames.length) {
            throw new SQLException("Column index out of range: " + column);
        }
        return column - 1;
    }

    public int getColumnCount() throws SQLException {
        return columnNames.length;
    }

    public String getColumnName(int column) throws SQLException {
        return columnNames[index(column)];
    }

    public String getColumnLabel(int column) throws SQLException {
        // No separate label is stored, so the label is the column name.
        return getColumnName(column);
    }

    public int getColumnType(int column) throws SQLException {
        return columnTypes[index(column)];
    }

    public String getColumnTypeName(int column) throws SQLException {
        return columnTypeNames[index(column)];
    }

    public int getPrecision(int column) throws SQLException {
        return columnPrecisions[index(column)];
    }

    public int getScale(int column) throws SQLException {
        return columnScales[index(column)];
    }

    public String getColumnClassName(int column) throws SQLException {
        return columnClassNames[index(column)];
    }

    public int getColumnDisplaySize(int column) throws SQLException {
        // Display width is reported as the precision value, with the same range check.
        return getPrecision(column);
    }

    public boolean isAutoIncrement(int column) throws SQLException {
        return false;
    }

    public boolean isCaseSensitive(int column) throws SQLException {
        return true;
    }

    public boolean isSearchable(int column) throws SQLException {
        return true;
    }

    public boolean isCurrency(int column) throws SQLException {
        return false;
    }

    public int isNullable(int column) throws SQLException {
        return columnNullableUnknown;
    }

    public boolean isSigned(int column) throws SQLException {
        // A column counts as signed exactly when CloudJavaTypesHelper reports its type as
        // convertible to BigDecimal. An invalid column number throws through getColumnType.
        return CloudJavaTypesHelper.canConvertToBigDecimal(getColumnType(column));
    }

    public String getSchemaName(int column) throws SQLException {
        return "";
    }

    public String getTableName(int column) throws SQLException {
        return "";
    }

    public String getCatalogName(int column) throws SQLException {
        return "";
    }

    public boolean isReadOnly(int column) throws SQLException {
        return true;
    }

    public boolean isWritable(int column) throws SQLException {
        return false;
    }

    public boolean isDefinitelyWritable(int column) throws SQLException {
        return false;
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Class.cast throws ClassCastException rather than SQLException when this object is not an
        // instance of iface.
        return iface.cast(this);
    }
}
