package com.ralnonor.xmleditor.validate;

import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.dtd.DTDDecl;

import java.io.Reader;

/**
 * Reads the DTD declarations a document uses. base is the document's URL (null when the document
 * names its DTD by an absolute URL); pub and sys are the ids of the external subset. Implemented
 * by a class loaded by name.
 */
public interface DTDDeclReader {
    public DTDDecl parse(boolean doWait, Reader document, String base, String pub, String sys,
                         ErrorCallback errorCb, String encoding);
}
