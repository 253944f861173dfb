/*
 * Converts quantity strings, an integer followed by a one-letter unit, into milliseconds or bytes
 * using the constants below. The unit is always taken from the last character and the rest is
 * parsed with Long.parseLong, so an empty string makes charAt throw.
 */
package com.ralnovik.common;

public class UOMHelper
{
    /**
     * Binary byte multiples: K is 1024, M is 1024 K, G is 1024 M, and HALF_G_SIZE is 512 M.
     */
    public final static long K_SIZE = 1024;
    public final static long M_SIZE = 1024 * K_SIZE;
    public final static long HALF_G_SIZE = M_SIZE * 512;
    public final static long G_SIZE = M_SIZE * 1024;
    
    /**
     * Durations in milliseconds: H_TIME is an hour, D_TIME a day, M_TIME a 30-day month, Y_TIME a
     * 365-day year, and lowercase m_TIME a minute.
     */
    public final static long H_TIME = 60 * 60 * 1000;
    public final static long D_TIME = 24 * H_TIME;
    public final static long M_TIME = 30 * D_TIME;
    public final static long Y_TIME = 365 * D_TIME;
    public final static long m_TIME = 60 * 1000;
    
    /**
     * Case matters only for m and M: 'm' means minutes and 'M' means 30-day months, while s, h, d
     * and y accept either case. For example, "2h" gives 2 * 3,600,000 = 7,200,000 ms. A bare
     * number with no unit falls to default and throws.
     */
    public static long toTimeUnitMeasure(String capacity)
    {
        int length = capacity.length();
        char unitChar = capacity.charAt(length - 1);
        String amountText = null;
        long time = 0;
        
        switch (unitChar)
        {
        case 's':
        case 'S':
            amountText = capacity.substring(0, length - 1);
            time = 1000 * Long.parseLong(amountText);
            break;
        case 'm':
            amountText = capacity.substring(0, length - 1);
            time = m_TIME * Long.parseLong(amountText);
            break;
        case 'h':
        case 'H':
            amountText = capacity.substring(0, length - 1);
            time = H_TIME * Long.parseLong(amountText);
            break;
        case 'd':
        case 'D':
            amountText = capacity.substring(0, length - 1);
            time = D_TIME * Long.parseLong(amountText);
            break;
        case 'M':
            amountText = capacity.substring(0, length - 1);
            time = M_TIME * Long.parseLong(amountText);
            break;
        case 'y':
        case 'Y':
            amountText = capacity.substring(0, length - 1);
            time = Y_TIME * Long.parseLong(amountText);
            break;
        default:
            throw new RuntimeException("Unknown time unit: " + unitChar);
        }
        
        return time;
    }
    
    /**
     * Units b, k, m and g accept either case. For example, "4k" gives 4096 and "1g" gives
     * 1,073,741,824.
     */
    public static long toByteUnitMeasure(String capacity)
    {
        int length = capacity.length();
        char unitChar = capacity.charAt(length - 1);
        String amountText = null;
        long byteUnitMeasure = 0;
        
        switch (unitChar)
        {
        case 'b':
        case 'B':
            amountText = capacity.substring(0, length - 1);
            byteUnitMeasure = Long.parseLong(amountText);
            break;
        case 'k':
        case 'K':
            amountText = capacity.substring(0, length - 1);
            byteUnitMeasure = K_SIZE * Long.parseLong(amountText);
            break;
        case 'm':
        case 'M':
            amountText = capacity.substring(0, length - 1);
            byteUnitMeasure = M_SIZE * Long.parseLong(amountText);
            break;
        case 'g':
        case 'G':
            amountText = capacity.substring(0, length - 1);
            byteUnitMeasure = G_SIZE * Long.parseLong(amountText);
            break;
        default:
            // The assert only runs when assertions are enabled. Either way, a string ending in a
            // digit is parsed whole as bytes, so "512" gives 512, while an unknown letter makes
            // parseLong throw NumberFormatException.
            assert unitChar >= '0' && unitChar <= '9';
            byteUnitMeasure = Long.parseLong(capacity);
            break;
        }

        return byteUnitMeasure;
    }
}
