/*
 * Gives each value type a one-byte code, numbered 0 through 46 in sequence, with OTHER at -1.
 * Since the codes are bytes, any new one must fall within -128 to 127. Renumbering an existing
 * code changes what that byte means to anything storing or sending it.
 */
package com.ralnovik.jdbc;

public interface CloudTypes {
	byte INTEGER = 0;
	byte CHAR = 1;
	byte VARCHAR = 2;
	byte FLOAT = 3;
	byte DOUBLE = 4;
	
	byte DATE = 5;
	byte TIME = 6;
	byte TIMESTAMP = 7;

	byte BOOLEAN = 8;
	byte ARRAY = 9;

	byte TINY_DECIMAL = 10;
	byte SMALL_DECIMAL = 11;
	byte BIG_DECIMAL = 12;
	byte SINGLE_CHAR = 13;

	byte BINARY = 14;

	byte VARBINARY = 15;

	byte SINGLE_BYTE = 16;

	byte LONG = 17;

	byte INTERVAL = 18;

	byte REVERSE = 19;

	byte BLOB = 20;
	byte CLOB = 21;

	byte LONGVARBINARY = 22;
	byte LONGVARCHAR = 23;

	byte ROWID = 24;

	byte BIG_INTEGER = 25;
	byte SMALL_INTEGER = 26;
	byte TINY_INTEGER = 27;

	byte DAY_TIME_INTERVAL = 28;
	byte YEAR_MONTH_INTERVAL = 29;
	
	byte TIME_INTERVAL = 30;
	
	byte PAIR = 31;
	
	byte BYTE = 32;
	
	byte BFILE = 33;
	
	byte INTS = 34;
	
	byte JAVA_STRING = 35;
	
	byte X1_LONG = 36;
	byte X2_LONG = 37;
	byte X_LONG = 38;
	
	byte X_BYTES = 39;
	
	byte RANGE_STRING = 40;
	
	byte DEFAULT = 41;
	byte RANK = 42;
	
	byte COLLECTOR_SELECTION = 43;
	
	byte GROUPING = 44;
	
	byte NULL = 45;
	
	byte NOTHING = 46;

	byte OTHER = -1;
}
