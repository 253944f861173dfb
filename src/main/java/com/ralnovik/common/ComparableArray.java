/*
 * Wraps an array of Comparable values so it can be sorted and used as a key, ordered element by
 * element.
 */
package com.ralnovik.common;

import java.util.Arrays;

/**
 * 按元素逐个比较的值数组
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ComparableArray implements Comparable<ComparableArray> {

    private final Comparable[] values;

    public ComparableArray(Comparable[] values) {
        this.values = values;
    }

    public Comparable[] getValues() {
        return values;
    }

    // The common prefix is compared first. If it matches, the shorter array sorts first, so [1, 2]
    // precedes [1, 2, 3]. A null element on this side throws NullPointerException.
    public int compareTo(ComparableArray other) {
        int size = Math.min(values.length, other.values.length);
        for (int i = 0; i < size; i++) {
            int result = values[i].compareTo(other.values[i]);
            if (result != 0)
                return result;
        }
        return values.length - other.values.length;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ComparableArray && compareTo((ComparableArray) obj) == 0;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }
}
