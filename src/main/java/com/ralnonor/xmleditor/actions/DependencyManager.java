package com.ralnonor.xmleditor.actions;

import com.ralnonor.util.Misc;
import com.ralnonor.xmleditor.resources.XMLResourceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

/**
 * Which documents include or reference which others. When a file changes, every watched document
 * that depends on it, directly or through others, is reported changed to XMLResourceManager.
 * Thread-safe: validation workers record dependencies while the UI thread reports changes.
 */
public class DependencyManager {
    private static DependencyManager fManager;

    /** URL to the Set of URLs it depends on. */
    private final HashMap fDependsOn = new HashMap();
    /** URLs whose dependencies are completely recorded (between forget and remember they are not). */
    private final HashSet fKnown = new HashSet();
    /** URLs some editor's validation watches. */
    private final HashSet fWatched = new HashSet();

    public static synchronized DependencyManager getSingletonManager() {
        if (fManager == null)
            fManager = new DependencyManager();
        return fManager;
    }

    public synchronized void forget(String url) {
        url = XMLResourceManager.normalize(url);
        fDependsOn.remove(url);
        fKnown.remove(url);
    }

    public synchronized void addDependency(String url, String dependsOnAbsUrl) {
        url = XMLResourceManager.normalize(url);
        Set set = (Set)fDependsOn.get(url);
        if (set == null) {
            set = new HashSet();
            fDependsOn.put(url, set);
        }
        set.add(XMLResourceManager.normalize(dependsOnAbsUrl));
    }

    public synchronized void remember(String url) {
        fKnown.add(XMLResourceManager.normalize(url));
    }

    public synchronized void startedWatching(String url) {
        fWatched.add(XMLResourceManager.normalize(url));
    }

    /**
     * file was edited: tell the watchers of the documents depending on it.
     */
    public void resourceChanged(IFile file) {
        IPath location = file.getLocation();
        if (location == null)
            return;
        List changed = new ArrayList();
        synchronized (this) {
            if (fWatched.isEmpty())
                return;
            Set seen = new HashSet();
            LinkedList todo = new LinkedList();
            todo.add(XMLResourceManager.normalize(Misc.absPathToUrl(location.toOSString())));
            while (!todo.isEmpty()) {
                Object url = todo.removeFirst();
                for (Iterator iter = fDependsOn.entrySet().iterator(); iter.hasNext(); ) {
                    Map.Entry entry = (Map.Entry)iter.next();
                    Object dependent = entry.getKey();
                    if (fKnown.contains(dependent) && ((Set)entry.getValue()).contains(url)
                            && seen.add(dependent)) {
                        todo.add(dependent);
                        if (fWatched.contains(dependent))
                            changed.add(dependent);
                    }
                }
            }
        }
        for (Iterator iter = changed.iterator(); iter.hasNext(); )
            XMLResourceManager.getInstance().resourceChanged((String)iter.next());
    }
}
