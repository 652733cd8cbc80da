/*
 * Runs an XSLT transform for an editor through an implementation loaded by class name, choosing
 * the `ITransform` overload by editor kind. A `ParserContext` is created before the call and
 * restored in a finally block, so it is restored whether the transform returns or throws.
 */
package com.ralnonor.xmleditor.validate;

import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.actions.TransformArguments;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;

public class BuiltinTransformerShell implements TransformerShell
{
    private static final String SAXON7_TRANSFORM =
        "com.ralnonor.xmleditor.xerces.Saxon7Transform";

    public ITransformResult[]
        transform(XMLEditor xmlEditor, TransformArguments args,
                  ResourceWatcherCallback rwCallback)
    {
        ErrorCollector errors = new ErrorCollector();
        xmlEditor.getUrl();
        // The loaded object must implement `ITransform`, or this cast fails with a
        // `ClassCastException`.
        ITransform xform = (ITransform) 
            XMLPlugin.getDefault().loadInternalClass(SAXON7_TRANSFORM);
        ParserContext parserContext = new ParserContext();

        try {
            // editor kind 6: the edited document is the stylesheet
            if (xmlEditor.getEditorKind() == 6) {
                return xform.transform(xmlEditor.getUrl(), args, errors,
                                       rwCallback);
            }
            else {
                // For other kinds, `args.inputUri` is the input document and the editor's own URL
                // is the stylesheet.
                return xform.transform(args.inputUri, xmlEditor.getUrl(),
                                       args, errors, rwCallback);
            }
        }
        finally {
            parserContext.restore();
        }
    }

    void backgroundParse(String inputUri, String xslUri, String httpErase) {
    }
}
