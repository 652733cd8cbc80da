package com.ralnonor.xmleditor.validate;

import com.ralnonor.memio.MemFiles;
import com.ralnonor.xml.ErrorCallback;

import java.io.Reader;

/**
 * Translates a grammar of editor kind inType, read from contents under fileName, into kind
 * outType at output; the results go into memFiles. Returns true on success.
 */
public interface SchemaTranslator {
    public boolean translate(Reader contents, String fileName, int inType, String output,
                             int outType, ErrorCallback callback, MemFiles memFiles);
}
