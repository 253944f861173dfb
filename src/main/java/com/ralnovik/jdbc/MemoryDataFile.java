/*
 * Holds the settings of one delimited data file queued for direct load into a table: its schema,
 * table, path, field delimiter, escape string and text encoding. Values are set once in the
 * constructor and exposed through getters. MemoryRecords.addFile builds these and flushFiles
 * passes them as an array to the connection.
 */
package com.ralnovik.jdbc;

class MemoryDataFile
{
    private String schemaName;
    private String tableName;
    private String fileName;
    private String delimiter;
    private String escaper;
    private String encoding;

    public MemoryDataFile(
            String schemaName,
            String tableName,
            String fileName,
            String delimiter,
            String escaper,
            String encoding)
    {
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.fileName = fileName;
        this.delimiter = delimiter;
        this.escaper = escaper;
        this.encoding = encoding;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public String getEscaper() {
        return escaper;
    }

    public String getEncoding() {
        return encoding;
    }
}
