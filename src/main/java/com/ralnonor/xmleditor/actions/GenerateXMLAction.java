package com.ralnonor.xmleditor.actions;

import com.ralnonor.xmleditor.BaseEditor;

import org.eclipse.jface.action.Action;

/**
 * Action of an editor that generates an XML document from its grammar.
 */
public class GenerateXMLAction extends Action {
    protected BaseEditor fEditor;

    public GenerateXMLAction(BaseEditor editor) {
        fEditor = editor;
    }
}
