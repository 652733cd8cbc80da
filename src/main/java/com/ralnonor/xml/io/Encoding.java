package com.ralnonor.xml.io;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects the encoding of an XML entity from its first bytes and its XML declaration (XML 1.0
 * appendix F). A byte order mark, a UTF-16 "&lt;?" or a declared, supported encoding make the
 * detection reliable; otherwise the answer is the default, UTF-8.
 */
public class Encoding
{
    private static final Pattern DECL =
        Pattern.compile("^<\\?xml\\s[^>]*?encoding\\s*=\\s*([\"'])([A-Za-z][A-Za-z0-9._-]*)\\1");

    private String javaEncoding = "UTF-8";
    private boolean reliable;

    /**
     * Reads the start of in and rewinds it. Afterwards in stands at the first byte to decode: a
     * UTF-8 byte order mark is skipped (Java's UTF-8 decoder would keep it), a UTF-16 one is left
     * for the "UTF-16" decoder.
     */
    public void autoDetect(RewindableInputStream in) throws IOException
    {
        byte[] b = new byte[1024];
        int n = 0, r;
        while (n < b.length && (r = in.read(b, n, b.length - n)) > 0)
            n += r;
        in.rewind();
        javaEncoding = "UTF-8";
        reliable = true;
        if (n >= 3 && (b[0] & 0xff) == 0xEF && (b[1] & 0xff) == 0xBB && (b[2] & 0xff) == 0xBF)
            in.skip(3);
        else if (n >= 2 && ((b[0] & 0xff) == 0xFE && (b[1] & 0xff) == 0xFF || (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xFE))
            javaEncoding = "UTF-16";
        else if (n >= 4 && b[0] == 0 && b[1] == '<' && b[2] == 0 && b[3] == '?')
            javaEncoding = "UTF-16BE";
        else if (n >= 4 && b[0] == '<' && b[1] == 0 && b[2] == '?' && b[3] == 0)
            javaEncoding = "UTF-16LE";
        else
            reliable = false;
        if (reliable)
            return;
        // ASCII-compatible bytes: the declaration decides.
        Matcher m = DECL.matcher(new String(b, 0, n, "ISO-8859-1"));
        if (m.find()) {
            try {
                javaEncoding = Charset.forName(m.group(2)).name();
                reliable = true;
            }
            catch (IllegalArgumentException e) {
                // Unsupported: keep the unreliable default.
            }
        }
    }

    public boolean isReliableDetection()
    {
        return reliable;
    }

    /** A charset name Java accepts. */
    public String getJavaEncoding()
    {
        return javaEncoding;
    }

    /** The standard name of an encoding, so two spellings compare equal; null and unknown names come back as given. */
    public static String getStandardEquivalent(String encoding)
    {
        if (encoding == null)
            return null;
        try {
            return Charset.forName(encoding).name();
        }
        catch (IllegalArgumentException e) {
            return encoding;
        }
    }
}
