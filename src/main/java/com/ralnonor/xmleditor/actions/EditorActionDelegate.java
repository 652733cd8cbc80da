package com.ralnonor.xmleditor.actions;

import com.ralnonor.xmleditor.BaseEditor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

/**
 * Base of editor actions that follow the caret: BaseEditor reports every caret or selection
 * change, also those the workbench does not pass on, and each delegate bound to that editor gets
 * selectionChanged with the editor's current selection.
 */
public abstract class EditorActionDelegate implements IEditorActionDelegate {
    private static final LinkedList fDelegates = new LinkedList();

    protected IAction fAction;
    protected IEditorPart fEditor;

    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        fAction = action;
        fEditor = targetEditor;
        if (!fDelegates.contains(this))
            fDelegates.add(this);
    }

    /**
     * Called on the UI thread after each caret or selection change in editor.
     */
    public static void selectionChanged(BaseEditor editor) {
        if (editor.getSelectionProvider() == null)
            return;
        ISelection selection = editor.getSelectionProvider().getSelection();
        for (Iterator iter = new ArrayList(fDelegates).iterator(); iter.hasNext(); ) {
            EditorActionDelegate delegate = (EditorActionDelegate)iter.next();
            if (delegate.fEditor == editor && delegate.fAction != null)
                delegate.selectionChanged(delegate.fAction, selection);
        }
    }
}
