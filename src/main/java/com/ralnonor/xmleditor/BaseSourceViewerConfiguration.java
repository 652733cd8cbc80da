package com.ralnonor.xmleditor;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditorPreferenceConstants;

/**
 * Viewer setup shared by the editors: the environment, the tab width, the content assistant that
 * the preferences adjust, and the viewer's undo manager.
 */
public class BaseSourceViewerConfiguration extends SourceViewerConfiguration
{
    protected IEditorEnvironment fEnv;
    protected int fTabWidth;
    /** Set by subclasses when they build their assistant, so resetAssistant can adjust it. */
    protected ContentAssistant assistant;
    private NotifyingUndoManager fUndoManager;

    public BaseSourceViewerConfiguration(IEditorEnvironment env, int tabWidth)
    {
        fEnv = env;
        fTabWidth = tabWidth <= 0 ? 4 : tabWidth;
    }

    public void setTabWidth(int tabWidth)
    {
        fTabWidth = tabWidth <= 0 ? 4 : tabWidth;
    }

    /** Applies the auto-activation, delay and auto-insert preferences to the assistant. */
    public void resetAssistant()
    {
        if (assistant != null) {
            IPreferenceStore store = fEnv.getStore();
            assistant.enableAutoActivation(store.getBoolean("com.ralnonor.xmleditor.autoassist"));
            assistant.setAutoActivationDelay(store.getInt("com.ralnonor.xmleditor.assistdelay"));
            assistant.enableAutoInsert(store.getBoolean("com.ralnonor.xmleditor.autoinsert"));
        }
    }

    /** The same manager on every call, so the editor's listener stays on the one the viewer uses. */
    public IUndoManager getUndoManager(ISourceViewer sourceViewer)
    {
        if (fUndoManager == null) {
            fUndoManager = new NotifyingUndoManager(EditorsUI.getPreferenceStore().getInt(
                AbstractDecoratedTextEditorPreferenceConstants.EDITOR_UNDO_HISTORY_SIZE));
        }
        return fUndoManager;
    }
}
