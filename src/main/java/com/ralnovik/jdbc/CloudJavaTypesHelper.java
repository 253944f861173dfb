/*
 * Maps the CloudJavaTypes codes to display names and back, and decides which java.sql.Types codes
 * may be read as each Java type. isConvertible is the single entry point for the conversion check:
 * it picks one canConvertTo method by the Java type and passes it the SQL type code.
 * getConvertError builds the matching message from both display names, taking the SQL name from
 * CloudSQLTypesHelper. The class holds no state beyond the message pattern, and every method is
 * static.
 */
package com.ralnovik.jdbc;

import java.sql.Types;
import java.text.MessageFormat;

public class CloudJavaTypesHelper
{
	/**
	 * MessageFormat pattern: {0} takes the SQL type's display name and {1} the Java type's.
	 */
	private static String CONVERSION_ERROR = "Can not convert sql type {0} to java type {1}";
	
	/**
	 * Returns the label for a CloudJavaTypes code; CLOUD_TYPE_MAX and any other unlisted code give
	 * UNKNOWN. getTypeValue depends on these labels, so changing one changes which names it
	 * accepts.
	 */
	public final static String getDisplayName(int type)
	{
		switch(type)
		{
			case CloudJavaTypes.ARRAY:
				return "ARRAY";
			case CloudJavaTypes.ASCII_STREAM:
				return "ASCII STREAM";
			case CloudJavaTypes.BIG_DECIMAL:
				return "BIG DECIMAL";
			case CloudJavaTypes.BINARY_STREAM:
				return "BINARY STREAM";
			case CloudJavaTypes.BFILE:
				return "BFILE";
			case CloudJavaTypes.BLOB:
				return "BLOB";
			case CloudJavaTypes.BOOLEAN:
				return "BOOLEAN";
			case CloudJavaTypes.BYTE:
				return "BYTE";
			case CloudJavaTypes.BYTES:
				return "BYTES";
			case CloudJavaTypes.CHARACTER_STREAM:
				return "CHARACTER STREAM";
			case CloudJavaTypes.CLOB:
				return "CLOB";
			case CloudJavaTypes.DATE:
				return "DATE";
			case CloudJavaTypes.DOUBLE:
				return "DOUBLE";
			case CloudJavaTypes.FLOAT:
				return "FLOAT";
			case CloudJavaTypes.INT:
				return "INT";
			case CloudJavaTypes.LONG:
				return "LONG";
			case CloudJavaTypes.N_CHARACTER_STREAM:
				return "NCHARACTER STREAM";
			case CloudJavaTypes.N_CLOB:
				return "NCLOB";				
			case CloudJavaTypes.N_STRING:
				return "NSTRING";
			case CloudJavaTypes.OBJECT:
				return "OBJECT";
			case CloudJavaTypes.REF:
				return "REF";
			case CloudJavaTypes.ROW_ID:
				return "ROW ID";
			case CloudJavaTypes.SHORT:
				return "SHORT";
			case CloudJavaTypes.SQL_XML:
				return "SQL XML";
			case CloudJavaTypes.STRING:
				return "STRING";
			case CloudJavaTypes.TIME:
				return "TIME";
			case CloudJavaTypes.TIMESTAMP:
				return "TIMESTAMP";
			case CloudJavaTypes.UNICODE_STREAM:
				return "UNICODE STREAM";
			case CloudJavaTypes.URL:
				return "URL";
			default:
				return "UNKNOWN";
		}
	}
	
