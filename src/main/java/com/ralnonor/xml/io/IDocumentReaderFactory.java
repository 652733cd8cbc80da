package com.ralnonor.xml.io;

import java.io.IOException;
import java.io.Reader;

/**
 * Opens the characters of a document given by its absolute URL.
 */
public interface IDocumentReaderFactory
{
    public Reader createReader(String url) throws IOException;
}
