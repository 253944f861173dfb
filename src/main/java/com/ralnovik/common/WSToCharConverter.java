/*
 * Replaces every occurrence of one configured character in a string with a delimiter character.
 * Passing true to StringTokenizer returns each occurrence as its own one-character token, so
 * adjacent occurrences each become a delimiter. With a space mapped to '|', "a  b" becomes "a||b".
 */
package com.ralnovik.common;

import java.util.StringTokenizer;

public class WSToCharConverter
{
    private char wsChar;
    private char delimChar;

    public WSToCharConverter(char wsChar, char delimChar)
    {
        this.wsChar = wsChar;
        this.delimChar = delimChar;
    }

    public String convert(String text)
    {
        StringTokenizer stz = new StringTokenizer(text, Character
            .toString(wsChar), true);
        StringBuilder builder = new StringBuilder();
        while (stz.hasMoreTokens())
        {
            String token = stz.nextToken();
            if (token.length() == 1 && token.charAt(0) == wsChar)
                builder.append(delimChar);
            else
                builder.append(token);
        }

        return builder.toString();
    }
}
