/*
 * Integer codes for the Java value types a column can be read as;
 * CloudJavaTypesHelper.isConvertible checks them against java.sql.Types codes and getDisplayName
 * turns them into names.
 */
package com.ralnovik.jdbc;

public interface CloudJavaTypes
{
	public static final int ARRAY = 0;
	public static final int ASCII_STREAM = 1;
	public static final int BIG_DECIMAL = 2;
	public static final int BINARY_STREAM = 3;
	public static final int BLOB = 4;
	public static final int BOOLEAN = 5;
	public static final int BYTE = 6;
	public static final int BYTES = 7;
	public static final int CHARACTER_STREAM = 8;
	public static final int CLOB = 9;
	public static final int DATE = 10;
	public static final int DOUBLE = 11;
	public static final int FLOAT = 12;
	public static final int INT = 13;
	public static final int LONG = 14;
	public static final int N_CHARACTER_STREAM = 15;
	public static final int N_CLOB = 16;
	public static final int N_STRING = 17;
	public static final int OBJECT = 18;
	public static final int REF = 19;
	public static final int ROW_ID = 20;
	public static final int SHORT = 21;
	public static final int SQL_XML = 22;
	public static final int STRING = 23;
	public static final int TIME = 24;
	public static final int TIMESTAMP = 25;
	public static final int UNICODE_STREAM = 26;
	public static final int URL = 27;
	
	/**
	 * Sits just past the 0 to 27 run and is what getTypeValue returns for a name it does not know;
	 * getDisplayName and isConvertible treat it as unknown.
	 */
	public static final int CLOUD_TYPE_MAX = 28;
	
//	Added types
	public static final int BFILE = 29;
}
