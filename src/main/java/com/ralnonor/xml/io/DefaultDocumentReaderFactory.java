/*
 * Opens a URL as characters: the stream is wrapped so its first bytes can be sniffed and reread,
 * Encoding picks the charset and skips a UTF-8 byte order mark, and the reader decodes from there.
 */
package com.ralnonor.xml.io;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

/**
 * Reads a URL's bytes and decodes them in the encoding that Encoding detects.
 */
public class DefaultDocumentReaderFactory implements IDocumentReaderFactory
{
    private static final DefaultDocumentReaderFactory factory = new DefaultDocumentReaderFactory();

    protected DefaultDocumentReaderFactory()
    {
    }

    public static IDocumentReaderFactory getFactory()
    {
        return factory;
    }

    public Reader createReader(String url) throws IOException
    {
        RewindableInputStream in = new RewindableInputStream(new URL(url).openStream());
        try {
            Encoding encoding = new Encoding();
            encoding.autoDetect(in);
            return new InputStreamReader(in, encoding.getJavaEncoding());
        }
        catch (IOException e) {
            // No reader owns the stream yet when detection fails, so it is closed here before the
            // error goes on.
            in.close();
            throw e;
        }
    }
}
