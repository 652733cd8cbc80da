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
}
