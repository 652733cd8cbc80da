package com.ralnonor.xml;

public class Util
{
    /** The first index in [start, end) that is not whitespace, or end. */
    public static int skipWhitespace(String s, int start, int end)
    {
        while (start < end && XMLCharacter.isWhitespace(s.charAt(start)))
            start++;
        return start;
    }
}
