/*
 * Extends PreparedStatement with one extra setter that binds a CloudBfile value to a parameter
 * index.
 */
package com.ralnovik.jdbc.internal;

import com.ralnovik.jdbc.bfile.CloudBfile;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface CloudInternalPreparedStatement extends PreparedStatement {
	
	void setBfile(int parameterIndex, CloudBfile bfile) throws SQLException;
}
