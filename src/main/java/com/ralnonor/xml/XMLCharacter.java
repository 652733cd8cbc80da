package com.ralnonor.xml;

/**
 * Character classes of XML 1.0.
 */
public class XMLCharacter
{
    /** Ranges (inclusive pairs) of NameChar besides the ASCII ones, XML 1.0 fifth edition. */
    private static final char[] NAME_RANGES = {
        0xB7, 0xB7, 0xC0, 0xD6, 0xD8, 0xF6, 0xF8, 0x37D, 0x37F, 0x1FFF, 0x200C, 0x200D,
        0x203F, 0x2040, 0x2070, 0x218F, 0x2C00, 0x2FEF, 0x3001, 0xD7FF, 0xF900, 0xFDCF,
        0xFDF0, 0xFFFD
    };

    /** The S production: space, tab, carriage return and line feed. */
    public static boolean isWhitespace(char c)
    {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    /** True when every character of s is whitespace. */
    public static boolean isWhitespace(String s)
    {
        for (int i = 0; i < s.length(); i++)
            if (!isWhitespace(s.charAt(i)))
                return false;
        return true;
    }

    /** NameChar: letters, digits, '.', '-', '_', ':', combining characters and extenders. */
    public static boolean isIDPart(char c)
    {
        if (c < 0x80)
            return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                || c == '.' || c == '-' || c == '_' || c == ':';
        for (int i = 0; i < NAME_RANGES.length; i += 2)
            if (c >= NAME_RANGES[i] && c <= NAME_RANGES[i + 1])
                return true;
        return false;
    }
}
