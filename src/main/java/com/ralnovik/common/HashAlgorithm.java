package com.ralnovik.common;

import java.util.Collection;

public class HashAlgorithm {
    public static int stringHashCode(Collection<Comparable> values) { 
        int hashCode = 0; 
        for (Comparable value : values)
            hashCode = 31*hashCode + (value==null ? 0 : value.hashCode());
        return hashCode;
    }
    public static int stringHashCode(Comparable[] values) { 
        int hashCode = 0; 
        for (Comparable value : values)
            hashCode = 31*hashCode + (value==null ? 0 : value.hashCode());
        return hashCode;
    }
    
    // same algorithm as String.hashCode
    public static final int hashCode(char[] val) {
        if (val == null) return 0;
        int h = 0;
        int off = 0;
        char val_[] = val;
        int len = val.length;
        for (int i = 0; i < len; i++) {
            h = 31 * h + val_[off++];
        }
        return h;
    }
}
