/*
 * Two transform entry points: one takes a single URL and the other takes separate input and
 * stylesheet URLs. Both report problems through an error callback and return an array of results.
 */
package com.ralnonor.xmleditor.validate;

import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.actions.TransformArguments;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;

public interface ITransform {
    public ITransformResult[] transform
        (String url, TransformArguments args,
         ErrorCallback errorCb, ResourceWatcherCallback rwCallback);

    public ITransformResult[] transform
        (String inputUrl, String xslUrl,
         TransformArguments args, 
         ErrorCallback errorCb, ResourceWatcherCallback rwCallback);
}