	/**
	 * Reverse of getDisplayName: compares typeName with each label in turn, exactly and
	 * case-sensitively. BIG DECIMAL gives 2, while BigDecimal or null gives CLOUD_TYPE_MAX.
	 */
	public final static int getTypeValue(String typeName)
	{
		// Default result when no label matches.
		int typeValue = CloudJavaTypes.CLOUD_TYPE_MAX;
		
		if(getDisplayName(CloudJavaTypes.ARRAY).equals(typeName))
		{
			return CloudJavaTypes.ARRAY;
		}
		
		if(getDisplayName(CloudJavaTypes.ASCII_STREAM).equals(typeName))
		{
			return CloudJavaTypes.ASCII_STREAM;
		}
		
		if(getDisplayName(CloudJavaTypes.BIG_DECIMAL).equals(typeName))
		{
			return CloudJavaTypes.BIG_DECIMAL;
		}
		
		if(getDisplayName(CloudJavaTypes.BINARY_STREAM).equals(typeName))
		{
			return CloudJavaTypes.BINARY_STREAM;
		}
		
		if(getDisplayName(CloudJavaTypes.BLOB).equals(typeName))
		{
			return CloudJavaTypes.BLOB;
		}
		
		if(getDisplayName(CloudJavaTypes.BOOLEAN).equals(typeName))
		{
			return CloudJavaTypes.BOOLEAN;
		}
		
		if(getDisplayName(CloudJavaTypes.BYTE).equals(typeName))
		{
			return CloudJavaTypes.BYTE;
		}
		
		if(getDisplayName(CloudJavaTypes.BYTES).equals(typeName))
		{
			return CloudJavaTypes.BYTES;
		}
		
		if(getDisplayName(CloudJavaTypes.CHARACTER_STREAM).equals(typeName))
		{
			return CloudJavaTypes.CHARACTER_STREAM;
		}
		
		if(getDisplayName(CloudJavaTypes.CLOB).equals(typeName))
		{
			return CloudJavaTypes.CLOB;
		}
		
		if(getDisplayName(CloudJavaTypes.DATE).equals(typeName))
		{
			return CloudJavaTypes.DATE;
		}
		
		if(getDisplayName(CloudJavaTypes.DOUBLE).equals(typeName))
		{
			return CloudJavaTypes.DOUBLE;
		}
		
		if(getDisplayName(CloudJavaTypes.FLOAT).equals(typeName))
		{
			return CloudJavaTypes.FLOAT;
		}
		
		if(getDisplayName(CloudJavaTypes.INT).equals(typeName))
		{
			return CloudJavaTypes.INT;
		}
		
		if(getDisplayName(CloudJavaTypes.LONG).equals(typeName))
		{
			return CloudJavaTypes.LONG;
		}
		
		if(getDisplayName(CloudJavaTypes.N_CHARACTER_STREAM).equals(typeName))
		{
			return CloudJavaTypes.N_CHARACTER_STREAM;
		}
		
		if(getDisplayName(CloudJavaTypes.N_CLOB).equals(typeName))
		{
			return CloudJavaTypes.N_CLOB;
		}
		
		if(getDisplayName(CloudJavaTypes.N_STRING).equals(typeName))
		{
			return CloudJavaTypes.N_STRING;
		}
		
		if(getDisplayName(CloudJavaTypes.OBJECT).equals(typeName))
		{
			return CloudJavaTypes.OBJECT;
		}
		
		if(getDisplayName(CloudJavaTypes.REF).equals(typeName))
		{
			return CloudJavaTypes.REF;
		}
		
		if(getDisplayName(CloudJavaTypes.ROW_ID).equals(typeName))
		{
			return CloudJavaTypes.ROW_ID;
		}
		
		if(getDisplayName(CloudJavaTypes.SHORT).equals(typeName))
		{
			return CloudJavaTypes.SHORT;
		}
		
		if(getDisplayName(CloudJavaTypes.SQL_XML).equals(typeName))
		{
			return CloudJavaTypes.SQL_XML;
		}
		
		if(getDisplayName(CloudJavaTypes.STRING).equals(typeName))
		{
			return CloudJavaTypes.STRING;
		}
		
		if(getDisplayName(CloudJavaTypes.TIME).equals(typeName))
		{
			return CloudJavaTypes.TIME;
		}
		
		if(getDisplayName(CloudJavaTypes.TIMESTAMP).equals(typeName))
		{
			return CloudJavaTypes.TIMESTAMP;
		}
		
		if(getDisplayName(CloudJavaTypes.UNICODE_STREAM).equals(typeName))
		{
			return CloudJavaTypes.UNICODE_STREAM;
		}
		
		if(getDisplayName(CloudJavaTypes.URL).equals(typeName))
		{
			return CloudJavaTypes.URL;
		}
		
		return typeValue;
	}
	
