package com.ralnovik.common;

public class X2LongUtil
{
    public static String toString(long valHeap, long valHeapLow, byte size, char[] exception)
    {
        if (exception != null)
            return new String(exception);

        StringBuilder builder = new StringBuilder();
        String vheaps = Long.toHexString(valHeap);
        int padLen = 16 - vheaps.length();

        for (int i = 0; i < padLen; i++)
            builder.append('0');

        builder.append(vheaps);

        padLen = 16 - size;
        for (int i = 0; i < padLen; i++)
            builder.append('0');

        vheaps = Long.toHexString(valHeapLow);

        builder.append(vheaps);

        return builder.toString();
    }
}
