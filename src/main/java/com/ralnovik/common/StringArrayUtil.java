/*
 * Serializes a string array, allowing both a null array and null elements, to bytes, and reads it
 * back from a DataInput. The layout is a null flag, then an int count, then for each element a
 * null flag followed by its writeUTF text when present. toBytesNullable and readNullable must keep
 * this layout in step, and both wrap any failure in a RuntimeException.
 */
package com.ralnovik.common;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;

public class StringArrayUtil
{
    public static byte[] toBytesNullable(String[] ss)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream daos = new DataOutputStream(baos);
            if (ss == null)
            {
                daos.writeBoolean(true);
                // A null array is encoded as the single true flag, with no count after it.
                return baos.toByteArray();
            }

            daos.writeBoolean(false); // not null
            int length = ss.length;
            daos.writeInt(length);
            for (int i = 0; i < length; i++)
            {
                boolean isNull = (ss[i] == null);
                daos.writeBoolean(isNull);
                if (!isNull)
                    daos.writeUTF(ss[i]);
            }
            return baos.toByteArray();
        }
        catch (Throwable t)
        {
            throw new RuntimeException(t);
        }
    }
    
    public static String[] readNullable(DataInput input)
    {
        try
        {
            boolean isNull = input.readBoolean();
            if (isNull)
                return null;
            
            int length = input.readInt();
            // A negative count read from corrupt input makes this allocation throw, and the
            // failure surfaces as a RuntimeException.
            String[] ss = new String[length];
            for (int i = 0; i < length; i++)
            {
                isNull = input.readBoolean();
                if (!isNull)
                    ss[i] = input.readUTF();
            }
            return ss;
        }
        catch (Throwable t)
        {
            throw new RuntimeException(t);
        }
    }
}
