package com.ralnonor.xml.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream that can go back to its first byte, so its start can be sniffed and then read again.
 */
public class RewindableInputStream extends BufferedInputStream
{
    private static final int LIMIT = 8192;

    public RewindableInputStream(InputStream in)
    {
        super(in, LIMIT);
        mark(LIMIT);
    }

    /** Back to the first byte; valid while no more than 8192 bytes have been read. */
    public void rewind() throws IOException
    {
        reset();
    }
}