	/**
	 * Each canConvertTo method takes a java.sql.Types code, not a CloudJavaTypes code, and answers
	 * true only for the codes it lists.
	 */
	public static boolean canConvertToArray(int sourceType)
	{
		if(sourceType == Types.ARRAY)
		{
			return true;
		}
		
		return false;
	}
	
	public static boolean canConvertToAsciiStream(int sourceType)
	{
		// Only the long character types and CLOB can be streamed as ASCII; plain CHAR and VARCHAR
		// give false.
		if(sourceType == Types.CLOB || sourceType == Types.LONGVARCHAR
			|| sourceType == Types.LONGNVARCHAR)
		{
			return true;
		}
		
		return false;
	}
	
	public static boolean canConvertToBigDecimal(int sourceType)
	{
		// Every numeric SQL type qualifies; character types such as VARCHAR do not, unlike for int
		// and long.
		switch(sourceType)
		{
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:				
				return true;
		}
		
		return false;
	}
	
	public static boolean canConvertToBinaryStream(int sourceType)
	{
		// OTHER is accepted for binary streams, byte arrays and BFILE alike, alongside the binary
		// large types.
		if(sourceType == Types.OTHER || sourceType == Types.BLOB
			|| sourceType == Types.LONGVARBINARY)
		{
			return true;
		}
		
		return false;
	}
	
	public static boolean canConvertToBfile(int sourceType)
	{
		if(sourceType == Types.OTHER)
		{
			return true;
		}
		
		return false;
	}
	
	public static boolean canConvertToBlob(int sourceType)
	{
		// VARBINARY and BINARY are not accepted here, though canConvertToBytes accepts them.
		if(sourceType == Types.BLOB || sourceType == Types.LONGVARBINARY)
		{
			return true;
		}
		
		return false;
	}
	
	public static boolean canConvertToBoolean(int sourceType)
	{
		if(sourceType == Types.BOOLEAN)
		{
			return true;
		}
		
		return false;
	}
	
	public static boolean canConvertToByte(int sourceType)
	{
		// BOOLEAN and BINARY count as byte sources besides TINYINT; SMALLINT and wider types do
		// not.
		if(sourceType == Types.BINARY || sourceType == Types.BOOLEAN
			|| sourceType == Types.TINYINT)
		{
			return true;
		}
		
		return false;
	}
	
	public static boolean canConvertToBytes(int sourceType)
	{
		if(sourceType == Types.BINARY || sourceType == Types.VARBINARY
			|| sourceType == Types.LONGVARBINARY || sourceType == Types.BLOB
			|| sourceType == Types.OTHER)
		{
			return true;
		}
		
		return false;
	}
	
	public static boolean canConvertToCharacterStream(int sourceType)
	{
		if(sourceType == Types.CLOB || sourceType == Types.LONGNVARCHAR
			|| sourceType == Types.LONGVARCHAR)
		{
			return true;
		}
		
		return false;
	}
	
	public static boolean canConvertToClob(int sourceType)
	{
		// Unlike the character stream check, LONGVARCHAR is not accepted as a CLOB source.
		if(sourceType == Types.CLOB || sourceType == Types.LONGNVARCHAR)
		{
			return true;
		}
		
		return false;
	}
	
	public static boolean canConvertToDate(int sourceType)
	{
		// DATE, TIME and TIMESTAMP all convert to one another; canConvertToTime and
		// canConvertToTimestamp accept the same three codes.
		if(sourceType == Types.DATE || sourceType == Types.TIME
			|| sourceType == Types.TIMESTAMP)
		{
			return true;
		}
		
		return false;
	}
	
