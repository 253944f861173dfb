/*
 * Converts errors into SQLException instances. The wrapping overloads return an existing
 * SQLException unchanged and wrap any other Throwable as its cause. Errors sent over a stream are
 * read as two UTF strings, and a batch error whose first line holds "##"-delimited result codes
 * becomes a BatchUpdateException.
 */
package com.ralnovik.jdbc;

import java.io.DataInput;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.text.MessageFormat;

public class SQLExceptionFactory
{
	public static SQLException build(String message, Throwable t)
	{
		if (t instanceof SQLException)
		{
			return (SQLException)t;
		}
		SQLException sqlException = new SQLException(message);
		sqlException.initCause(t);
		return sqlException;
	}
	
	/**
	 * The message is a MessageFormat pattern: ("Table {0} missing", "t1") gives "Table t1
	 * missing". A call with a String and a single Throwable binds to the overload above, not this
	 * one.
	 */
	public static SQLException build(String message, Object... args)
	{
		message = MessageFormat.format(message, args);
		return new SQLException(message);
	}
	
	public static SQLException build(Throwable t)
	{
		if (t instanceof SQLException)
		{
			return (SQLException)t;
		}
		SQLException sqlException = new SQLException("Unknown");
		sqlException.initCause(t);
		return sqlException;
	}
	
	public static SQLException build(Throwable t, long sessionTime, long sessionSequence)
	{
		if (t instanceof SQLException)
		{
			return (SQLException)t;
		}
		// The session time and sequence are put in the message so the wrapped error can be traced
		// back to its session.
		SQLException sqlException = new SQLException("Unknown: " + sessionTime + ", "+ sessionSequence);
		sqlException.initCause(t);
		return sqlException;
	}
	
	public static SQLException build(DataInput input)
	{
		try
		{
			// Reads the error code and then the stack, in that order, and joins them with a
			// newline. Any read failure becomes an "Unknown" SQLException wrapping that failure.
			String errorCode = input.readUTF();
			String errorStack = input.readUTF();
			return new SQLException(errorCode + "\n" + errorStack);
		}
		catch (Throwable t)
		{
			return build(t);
		}
	}
	
	public static SQLException buildBatchUpdateException(SQLException e)
	{
		//convert to batch update exception
		try
		{
			String errorStack = e.getMessage();
			// Takes the text between the first and last "##" of the first line.
			// "ERR##1,1,-3##\r\nstack" gives codes [1, 1, -3]. The offsets come from the line,
			// which is a prefix of the full message, so they also index the full message.
			String line = errorStack.substring(0, errorStack.indexOf("\r\n"));
			String resultString = errorStack.substring(line.indexOf("##")+2, line.lastIndexOf("##"));
			String[] results = resultString.split(",");
			int[] resultCodes = new int[results.length];
			for (int i=0;i<results.length;i++)
			{
				resultCodes[i] = Integer.parseInt(results[i]);
			}
			return new BatchUpdateException(errorStack, resultCodes);
		}
		catch (Throwable t)
		{
			// no batch results in the message: the database's own exception
			return e;
		}
	}
}
