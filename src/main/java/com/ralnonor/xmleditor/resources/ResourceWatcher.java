package com.ralnonor.xmleditor.resources;

/**
 * Told about the resources (schemas, DTDs, included files) that its document was checked against.
 */
public interface ResourceWatcher {
    /**
     * A watched resource changed. May be called on any thread.
     */
    void resourceChanged(String url);

    /**
     * url is watched from now on. Called on the thread that read the resource.
     */
    void startedWatching(String url);
}
