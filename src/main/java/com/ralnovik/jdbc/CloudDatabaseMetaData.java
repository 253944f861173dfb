/*
 * Answers JDBC metadata questions in two ways. Questions about database objects (tables, columns,
 * keys, privileges, type and index info, schemas, catalogs, sequences, database files) each go to
 * the server through query. query writes the string arguments after the header space, sends them
 * under a request type, and decodes the reply into a ResultSet. Driver capabilities, limits and
 * naming rules are fixed answers returned locally. The connection given to the constructor is the
 * only state, used for every server request and for the URL, user and server version. Features
 * with neither kind of answer throw SQLFeatureNotSupportedException.
 */
package com.ralnovik.jdbc;

import com.ralnovik.common.CloudBaseConnection;
import com.ralnovik.common.DataBuffer;
import com.ralnovik.common.DataInputFactory;
import com.ralnovik.common.StringUtil;

import java.io.DataInput;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * 数据库元数据: 库里的对象向服务器查询, 驱动自身的能力在本地回答
 */
public class CloudDatabaseMetaData implements DatabaseMetaData {

    /**
     * This is the owning connection. getConnection returns it, and every server-backed method
     * sends its request through it.
     */
    private CloudConnection connection;

    public CloudDatabaseMetaData(CloudConnection connection) {
        this.connection = connection;
    }

    /** 请求体为各个可空字符串参数, 应答为结果集描述 */
    private ResultSet query(int requestType, String... args) throws SQLException {
        // Arguments are written one after another in the order given, so the server tells them
        // apart only by position. Reordering them in a caller changes their meaning. A call with
        // no arguments sends just the header space.
        try {
            DataBuffer requestBuffer = new DataBuffer(CloudBaseConnection.HEADER_SIZE);
            // The write index starts past the first HEADER_SIZE bytes, so StringUtil.write places
            // the arguments after that reserved area rather than over it.
            requestBuffer.setByteIndex(CloudBaseConnection.HEADER_SIZE);
            for (String arg : args) {
                StringUtil.write(requestBuffer, arg);
            }
            byte[] responseBytes = connection.requestServer(requestType, requestBuffer);
            DataInput input = DataInputFactory.build(responseBytes);
            return ResponseHelper.read(connection, null, input);
        } catch (Throwable t) {
            throw SQLExceptionFactory.build(t);
        }
    }

    private static String join(String[] values) {
        // A null types filter stays null rather than becoming text. {"TABLE","VIEW"} becomes
        // "TABLE,VIEW", and an empty array becomes the empty string.
        return values == null ? null : String.join(",", values);
    }

    private boolean hasRow(ResultSet resultSet) throws SQLException {
        // Only the first row is looked at. The result set is closed in finally, so it is released
        // even when next throws.
        try {
            return resultSet.next();
        } finally {
            resultSet.close();
        }
    }

    public boolean hasUserDefinedPrimaryKey(String schema, String table) throws SQLException {
        // Asks for primary keys with a null catalog and reduces the answer to whether at least one
        // row came back.
        return hasRow(getPrimaryKeys(null, schema, table));
    }

    public boolean hasUserDefinedUniqueKey(String schema, String table) throws SQLException {
        // This class has no public unique-key method, so the request is sent directly, with the
        // same null-catalog, schema, table layout as getPrimaryKeys.
        return hasRow(query(RequestType.DATABASE_META_DATA_GET_UNIQUE_KEYS, null, schema, table));
    }

    public ResultSet getSequences(String schema) throws SQLException {
        // getSequences, getDBFiles and getDBFileData are not part of DatabaseMetaData. A caller
        // holding that interface reaches them through a cast or unwrap.
        return query(RequestType.DATABASE_META_DATA_GET_SEQUENCES, schema);
    }

    public ResultSet getDBFiles() throws SQLException {
        return query(RequestType.DATABASE_META_DATA_GET_DB_FILES);
    }

