/*
 * Contract for running a transform on an editor with arguments, registering read resources through
 * the watcher callback.
 */
package com.ralnonor.xmleditor.validate;

import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.actions.TransformArguments;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;

public interface TransformerShell {
    public ITransformResult[] 
        transform(XMLEditor xmlEditor, TransformArguments args,
                  ResourceWatcherCallback rwCallback);
}
