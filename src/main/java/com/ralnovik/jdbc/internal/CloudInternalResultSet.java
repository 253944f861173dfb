/*
 * Extends ResultSet with getObject overloads that take an explicit column type code, and with
 * getBfile readers that return a CloudClientBfile by column index or column label.
 */
package com.ralnovik.jdbc.internal;

import com.ralnovik.jdbc.bfile.CloudClientBfile;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface CloudInternalResultSet extends ResultSet {
	
	Object getObject(int columnIndex, int columnType) throws SQLException;
	
	Object getObject(String columnLabel, int columnType) throws SQLException;
	
	CloudClientBfile getBfile(int columnIndex) throws SQLException;
	
	CloudClientBfile getBfile(String columnLabel) throws SQLException;

}