    public ResultSet getDBFileData(String path) throws SQLException {
        // The path is the only argument, sent as one string.
        return query(RequestType.DATABASE_META_DATA_GET_DB_FILE_DATA, path);
    }

    public Connection getConnection() throws SQLException {
        return connection;
    }

    public String getURL() throws SQLException {
        // Rebuilt from the connection's server address and port: address db1 and port 1521 give
        // jdbc:ralnovik:@db1:1521.
        return "jdbc:ralnovik:@" + connection.getServerAddr() + ":" + connection.getServerPort();
    }

    public String getUserName() throws SQLException {
        return connection.getUserName();
    }

    public String getDatabaseProductName() throws SQLException {
        return "ralnovik";
    }

    public String getDatabaseProductVersion() throws SQLException {
        // The version string comes from the connection, and getDatabaseMajorVersion and
        // getDatabaseMinorVersion parse it.
        return connection.getServerVersion();
    }

    public String getDriverName() throws SQLException {
        return "ralnovik JDBC driver";
    }

    public String getDriverVersion() throws SQLException {
        // Joins the two driver numbers with a dot: major 1 and minor 2 give "1.2".
        return getDriverMajorVersion() + "." + getDriverMinorVersion();
    }

    public int getDriverMajorVersion() {
        // A new CloudDriver is created on each call just to read its version number.
        return new CloudDriver().getMajorVersion();
    }

    public int getDriverMinorVersion() {
        return new CloudDriver().getMinorVersion();
    }

    public int getJDBCMajorVersion() throws SQLException {
        return 4;
    }

    public int getJDBCMinorVersion() throws SQLException {
        return 0;
    }

    public int getDatabaseMajorVersion() throws SQLException {
        // Takes the text before the first dot: "3.7.1" gives 3, and a version with no dot is
        // parsed whole. A non-numeric part throws NumberFormatException.
        return Integer.parseInt(getDatabaseProductVersion().split("\\.")[0]);
    }

    public int getDatabaseMinorVersion() throws SQLException {
        // Takes the second dot-separated part: "3.7.1" gives 7. A version without a dot has no
        // such part, and indexing it throws ArrayIndexOutOfBoundsException.
        return Integer.parseInt(getDatabaseProductVersion().split("\\.")[1]);
    }

    public RowIdLifetime getRowIdLifetime() throws SQLException {
        return RowIdLifetime.ROWID_UNSUPPORTED;
    }

    public int getDefaultTransactionIsolation() throws SQLException {
        return Connection.TRANSACTION_READ_COMMITTED;
    }

