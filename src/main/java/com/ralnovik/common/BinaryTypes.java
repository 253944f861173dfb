package com.ralnovik.common;

/** Binary file types */
public interface BinaryTypes {
	
	/**ordinary BFile */
	public static final byte RALNOVIK_BINARY = 0;
	
	/** large binary file format */
	public static final byte RALNOVIK_LARGE_BINARY = 1;
}
