/*
 * Maps a java.sql.Types code to its constant name by reflection.
 */
package com.ralnovik.jdbc;

import java.lang.reflect.Field;
import java.sql.Types;

public class CloudSQLTypesHelper
{
	/** java.sql.Types 中的类型名 */
	public final static String getDisplayName(int type)
	{
		// Returns the name of the first public field of java.sql.Types whose value equals type,
		// e.g. 4 gives INTEGER. No match, or an access failure, gives UNKNOWN.
		for (Field field : Types.class.getFields())
		{
			try
			{
				if (field.getInt(null) == type)
				{
					return field.getName();
				}
			}
			catch (IllegalAccessException e)
			{
				break;
			}
		}
		return "UNKNOWN";
	}
}
