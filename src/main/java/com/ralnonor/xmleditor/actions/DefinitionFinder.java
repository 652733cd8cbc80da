package com.ralnonor.xmleditor.actions;

import com.ralnonor.xmleditor.BaseEditor;

/**
 * Finds the definition of the name at the caret of an editor and shows it.
 */
public abstract class DefinitionFinder {
    protected BaseEditor editor;

    public DefinitionFinder(BaseEditor editor) {
        this.editor = editor;
    }

    public abstract void openDefinition();

    /** Selects a definition found in the editor's own text, else opens its grammar with it selected; null shows nothing. */
    protected void show(DefinitionTarget t) {
        if (t == null)
            return;
        if (t.text == null)
            editor.selectAndReveal(t.offset, t.length);
        else
            editor.showEditor(t.url, editor.getEditorId(), t.text.toCharArray(), t.offset, t.length);
    }
}
