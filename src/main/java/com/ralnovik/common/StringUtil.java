/*
 * Writes and reads nullable strings and string arrays over DataOutput and DataInput, and adds two
 * small text helpers. A string is a boolean null flag followed, when not null, by its writeUTF
 * text. An array is a null flag, an int count, then each element in that single-string form, so
 * writeArray produces the same bytes as StringArrayUtil.toBytesNullable. Every stream failure is
 * rethrown wrapped in a RuntimeException.
 */
package com.ralnovik.common;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.StringTokenizer;

public class StringUtil
{
    public static String read(DataInput input)
    {
        try
        {
            boolean isNull = input.readBoolean();
            return isNull ? null : input.readUTF();
        }
        catch (Throwable t)
        {
            throw new RuntimeException(t);
        }
    }
    
    public static void write(DataOutput output, String s)
    {
        try
        {
            boolean isNull = (s == null);
            output.writeBoolean(isNull);
            if (isNull)
                return;
            
            output.writeUTF(s);
        }
        catch (Throwable t)
        {
            throw new RuntimeException(t);
        }
    }
    
    public static String[] readArray(DataInput input)
    {
        try
        {
            String[] ss;
            boolean isNull = input.readBoolean();
            if (isNull)
                return null;
            
            int size = input.readInt();
            ss = new String[size];
            for (int i = 0; i < size; i++)
                ss[i] = read(input);
            
            return ss;
        }
        catch (Throwable t)
        {
            throw new RuntimeException(t);
        }
    }
    
    public static void writeArray(DataOutput output, String[] ss)
    {
        try
        {
            boolean isNull = (ss == null);
            output.writeBoolean(isNull);
            if (isNull)
                return;
            
            int size = ss.length;
            output.writeInt(size);
            for (int i = 0; i < size; i++)
                write(output, ss[i]);
        }
        catch (Throwable t)
        {
            throw new RuntimeException(t);
        }
    }
    
    /**
     * Scans backwards past trailing whitespace and returns true only if the first other character
     * is ';'. For example, "select 1; \n" gives true and "a;b" gives false. Null, empty and
     * all-whitespace input give false.
     */
    public static boolean isEndWithSemicolon(String sql)
    {
        if (sql == null)
            return false;
        
        char c;
        int length = sql.length();
        
        for (int i = length - 1; i >= 0; i--)
        {
            c = sql.charAt(i);
            if (Character.isWhitespace(c))
                continue;
            
            if (c == ';')
                return true;
            
            return false;
        }
        
        return false;
    }
    
    /**
     * Parses either a single integer or an inclusive range written "low-high". For example, "7"
     * gives {7} and "3-5" gives {3,4,5}.
     */
    public static int[] toInts(String text)
    {
        StringTokenizer tokenizer = new StringTokenizer(text, "-");
        int count = tokenizer.countTokens();
        if (count == 1)
            return new int[] {Integer.parseInt(tokenizer.nextToken())}; 
        
        if (count == 2)
        {
            int low = Integer.parseInt(tokenizer.nextToken());
            int high = Integer.parseInt(tokenizer.nextToken());
            if (low > high)
                throw new RuntimeException("Invalid range");
            
            // The size is inclusive of both ends: for 3-5 it is 5 - 3 + 1 = 3.
            int size = high - low + 1;
            int[] ints = new int[size];
            for (int i = 0; i < size; i++)
                ints[i] = low + i;
            
            return ints;
        }
        else
            throw new RuntimeException("Invalid number range");
    }
}
