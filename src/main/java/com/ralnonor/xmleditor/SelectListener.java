package com.ralnonor.xmleditor;

/**
 * Told on the UI thread after the caret or selection of an editor has moved.
 */
public interface SelectListener
{
    public void selectionChanged(BaseEditor editor);
}
