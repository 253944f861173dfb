/*
 * Formats a value held as two longs as a hex string, unless an exception char array is given,
 * whose text is then returned as is. high is zero-padded to 16 hex digits, while low gets 16 -
 * lowLength leading zeros, so its padding comes from lowLength rather than from the digits of low.
 */
package com.ralnovik.common;

public class X2LongUtil
{
    public static String toString(long high, long low, byte lowLength, char[] exception)
    {
        if (exception != null)
            return new String(exception);

        StringBuilder builder = new StringBuilder();
        String hex = Long.toHexString(high);
        int padLen = 16 - hex.length();

        for (int i = 0; i < padLen; i++)
            builder.append('0');

        builder.append(hex);

        padLen = 16 - lowLength;
        for (int i = 0; i < padLen; i++)
            builder.append('0');

        hex = Long.toHexString(low);

        builder.append(hex);

        return builder.toString();
    }
}
