package com.ralnonor.xmleditor.properties;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorPart;

/**
 * Tells the editor of a file when the file's properties change. Listeners are held weakly, and
 * editors remove themselves when disposed.
 */
public class PropertyChangeManager {
  private static final PropertyChangeManager fManager = new PropertyChangeManager();

  /** Pairs {WeakReference listener, WeakReference editor}. */
  private final LinkedList fListeners = new LinkedList();

  public static PropertyChangeManager getSingletonManager() {
    return fManager;
  }

  /**
   * listener hears of changes to the file that editor shows (editor null: of every file).
   */
  public synchronized void addPropertyChangeListener(IFilePropertyChangeListener listener,
      IEditorPart editor) {
    fListeners.add(new WeakReference[] {
        new WeakReference(listener), editor == null ? null : new WeakReference(editor)
    });
  }

  public synchronized void removePropertyChangeListener(IFilePropertyChangeListener listener) {
    for (Iterator iter = fListeners.iterator(); iter.hasNext(); ) {
      if (((WeakReference[]) iter.next())[0].get() == listener)
        iter.remove();
    }
  }

  public void notify(IFile file) {
    if (file == null)
      return;
    List listeners = new ArrayList();
    synchronized (this) {
      for (Iterator iter = fListeners.iterator(); iter.hasNext(); ) {
        WeakReference[] refs = (WeakReference[]) iter.next();
        Object listener = refs[0].get();
        IEditorPart editor = refs[1] == null ? null : (IEditorPart) refs[1].get();
        if (listener == null || refs[1] != null && editor == null)
          iter.remove();
        else if (refs[1] == null || editor.getEditorInput() != null
            && file.equals(editor.getEditorInput().getAdapter(IFile.class)))
          listeners.add(listener);
      }
    }
    for (Iterator iter = listeners.iterator(); iter.hasNext(); )
      ((IFilePropertyChangeListener) iter.next()).propertiesChanged(file);
  }
}
