package com.ralnovik.common;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * 分割一个字符串，使用指定的字符，将较长的字符串拆分为多个较短的字符串。与
 * StringTokenizer类的方法相比，相邻两个分隔符之间没有数据时，该类用null标志这个空位置。
 * <p>
 * Example:
 * 
 * <pre>
 * String source = "80302||hello";
 * String[] tokens = new CharDelimStringTokenizer(source, '|').getTokens();
 * // tokens: "80302", null, "hello"
 * </pre>
 */
public class CharDelimStringTokenizer {

	private String delim;

	private StringTokenizer t;

	/**
	 * constructor
	 * 
	 * @param source
	 *            a string
	 * @param delim
	 *            delimiter
	 */
	public CharDelimStringTokenizer(String source, char delim) {

		this.delim = Character.toString(delim);
		// Passing true returns delimiters as tokens, which is what lets getTokens see two
		// delimiters in a row.
		this.t = new StringTokenizer(source, this.delim, true);
	}

	/**
	 * @return a string array, what has included the null value
	 */
	public String[] getTokens() {
		List<String> tokens = new ArrayList<>();
		// Starting as true makes a leading delimiter give a leading null, e.g. "|a" gives [null,
		// "a"]. A trailing delimiter adds nothing, e.g. "a|" gives ["a"], and an empty source
		// gives an empty array.
		boolean lastDelim = true;
		while (t.hasMoreTokens()) {
			String token = t.nextToken();
			boolean curDelim = token.equals(delim);
			if (curDelim && lastDelim) {
				tokens.add(null);
			} else if (curDelim == false) {
				tokens.add(token);
			}
			lastDelim = curDelim;
		}
		return tokens.toArray(new String[0]);
	}
}
