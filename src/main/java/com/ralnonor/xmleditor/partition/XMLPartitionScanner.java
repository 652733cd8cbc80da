package com.ralnonor.xmleditor.partition;

import com.ralnonor.xmleditor.XMLConstants;

/**
 * Splits XML and DTD text into partitions, every character belonging to one. Each token depends only
 * on the text from its own start on (at most one character past its end is looked at), so a
 * partitioner may rescan from any partition start. The scanner keeps no state and may be shared.
 */
public class XMLPartitionScanner {

    /**
     * Scans the token starting at offset and returns its type (one of the XMLConstants literals);
     * end[0] receives its exclusive end.
     */
    public String nextToken(IAbstractDocument d, int offset, int[] end) {
        int n = d.getLength();
        if (d.getChar(offset) != '<') {
            int i = offset + 1;
            while (i < n && d.getChar(i) != '<')
                i++;
            end[0] = i;
            return XMLConstants.XML_TEXT;
        }
        char c = offset + 1 < n ? d.getChar(offset + 1) : 0;
        if (c == '?') {
            end[0] = find(d, offset + 2, "?>");
            boolean decl = offset == 0 && matches(d, 0, "<?xml") && (n == 5 || isSpace(d.getChar(5)) || d.getChar(5) == '?');
            return decl ? XMLConstants.XML_DECL : XMLConstants.XML_PI;
        }
        if (c == '%') {
            end[0] = find(d, offset + 2, "%>");
            return XMLConstants.XML_JASP;
        }
        if (c == '!') {
            if (matches(d, offset, "<!--")) {
                end[0] = find(d, offset + 4, "-->");
                return XMLConstants.XML_COMMENT;
            }
            if (matches(d, offset, "<![CDATA[")) {
                end[0] = find(d, offset + 9, "]]>");
                return XMLConstants.XML_CDATA;
            }
            if (matches(d, offset, "<![")) {
                // conditional section of a DTD: the opening up to its second '['
                int i = offset + 3;
                while (i < n && "[<>".indexOf(d.getChar(i)) < 0)
                    i++;
                end[0] = i < n && d.getChar(i) == '[' ? i + 1 : i;
                return XMLConstants.XML_DTD_DECL;
            }
            if (matches(d, offset, "<!DOCTYPE")) {
                end[0] = scanMarkup(d, offset + 9, true);
                return XMLConstants.XML_DOCTYPE;
            }
            end[0] = scanMarkup(d, offset + 2, false);
            return matches(d, offset, "<!ELEMENT") ? XMLConstants.XML_ELEMENT_DECL : XMLConstants.XML_DTD_DECL;
        }
        int i = scanMarkup(d, offset + 1, false);
        end[0] = i;
        if (c == '/')
            return XMLConstants.XML_END_TAG;
        return d.getChar(i - 1) == '>' && i - 2 > offset && d.getChar(i - 2) == '/' ? XMLConstants.XML_EMPTY_TAG
                : XMLConstants.XML_START_TAG;
    }

    /**
     * End of a tag or declaration: after the first '>' outside quotes, or before a '<' (an unfinished
     * tag ends where the next one starts). With subset, a '[' ... ']' internal subset is skipped,
     * including the comments, PIs and quoted strings in it.
     */
    private static int scanMarkup(IAbstractDocument d, int i, boolean subset) {
        int n = d.getLength();
        char quote = 0;
        boolean inSubset = false;
        for (; i < n; i++) {
            char c = d.getChar(i);
            if (quote != 0) {
                if (c == quote)
                    quote = 0;
                else if (c == '<' && !inSubset)
                    return i;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (inSubset) {
                if (c == ']')
                    inSubset = false;
                else if (matches(d, i, "<!--"))
                    i = find(d, i + 4, "-->") - 1;
                else if (matches(d, i, "<?"))
                    i = find(d, i + 2, "?>") - 1;
            } else if (c == '>') {
                return i + 1;
            } else if (c == '<') {
                return i;
            } else if (c == '[' && subset) {
                inSubset = true;
            }
        }
        return n;
    }

    /** The offset just past the first occurrence of s at or after i, or the text length. */
    private static int find(IAbstractDocument d, int i, String s) {
        int n = d.getLength() - s.length();
        for (; i <= n; i++) {
            if (matches(d, i, s))
                return i + s.length();
        }
        return d.getLength();
    }

    private static boolean matches(IAbstractDocument d, int i, String s) {
        if (i + s.length() > d.getLength())
            return false;
        for (int k = 0; k < s.length(); k++) {
            if (d.getChar(i + k) != s.charAt(k))
                return false;
        }
        return true;
    }

    static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }
}
