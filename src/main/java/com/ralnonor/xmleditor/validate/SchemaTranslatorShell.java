package com.ralnonor.xmleditor.validate;

import com.ralnonor.memio.MemFiles;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.XMLPlugin;

import java.io.Reader;

/**
 * Translates a grammar between editor kinds through the TrangTranslator class loaded by the
 * plugin. The outputs go into memFiles, the main one first.
 */
public class SchemaTranslatorShell {
    private static final String TRANG_TRANSLATOR =
        "com.ralnonor.xmleditor.xerces.TrangTranslator";

    /**
     * Returns true on success. Problems go to errors, with the file and line they concern.
     */
    public boolean translate(Reader contents, String fileName, int inKind,
                             String outputUrl, int outKind, ErrorCallback errors,
                             MemFiles memFiles) {
        SchemaTranslator translator = (SchemaTranslator)
            XMLPlugin.getDefault().loadInternalClass(TRANG_TRANSLATOR);
        return translator.translate(contents, fileName, inKind, outputUrl, outKind,
                                    errors, memFiles);
    }
}
