package com.ralnonor.xmleditor.resources;

/**
 * Handed to resolvers and validators: every resource they read is watched for its watcher.
 * Thread-safe; resolvers call it from validation workers.
 */
public class ResourceWatcherCallback {
    private final ResourceWatcher fWatcher;

    public ResourceWatcherCallback(ResourceWatcher watcher) {
        fWatcher = watcher;
    }

    /**
     * The watcher hears of later changes to url. It is told startedWatching only the first time.
     */
    public void watchResource(String url) {
        if (url != null && XMLResourceManager.getInstance().watchResource(fWatcher, url))
            fWatcher.startedWatching(url);
    }
}
