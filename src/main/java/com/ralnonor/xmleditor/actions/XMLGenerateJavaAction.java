/*
 * An editor action delegate whose enablement follows the active editor: it is enabled when a
 * BaseEditor of kind 0, 2, 3 or 4 is active, and disabled for kind 1, for any other kind, or for
 * any other editor.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.xmleditor.BaseEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

public class XMLGenerateJavaAction implements IEditorActionDelegate {

    private BaseEditor fEditor;

    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        // Any part that is not a BaseEditor clears the field, so the action is disabled at the
        // next selection change.
        if (targetEditor instanceof BaseEditor)
            fEditor = (BaseEditor) targetEditor;
        else
            fEditor = null;
    }

    public void run(IAction action) {
        isEnabled();
    }

    private boolean isEnabled() {
        if (fEditor != null) {

            if (fEditor.getEditorKind() == 0
                    || fEditor.getEditorKind() == 3
                    || fEditor.getEditorKind() == 2
                    || fEditor.getEditorKind() == 4)
                return true;
        }
        return false;
    }

    public void selectionChanged(IAction action, ISelection thisSelection) {
        action.setEnabled(isEnabled());
    }

}
