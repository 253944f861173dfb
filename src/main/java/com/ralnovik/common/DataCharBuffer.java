/*
 * Growable char buffer: append copies chars in at charIndex, which marks the end of valid content,
 * and the array is swapped for a larger copy when it runs out of room. Callers either take a copy
 * up to charIndex (toCharArray, toString) or take the raw array plus getCharIndex. merge
 * concatenates two buffers into a new buffer of exact size.
 */
package com.ralnovik.common;

public class DataCharBuffer {

    /**
     * Only positions below charIndex hold content; growth replaces this array, so a reference from
     * getChars stops seeing later appends.
     */
    private char[] chars;
    private int charIndex;

    public DataCharBuffer(int capacity) {
        chars = new char[capacity];
        charIndex = 0;
    }

    public DataCharBuffer(char[] chars, int charIndex) {
        this.chars = chars;
        this.charIndex = charIndex;
    }

    /**
     * The array and its old chars stay; later appends overwrite them.
     */
    public void reset() {
        charIndex = 0;
    }

    public void append(char[] sourceChars, int startIndex, int size) {
        if (size == 0) {
            return;
        }
        int newSize = charIndex + size;
        if (newSize > chars.length) { // Resize buffer to double size or to requested new size
            // Doubling limits how often the buffer is copied; newSize wins when capacity is 0 or
            // one append needs more than double, e.g. length 32 and newSize 35 give 64.
            int maxSize = Math.max(newSize, chars.length << 1);
            char[] newChars = new char[maxSize];
            System.arraycopy(chars, 0, newChars, 0, charIndex);
            chars = newChars;
        }
        System.arraycopy(sourceChars, startIndex, chars, charIndex, size);
        charIndex += size;
    }

    public void append(char c) {

        int newSize = charIndex + 1;
        if (newSize > chars.length) { // Resize buffer to double size or to requested new size
            int maxSize = Math.max(newSize, chars.length << 1);
            char[] newChars = new char[maxSize];
            System.arraycopy(chars, 0, newChars, 0, charIndex);
            chars = newChars;
        }
        chars[charIndex++] = c;
    }

    public char[] getChars() {
        return chars;
    }

    public int getCharIndex() {
        return charIndex;
    }

    public char[] toCharArray() {
        char[] localChars = new char[charIndex];
        System.arraycopy(chars, 0, localChars, 0, charIndex);
        return localChars;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(chars, 0, charIndex);
        return sb.toString();
    }
    public DataCharBuffer merge(DataCharBuffer anotherLine) {
        char[] mergeChars = new char[charIndex + anotherLine.charIndex];
        System.arraycopy(chars,0,mergeChars, 0, charIndex);
        System.arraycopy(anotherLine.chars,0,mergeChars, charIndex, anotherLine.charIndex);
        // The result is full, so its first append grows at once; neither input changes.
        return new DataCharBuffer(mergeChars, mergeChars.length);
    }
}
