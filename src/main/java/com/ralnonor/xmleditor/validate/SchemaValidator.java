/*
 * Validation contract: one method checks a document and one checks a schema, each read from a
 * reader under a URL. Both take constraints, a parser name, error and watcher callbacks, and
 * return a walker.
 */
package com.ralnonor.xmleditor.validate;

import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;

import java.io.Reader;

public interface SchemaValidator {
    public IWalker validate(String sourceUrl, Reader source, 
                            String[] constraints, String parserName,
                            ErrorCallback errorCb, 
                            ResourceWatcherCallback rwCallback);

    /**
     * Same arguments as `validate`, but the reader's contents are treated as the schema under
     * `schemaUrl`.
     */
    public IWalker validateSchema(String schemaUrl, Reader source, 
                                  String[] constraints, String parserName,
                                  ErrorCallback errorCb, 
                                  ResourceWatcherCallback rwCallback);
}
