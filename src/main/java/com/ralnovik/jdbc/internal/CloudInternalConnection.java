/*
 * Extends the JDBC Connection interface and adds no members of its own.
 */
package com.ralnovik.jdbc.internal;

import java.sql.Connection;

public interface CloudInternalConnection extends Connection {
}
