/*
 * Exposes a fixed version string and build time, and splits the version into numbers at its dots.
 * The major number is the text before the first dot, the minor the text between the first and last
 * dot, and the fix the text after the last dot, so "3.4.8" gives 3, 4 and 8. A version with no
 * dots yields its whole text as major and 0 for minor and fix.
 */
package com.ralnovik.common.conf;

public class CloudVersion
{
    private static final String RALNOVIK_VERSION   = "3.4.8";

    private static final String RALNOVIK_BUILDTIME = "2016-07-12 23:28:59";

    public static String getVersion()
    {
        return RALNOVIK_VERSION;
    }

    public static int getMajorVerNo()
    {
        int dot1 = RALNOVIK_VERSION.indexOf('.');
        if (dot1 <= 0)
        {
            return Integer.parseInt(RALNOVIK_VERSION);
        }
        return Integer.parseInt(RALNOVIK_VERSION.substring(0, dot1));
    }

    public static int getMinorVerNo()
    {
        int dot1 = RALNOVIK_VERSION.indexOf('.');
        int dot2 = RALNOVIK_VERSION.lastIndexOf('.');
        if (dot1 <= 0)
        {
            return 0;
        }

        // With a single dot, as in "3.4", the first and last dot coincide, so the minor is
        // everything after that dot and getFixVerNo returns 0.
        if (dot2 <= dot1)
        {
            return Integer.parseInt(RALNOVIK_VERSION.substring(dot1 + 1));
        }
        return Integer.parseInt(RALNOVIK_VERSION.substring(dot1 + 1, dot2));
    }

    public static int getFixVerNo()
    {
        int dot1 = RALNOVIK_VERSION.indexOf('.');
        int dot2 = RALNOVIK_VERSION.lastIndexOf('.');
        if (dot2 <= dot1)
        {
            return 0;
        }

        return Integer.parseInt(RALNOVIK_VERSION.substring(dot2 + 1));
    }

    public static String getBuildTime()
    {
        return RALNOVIK_BUILDTIME;
    }
}
