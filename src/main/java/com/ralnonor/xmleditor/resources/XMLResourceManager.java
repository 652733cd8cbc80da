package com.ralnonor.xmleditor.resources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Which watchers watch which resource URL. A change of a URL (an edit in its editor) is passed to
 * every watcher of it, outside the lock.
 */
public class XMLResourceManager {
    private static final XMLResourceManager fInstance = new XMLResourceManager();

    /** URL (normalized) to the Set of its ResourceWatchers. */
    private final HashMap fWatchers = new HashMap();

    public static XMLResourceManager getInstance() {
        return fInstance;
    }

    /**
     * Answers true when watcher did not watch url before.
     */
    public synchronized boolean watchResource(ResourceWatcher watcher, String url) {
        String key = normalize(url);
        Set set = (Set)fWatchers.get(key);
        if (set == null) {
            set = new HashSet();
            fWatchers.put(key, set);
        }
        return set.add(watcher);
    }

    public synchronized void stopWatchingResources(ResourceWatcher watcher) {
        for (Iterator iter = fWatchers.values().iterator(); iter.hasNext(); ) {
            Set set = (Set)iter.next();
            set.remove(watcher);
            if (set.isEmpty())
                iter.remove();
        }
    }

    /**
     * url may be null (documents that are not files); then nobody is told.
     */
    public void resourceChanged(String url) {
        if (url == null)
            return;
        List watchers;
        synchronized (this) {
            Set set = (Set)fWatchers.get(normalize(url));
            if (set == null)
                return;
            watchers = new ArrayList(set);
        }
        for (Iterator iter = watchers.iterator(); iter.hasNext(); )
            ((ResourceWatcher)iter.next()).resourceChanged(url);
    }

    /**
     * One spelling per local file: "file:///d/x" and "file://localhost/d/x" become "file:/d/x", the
     * form editors give their own URL in.
     */
    public static String normalize(String url) {
        if (url.startsWith("file://localhost/"))
            return "file:/" + url.substring(17);
        if (url.startsWith("file:///"))
            return "file:/" + url.substring(8);
        return url;
    }
}
