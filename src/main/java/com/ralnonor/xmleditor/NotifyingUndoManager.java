/*
 * Relays the document undo manager's events to IUndoManagerListener callbacks for whichever
 * document the viewer currently shows. connect attaches to the current document and registers an
 * input listener, and each later input change moves the one undo listener to the new document
 * through listenTo. disconnect detaches that listener and the input listener before the superclass
 * disconnects.
 */
package com.ralnonor.xmleditor;

import java.util.ArrayList;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextInputListener;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextViewerUndoManager;
import org.eclipse.text.undo.DocumentUndoEvent;
import org.eclipse.text.undo.DocumentUndoManagerRegistry;
import org.eclipse.text.undo.IDocumentUndoListener;
import org.eclipse.text.undo.IDocumentUndoManager;

/**
 * The viewer's undo manager, telling its listeners when an undo or redo starts (reasons 0 and 1)
 * and when it is done (2 and 3). The document's undo manager reports every undo, also those run
 * through the workbench's undo and redo commands.
 */
public class NotifyingUndoManager extends TextViewerUndoManager
{
    /**
     * Listeners are called in the order they were added; add does not check for duplicates, so a
     * listener added twice is told twice.
     */
    private final ArrayList fListeners = new ArrayList();
    private ITextViewer fViewer;
    private IDocumentUndoManager fDocumentUndo;

    private final IDocumentUndoListener fUndoListener = new IDocumentUndoListener()
    {
        public void documentUndoNotification(DocumentUndoEvent event)
        {
            int type = event.getEventType();
            // The event type is a bit mask, and only the first matching flag is reported: an event
            // carrying both ABOUT_TO_UNDO and UNDONE gives reason 0 only.
            if ((type & DocumentUndoEvent.ABOUT_TO_UNDO) != 0)
                notifyListeners(0);
            else if ((type & DocumentUndoEvent.ABOUT_TO_REDO) != 0)
                notifyListeners(1);
            else if ((type & DocumentUndoEvent.UNDONE) != 0)
                notifyListeners(2);
            else if ((type & DocumentUndoEvent.REDONE) != 0)
                notifyListeners(3);
        }
    };

    // Registered after the superclass's own input listener, which connects the new document's
    // undo manager first.
    private final ITextInputListener fInputListener = new ITextInputListener()
    {
        public void inputDocumentAboutToBeChanged(IDocument oldInput, IDocument newInput)
        {
        }

        public void inputDocumentChanged(IDocument oldInput, IDocument newInput)
        {
            listenTo(newInput);
        }
    };

    public NotifyingUndoManager(int undoLevel)
    {
        super(undoLevel);
    }

    public void addUndoManagerListener(IUndoManagerListener listener)
    {
        fListeners.add(listener);
    }

    public void connect(ITextViewer viewer)
    {
        super.connect(viewer);
        fViewer = viewer;
        viewer.addTextInputListener(fInputListener);
        // The input listener only fires on later input changes, so the document already shown is
        // attached here.
        listenTo(viewer.getDocument());
    }

    public void disconnect()
    {
        // Detaches from the document's undo manager while fDocumentUndo still refers to it.
        listenTo(null);
        if (fViewer != null)
            fViewer.removeTextInputListener(fInputListener);
        fViewer = null;
        super.disconnect();
    }

    private void listenTo(IDocument doc)
    {
        // Removing from the previous manager first keeps the listener on at most one document; a
        // null document only detaches.
        if (fDocumentUndo != null)
            fDocumentUndo.removeDocumentUndoListener(fUndoListener);
        // A null result from the registry leaves nothing attached until the next input change.
        fDocumentUndo = doc == null ? null : DocumentUndoManagerRegistry.getDocumentUndoManager(doc);
        if (fDocumentUndo != null)
            fDocumentUndo.addDocumentUndoListener(fUndoListener);
    }

    private void notifyListeners(int reason)
    {
        for (int i = 0; i < fListeners.size(); i++)
            ((IUndoManagerListener)fListeners.get(i)).undoManagerChanged(reason);
    }
}