	public static boolean canConvertToDouble(int sourceType)
	{
		// Float and double accept the same nine numeric codes; neither accepts BOOLEAN or
		// character types.
		if(sourceType == Types.DOUBLE || sourceType == Types.NUMERIC
			|| sourceType == Types.DECIMAL
			|| sourceType == Types.FLOAT || sourceType == Types.REAL 
			|| sourceType == Types.INTEGER || sourceType == Types.BIGINT
			|| sourceType == Types.SMALLINT || sourceType == Types.TINYINT)
		{
			return true;
		}
		
		return false;
	}
	
	public static boolean canConvertToFloat(int sourceType)
	{
		if(sourceType == Types.FLOAT || sourceType == Types.NUMERIC
			|| sourceType == Types.DECIMAL
			|| sourceType == Types.DOUBLE || sourceType == Types.REAL
			|| sourceType == Types.INTEGER || sourceType == Types.BIGINT
			|| sourceType == Types.SMALLINT || sourceType == Types.TINYINT)
		{
			return true;
		}
		
		return false;
	}
	
	public static boolean canConvertToInt(int sourceType)
	{
		// int is the widest check: besides every numeric code it accepts BOOLEAN, VARCHAR and
		// CHAR, so a VARCHAR column passes here while canConvertToDouble refuses it.
		if(sourceType == Types.INTEGER || sourceType == Types.NUMERIC
			|| sourceType == Types.DECIMAL
			|| sourceType == Types.DOUBLE || sourceType == Types.REAL
			|| sourceType == Types.FLOAT || sourceType == Types.BIGINT
			|| sourceType == Types.SMALLINT || sourceType == Types.TINYINT
			|| sourceType == Types.BOOLEAN || sourceType == Types.VARCHAR
			|| sourceType == Types.CHAR)
		{
			return true;
		}
		
		return false;
	}
	
