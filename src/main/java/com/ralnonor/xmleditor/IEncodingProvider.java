package com.ralnonor.xmleditor;

import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;

/**
 * A document provider that can name the character encoding of an input's document.
 */
public interface IEncodingProvider
{
    public String getEncoding(IEditorInput input, IDocument doc);
}
