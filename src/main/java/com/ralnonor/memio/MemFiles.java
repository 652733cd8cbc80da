/*
 * Records each addFile call as an AuxFile that holds the uri, writer and encoding as given.
 * getFiles answers them as an array, and each entry returns the same writer object it was handed.
 */
package com.ralnonor.memio;

import java.io.CharArrayWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Output files kept in memory, in the order they were added.
 */
public class MemFiles
{
    public static class AuxFile
    {
        private String uri;
        private CharArrayWriter writer;
        private String encoding;

        AuxFile(String uri, CharArrayWriter writer, String encoding)
        {
            this.uri = uri;
            this.writer = writer;
            this.encoding = encoding;
        }

        public String getUri()
        {
            return uri;
        }

        public CharArrayWriter getWriter()
        {
            return writer;
        }

        public String getEncoding()
        {
            return encoding;
        }
    }

    private List files = new ArrayList();

    public void addFile(String uri, CharArrayWriter writer, String encoding)
    {
        files.add(new AuxFile(uri, writer, encoding));
    }

    public AuxFile[] getFiles()
    {
        // A new array on each call, sized to the list, so callers can replace its slots without
        // changing the stored list.
        return (AuxFile[])files.toArray(new AuxFile[files.size()]);
    }
}
