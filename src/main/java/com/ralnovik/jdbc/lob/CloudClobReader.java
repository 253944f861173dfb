/*
 * Reader over a CloudLobInputStream that holds two bytes per character. It seeks to twice the
 * zero-based start and returns no more than maxLength characters in total.
 */
package com.ralnovik.jdbc.lob;

import java.io.IOException;
import java.io.Reader;

public class CloudClobReader extends Reader {

	private CloudLobInputStream is;
	private long startPos;
	
	private long maxLength;
	
	public CloudClobReader(CloudLobInputStream is,long startPos,long maxLength) throws IOException {
		this.is=is;
		this.startPos=startPos;
		is.seek(startPos << 1);
		this.maxLength=maxLength;
	}
	 
    @Override
    public int read(char cbuf[], int off, int len) throws IOException {
        if (maxLength <= 0) {
            return len == 0 ? 0 : -1;
        }
        int count = is.readChars(cbuf, off, (int) Math.min(len, maxLength));
        // Ignores negative counts, so an end-of-stream result of -1 never enlarges the remaining
        // allowance.
        maxLength -= Math.max(count, 0);
        return count;
    }
    
    @Override
    public void close() throws IOException {
    	 
    } 
}
