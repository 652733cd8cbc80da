/*
 * Each hover takes two calls: getHoverRegion gives a zero-length region at the pointer, then
 * getHoverInfo scans the viewer's annotation model for annotations that carry text, are not marked
 * deleted and overlap that region. It escapes each message and joins the messages with <br>.
 */
package com.ralnonor.xmleditor.rewrite;

import java.util.Iterator;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;

/**
 * Hovering over the text shows the messages of the annotations (validation problems and other
 * markers) that cover the hovered offset, one per line, as HTML.
 */
public class XMLTextHover implements ITextHover
{
    public String getHoverInfo(ITextViewer viewer, IRegion region)
    {
        if (!(viewer instanceof ISourceViewer))
            return null;
        IAnnotationModel model = ((ISourceViewer)viewer).getAnnotationModel();
        if (model == null)
            return null;
        StringBuffer buf = new StringBuffer();
        for (Iterator it = model.getAnnotationIterator(); it.hasNext(); ) {
            Annotation annotation = (Annotation)it.next();
            Position pos = model.getPosition(annotation);
            String text = annotation.getText();
            // A zero-length region is widened to one character, so an annotation that covers the
            // hovered character counts even when it starts exactly at the offset.
            if (pos != null && text != null && !annotation.isMarkedDeleted()
                    && pos.overlapsWith(region.getOffset(), Math.max(1, region.getLength()))) {
                if (buf.length() > 0)
                    buf.append("<br>");
                // The ampersand is escaped first, so the entities added for < and > are not
                // escaped a second time; "a<b" becomes "a&lt;b".
                buf.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            }
        }
        // Gives null rather than an empty string when no annotation matched.
        return buf.length() == 0 ? null : buf.toString();
    }

    public IRegion getHoverRegion(ITextViewer viewer, int offset)
    {
        return new Region(offset, 0);
    }
}
