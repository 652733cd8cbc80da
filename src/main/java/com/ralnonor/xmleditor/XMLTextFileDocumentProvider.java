package com.ralnonor.xmleditor;

import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;

/**
 * The document provider of the XML-family files: a TextFileDocumentProvider (BaseEditor.fixEncoding
 * sets its encoding) that names the encoding XMLEncodingHandler finds (BaseEditor.getEncoding).
 */
public class XMLTextFileDocumentProvider extends TextFileDocumentProvider implements IEncodingProvider
{
    public String getEncoding(IEditorInput input, IDocument doc)
    {
        return XMLPlugin.getEncodingHandler().getEncoding(input, doc);
    }
}
