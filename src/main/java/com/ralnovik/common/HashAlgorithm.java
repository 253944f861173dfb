/*
 * Folds values with the rule h = 31*h + x that String.hashCode uses, letting int overflow wrap.
 * Null elements add 0, empty input gives 0, and a null char array gives 0. For {1,2}: 31*0+1 = 1,
 * then 31*1+2 = 33.
 */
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
        for (int i = 0; i < val.length; i++) {
            h = 31 * h + val[i];
        }
        return h;
    }
}
