package com.ralnonor.xmleditor;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.editors.text.FileDocumentProvider;
import org.eclipse.ui.texteditor.MarkerAnnotation;

/**
 * A file document provider for the editors of this plugin: new documents get the partitioner
 * of createPartitioner, and encodings are those XMLEncodingHandler finds.
 */
public abstract class BaseDocumentProvider extends FileDocumentProvider implements IEncodingProvider
{
    protected IDocument createDocument(Object element) throws CoreException
    {
        IDocument document = super.createDocument(element);
        IDocumentPartitioner partitioner = createPartitioner();
        if (document != null && partitioner != null) {
            // Connected first, so it has partitioned the text before the document asks it.
            partitioner.connect(document);
            document.setDocumentPartitioner(partitioner);
        }
        return document;
    }

    /** The partitioner for new documents, or null when a subclass installs its own. */
    protected IDocumentPartitioner createPartitioner()
    {
        return null;
    }

    protected abstract BaseEditorEnvironment getEditorEnvironment();

    public String getEncoding(IEditorInput input, IDocument doc)
    {
        return XMLPlugin.getEncodingHandler().getEncoding(input, doc);
    }

    /** Inputs are read and saved in the encoding XMLEncodingHandler finds for them. */
    protected String getPersistedEncoding(Object element)
    {
        if (element instanceof IEditorInput)
            return XMLPlugin.getEncodingHandler().getEncoding(element, null);
        return super.getPersistedEncoding(element);
    }

    /** Check markers are the problem markers of this plugin's own marker types. */
    public static boolean isCheckMarker(Annotation annotation)
    {
        if (!(annotation instanceof MarkerAnnotation))
            return false;
        IMarker marker = ((MarkerAnnotation)annotation).getMarker();
        try {
            return marker.exists() && marker.getType().startsWith(XMLConstants.PLUGIN_ID)
                && marker.isSubtypeOf(IMarker.PROBLEM);
        }
        catch (CoreException e) {
            return false;
        }
    }
}