    public int getResultSetHoldability() throws SQLException {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public int getSQLStateType() throws SQLException {
        // sqlStateSQL is the constant inherited from DatabaseMetaData.
        return sqlStateSQL;
    }

    public boolean supportsResultSetType(int type) throws SQLException {
        // Only TYPE_SCROLL_SENSITIVE is refused. Forward-only, scroll-insensitive and any other
        // int value all return true.
        return type != ResultSet.TYPE_SCROLL_SENSITIVE;
    }

    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        // Read-only is the only concurrency accepted, and only together with a type that
        // supportsResultSetType accepts.
        return supportsResultSetType(type) && concurrency == ResultSet.CONCUR_READ_ONLY;
    }

    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        // Agrees with getResultSetHoldability: only closing cursors at commit is accepted, so
        // HOLD_CURSORS_OVER_COMMIT returns false.
        return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        // Every level except TRANSACTION_NONE returns true, while getDefaultTransactionIsolation
        // names READ_COMMITTED.
        return level != Connection.TRANSACTION_NONE;
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Nothing is wrapped, so only types this object itself implements match. unwrap casts this
        // object, and Class.cast throws ClassCastException for any other type.
        return iface.isInstance(this);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        return iface.cast(this);
    }

    public boolean allProceduresAreCallable() throws SQLException {
        return true;
    }

    public boolean allTablesAreSelectable() throws SQLException {
        return true;
    }

    public boolean isReadOnly() throws SQLException {
        return false;
    }

    public boolean nullsAreSortedHigh() throws SQLException {
        return false;
    }

    public boolean nullsAreSortedLow() throws SQLException {
        // Of the four null-ordering answers, this is the only one that returns true.
        return true;
    }

    public boolean nullsAreSortedAtStart() throws SQLException {
        return false;
    }

    public boolean nullsAreSortedAtEnd() throws SQLException {
        return false;
    }

    public boolean usesLocalFiles() throws SQLException {
        return true;
    }

    public boolean usesLocalFilePerTable() throws SQLException {
        return false;
    }

    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesUpperCaseIdentifiers() throws SQLException {
        // Unquoted identifiers are reported as stored upper case, while quoted ones keep mixed
        // case, as the quoted answers below state.
        return true;
    }

    public boolean storesLowerCaseIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesMixedCaseIdentifiers() throws SQLException {
        return false;
    }

    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        return true;
    }

    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        return true;
    }

    public String getIdentifierQuoteString() throws SQLException {
        // The double quote is the quote character that the mixed-case quoted-identifier answers
        // above refer to.
        return "\"";
    }

    public String getSQLKeywords() throws SQLException {
        // The keyword list and the four function lists below are all reported as empty strings
        // rather than enumerated.
        return "";
    }

    public String getNumericFunctions() throws SQLException {
        return "";
    }

    public String getStringFunctions() throws SQLException {
        return "";
    }

    public String getSystemFunctions() throws SQLException {
        return "";
    }

    public String getTimeDateFunctions() throws SQLException {
        return "";
    }

    public String getSearchStringEscape() throws SQLException {
        // Backslash is reported as the escape for the _ and % wildcards in pattern arguments such
        // as those of getTables and getColumns.
        return "\\";
    }

    public String getExtraNameCharacters() throws SQLException {
        return "";
    }

    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        return true;
    }

    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        return true;
    }

    public boolean supportsColumnAliasing() throws SQLException {
        return true;
    }

    public boolean nullPlusNonNullIsNull() throws SQLException {
        return true;
    }

    public boolean supportsConvert() throws SQLException {
        return false;
    }

    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        return false;
    }

    public boolean supportsTableCorrelationNames() throws SQLException {
        return true;
    }

    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        return false;
    }

    public boolean supportsExpressionsInOrderBy() throws SQLException {
        return true;
    }

    public boolean supportsOrderByUnrelated() throws SQLException {
        return true;
    }

    public boolean supportsGroupBy() throws SQLException {
        return true;
    }

    public boolean supportsGroupByUnrelated() throws SQLException {
        return true;
    }

    public boolean supportsGroupByBeyondSelect() throws SQLException {
        return true;
    }

    public boolean supportsLikeEscapeClause() throws SQLException {
        return true;
    }

    public boolean supportsMultipleResultSets() throws SQLException {
        return false;
    }

    public boolean supportsMultipleTransactions() throws SQLException {
        return true;
    }

    public boolean supportsNonNullableColumns() throws SQLException {
        return true;
    }

    public boolean supportsMinimumSQLGrammar() throws SQLException {
        return true;
    }

    public boolean supportsCoreSQLGrammar() throws SQLException {
        return true;
    }

    public boolean supportsExtendedSQLGrammar() throws SQLException {
        return false;
    }

    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        return true;
    }

    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        return false;
    }

    public boolean supportsANSI92FullSQL() throws SQLException {
        return false;
    }

    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        return true;
    }

    public boolean supportsOuterJoins() throws SQLException {
        return true;
    }

    public boolean supportsFullOuterJoins() throws SQLException {
        return true;
    }

    public boolean supportsLimitedOuterJoins() throws SQLException {
        return true;
    }

    public String getSchemaTerm() throws SQLException {
        return "schema";
    }

    public String getProcedureTerm() throws SQLException {
        return "procedure";
    }

    public String getCatalogTerm() throws SQLException {
        return "catalog";
    }

    public boolean isCatalogAtStart() throws SQLException {
        return false;
    }

    public String getCatalogSeparator() throws SQLException {
        // A dot is reported as the catalog separator, and isCatalogAtStart above places the
        // catalog at the end of a qualified name.
        return ".";
    }

    public boolean supportsSchemasInDataManipulation() throws SQLException {
        return true;
    }

    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        return false;
    }

    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        return true;
    }

    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        return false;
    }

    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        return false;
    }

    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        return false;
    }

    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        return false;
    }

    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        return false;
    }

    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        return false;
    }

    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        return false;
    }

    public boolean supportsPositionedDelete() throws SQLException {
        return false;
    }

    public boolean supportsPositionedUpdate() throws SQLException {
        return false;
    }

    public boolean supportsSelectForUpdate() throws SQLException {
        return false;
    }

    public boolean supportsStoredProcedures() throws SQLException {
        return true;
    }

    public boolean supportsSubqueriesInComparisons() throws SQLException {
        return true;
    }

    public boolean supportsSubqueriesInExists() throws SQLException {
        return true;
    }

    public boolean supportsSubqueriesInIns() throws SQLException {
        return true;
    }

    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        return true;
    }

    public boolean supportsCorrelatedSubqueries() throws SQLException {
        return true;
    }

    public boolean supportsUnion() throws SQLException {
        return true;
    }

    public boolean supportsUnionAll() throws SQLException {
        return true;
    }

    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        return false;
    }

    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        return false;
    }

    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        return false;
    }

    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        return false;
    }

    public int getMaxBinaryLiteralLength() throws SQLException {
        // Zero is returned for every size and count limit below. In JDBC, zero means no limit or
        // unknown.
        return 0;
    }

    public int getMaxCharLiteralLength() throws SQLException {
        return 0;
    }

    public int getMaxColumnNameLength() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInGroupBy() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInIndex() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInOrderBy() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInSelect() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInTable() throws SQLException {
        return 0;
    }

    public int getMaxConnections() throws SQLException {
        return 0;
    }

    public int getMaxCursorNameLength() throws SQLException {
        return 0;
    }

    public int getMaxIndexLength() throws SQLException {
        return 0;
    }

    public int getMaxSchemaNameLength() throws SQLException {
        return 0;
    }

    public int getMaxProcedureNameLength() throws SQLException {
        return 0;
    }

    public int getMaxCatalogNameLength() throws SQLException {
        return 0;
    }

    public int getMaxRowSize() throws SQLException {
        return 0;
    }

    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        return false;
    }

    public int getMaxStatementLength() throws SQLException {
        return 0;
    }

    public int getMaxStatements() throws SQLException {
        return 0;
    }

    public int getMaxTableNameLength() throws SQLException {
        return 0;
    }

    public int getMaxTablesInSelect() throws SQLException {
        return 0;
    }

    public int getMaxUserNameLength() throws SQLException {
        return 0;
    }

    public boolean supportsTransactions() throws SQLException {
        // Transactions are reported as covering both data definition and data manipulation, and
        // data definition neither commits nor is ignored.
        return true;
    }

    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        return true;
    }

    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        return false;
    }

    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        return false;
    }

    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        return false;
    }

    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        // Procedure and procedure-column listings are refused.
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        // The types array is flattened to one comma-joined string, so this request carries four
        // strings: catalog, schema pattern, table pattern and types.
        return query(RequestType.DATABASE_META_DATA_GET_TABLES, catalog, schemaPattern, tableNamePattern, join(types));
    }

    public ResultSet getSchemas() throws SQLException {
        // Sends no arguments. Only this no-argument form of getSchemas reaches the server, and the
        // filtered form below throws.
        return query(RequestType.DATABASE_META_DATA_GET_SCHEMAS);
    }

    public ResultSet getCatalogs() throws SQLException {
        return query(RequestType.DATABASE_META_DATA_GET_CATALOGS);
    }

    public ResultSet getTableTypes() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        // The four strings go to the server in JDBC argument order: catalog, schema pattern, table
        // pattern, column pattern.
        return query(RequestType.DATABASE_META_DATA_GET_COLUMNS, catalog, schemaPattern, tableNamePattern, columnNamePattern);
    }

    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        // Table privileges go to the server with three strings, while column privileges above are
        // refused.
        return query(RequestType.DATABASE_META_DATA_GET_TABLE_PRIVILEGES, catalog, schemaPattern, tableNamePattern);
    }

    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        // Also backs hasUserDefinedPrimaryKey, which passes a null catalog and keeps only whether
        // a row exists.
        return query(RequestType.DATABASE_META_DATA_GET_PRIMARY_KEYS, catalog, schema, table);
    }

    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        // Imported and exported keys share the three-string layout and differ only in request
        // type. getCrossReference, which would combine both, is refused.
        return query(RequestType.DATABASE_META_DATA_GET_IMPORTED_KEYS, catalog, schema, table);
    }

    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        return query(RequestType.DATABASE_META_DATA_GET_EXPORTED_KEYS, catalog, schema, table);
    }

    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getTypeInfo() throws SQLException {
        // Sends no arguments, so the server alone decides which types are listed.
        return query(RequestType.DATABASE_META_DATA_GET_TYPE_INFO);
    }

    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        // The two booleans travel as the strings "true" or "false", for five string arguments in
        // all. The request type is GET_INDEX_INFO, not a DATABASE_META_DATA constant.
        return query(RequestType.GET_INDEX_INFO, catalog, schema, table, String.valueOf(unique), String.valueOf(approximate));
    }

    public boolean ownUpdatesAreVisible(int level) throws SQLException {
        // The visibility and change-detection answers below are false for every result set type
        // passed in.
        return false;
    }

    public boolean ownDeletesAreVisible(int level) throws SQLException {
        return false;
    }

    public boolean ownInsertsAreVisible(int level) throws SQLException {
        return false;
    }

    public boolean othersUpdatesAreVisible(int level) throws SQLException {
        return false;
    }

    public boolean othersDeletesAreVisible(int level) throws SQLException {
        return false;
    }

    public boolean othersInsertsAreVisible(int level) throws SQLException {
        return false;
    }

    public boolean updatesAreDetected(int level) throws SQLException {
        return false;
    }

    public boolean deletesAreDetected(int level) throws SQLException {
        return false;
    }

    public boolean insertsAreDetected(int level) throws SQLException {
        return false;
    }

    public boolean supportsBatchUpdates() throws SQLException {
        // Batch updates are reported as supported, while savepoints and multiple open results
        // below are not.
        return true;
    }

    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsSavepoints() throws SQLException {
        return false;
    }

    public boolean supportsNamedParameters() throws SQLException {
        return false;
    }

    public boolean supportsMultipleOpenResults() throws SQLException {
        return false;
    }

    public boolean supportsGetGeneratedKeys() throws SQLException {
        // Generated keys are reported as retrievable, but generatedKeyAlwaysReturned below answers
        // false.
        return true;
    }

    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean locatorsUpdateCopy() throws SQLException {
        // Large-object locators are reported to update a copy.
        return true;
    }

    public boolean supportsStatementPooling() throws SQLException {
        return false;
    }

    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        // The catalog-and-pattern form of getSchemas is refused, so callers must use the
        // no-argument form.
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        return false;
    }

    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        return false;
    }

    public ResultSet getClientInfoProperties() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        // Function and function-column listings are refused, as are pseudo-column listings after
        // them.
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean generatedKeyAlwaysReturned() throws SQLException {
        return false;
    }
}
