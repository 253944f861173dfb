/*
 * Extends the JDBC Statement interface and adds no members of its own.
 */
package com.ralnovik.jdbc.internal;

import java.sql.Statement;

public interface CloudInternalStatement extends Statement {
}