	public static boolean canConvertToLong(int sourceType)
	{
		// Same set as int except BOOLEAN, which long does not accept.
		if(sourceType == Types.BIGINT || sourceType == Types.NUMERIC
			|| sourceType == Types.DECIMAL
			|| sourceType == Types.DOUBLE || sourceType == Types.REAL
			|| sourceType == Types.FLOAT || sourceType == Types.INTEGER
			|| sourceType == Types.SMALLINT || sourceType == Types.TINYINT
			|| sourceType == Types.VARCHAR || sourceType == Types.CHAR)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * The national-character targets and URL always return false, whatever the source.
	 */
	public static boolean canConvertToNCharacterStream(int sourceType)
	{
		return false;
	}
	
	public static boolean canConvertToNCob(int sourceType)
	{
		return false;
	}
	
	public static boolean canConvertToNString(int sourceType)
	{
		return false;
	}
	
	public static boolean canConvertToRef(int sourceType)
	{
		if(sourceType == Types.REF)
		{
			return true;
		}
		
		return false;
	}
	
	public static boolean canConvertToRowId(int sourceType)
	{
		if(sourceType == Types.ROWID)
		{
			return true;
		}
		
		return false;
	}
	
	public static boolean canConvertToShort(int sourceType)
	{
		// Only SMALLINT, TINYINT and INTEGER are accepted; BIGINT and the decimal types are
		// refused for short.
		if(sourceType == Types.SMALLINT || sourceType == Types.TINYINT
			|| sourceType == Types.INTEGER)
		{
			return true;
		}
		
		return false;
		
	}
	
	public static boolean canConvertToSQLXML(int sourceType)
	{
		if(sourceType == Types.SQLXML)
		{
			return true;
		}
		
		return false;
	}
	
	public static boolean canConvertToString(int sourceType)
	{
		// Any SQL type can be read as a string.
		return true;
	}
	
	public static boolean canConvertToTime(int sourceType)
	{
		if(sourceType == Types.TIME || sourceType == Types.TIMESTAMP
			|| sourceType == Types.DATE)
		{
			return true;
		}
		
		return false;
	}
	
	public static boolean canConvertToTimestamp(int sourceType)
	{
		if(sourceType == Types.TIMESTAMP || sourceType == Types.TIME
			|| sourceType == Types.DATE)
		{
			return true;
		}
		
		return false;
	}
	
	public static boolean canConvertToUnicodeStream(int sourceType)
	{
		if(sourceType == Types.CLOB || sourceType == Types.LONGNVARCHAR
			|| sourceType == Types.LONGVARCHAR)
		{
			return true;
		}
		
		return false;
	}
	
	public static boolean canConvertToURL(int sourceType)
	{
		return false;
	}
	
	/**
	 * Dispatches on the Java type, the second argument. OBJECT accepts every SQL type, and any
	 * code without a case, CLOUD_TYPE_MAX included, gives false. isConvertible(Types.VARCHAR,
	 * CloudJavaTypes.INT) is true via canConvertToInt, while isConvertible(Types.VARCHAR,
	 * CloudJavaTypes.DOUBLE) is false.
	 */
	public final static boolean isConvertible(int sqlType, int javaType)
	{
		switch(javaType)
		{
			case CloudJavaTypes.ARRAY:
				return canConvertToArray(sqlType);
			case CloudJavaTypes.ASCII_STREAM:
				return canConvertToAsciiStream(sqlType);
			case CloudJavaTypes.BIG_DECIMAL:
				return canConvertToBigDecimal(sqlType);
			case CloudJavaTypes.BINARY_STREAM:
				return canConvertToBinaryStream(sqlType);
			case CloudJavaTypes.BFILE:
				return canConvertToBfile(sqlType);
			case CloudJavaTypes.BLOB:
				return canConvertToBlob(sqlType);
			case CloudJavaTypes.BOOLEAN:
				return canConvertToBoolean(sqlType);
			case CloudJavaTypes.BYTE:
				return canConvertToByte(sqlType);
			case CloudJavaTypes.BYTES:
				return canConvertToBytes(sqlType);
			case CloudJavaTypes.CHARACTER_STREAM:
				return canConvertToCharacterStream(sqlType);
			case CloudJavaTypes.CLOB:
				return canConvertToClob(sqlType);
			case CloudJavaTypes.DATE:
				return canConvertToDate(sqlType);
			case CloudJavaTypes.DOUBLE:
				return canConvertToDouble(sqlType);
			case CloudJavaTypes.FLOAT:
				return canConvertToFloat(sqlType);
			case CloudJavaTypes.INT:
				return canConvertToInt(sqlType);
			case CloudJavaTypes.LONG:
				return canConvertToLong(sqlType);
			case CloudJavaTypes.N_CHARACTER_STREAM:
				return canConvertToNCharacterStream(sqlType);
			case CloudJavaTypes.N_CLOB:
				return canConvertToNCob(sqlType);
			case CloudJavaTypes.N_STRING:
				return canConvertToNString(sqlType);
			case CloudJavaTypes.OBJECT:
				return true;
			case CloudJavaTypes.REF:
				return canConvertToRef(sqlType);
			case CloudJavaTypes.ROW_ID:
				return canConvertToRowId(sqlType);
			case CloudJavaTypes.SHORT:
				return canConvertToShort(sqlType);
			case CloudJavaTypes.SQL_XML:
				return canConvertToSQLXML(sqlType);
			case CloudJavaTypes.STRING:
				return canConvertToString(sqlType);
			case CloudJavaTypes.TIME:
				return canConvertToTime(sqlType);
			case CloudJavaTypes.TIMESTAMP:
				return canConvertToTimestamp(sqlType);
			case CloudJavaTypes.UNICODE_STREAM:
				return canConvertToUnicodeStream(sqlType);
			case CloudJavaTypes.URL:
				return canConvertToURL(sqlType);
			default:
				return false;
		}
	}
	
	/**
	 * Takes the same argument order as isConvertible. For (Types.DATE, CloudJavaTypes.INT) the
	 * message ends in "to java type INT", with the SQL name supplied by CloudSQLTypesHelper.
	 */
	public final static String getConvertError(int sqlType, int javaType)
	{
		String sqlTypeName = CloudSQLTypesHelper.getDisplayName(sqlType);
		
		String javaTypeName = getDisplayName(javaType);
		
		String error = MessageFormat.format(CONVERSION_ERROR, sqlTypeName, javaTypeName);
		
		return error;
	}
}
