package com.ralnonor.xmleditor;

import com.ralnonor.xml.XMLCharacter;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextViewer;

/**
 * Double-click selects the whole XML name under the caret (prefix, '-' and '.' included), or,
 * next to a quote, the quoted value.
 */
public class XMLDoubleClickSelector implements ITextDoubleClickStrategy
{
    public void doubleClicked(ITextViewer viewer)
    {
        IDocument doc = viewer.getDocument();
        int offset = viewer.getSelectedRange().x;
        if (doc == null || offset < 0)
            return;
        try {
            int beg = offset, end = offset, n = doc.getLength();
            while (beg > 0 && XMLCharacter.isIDPart(doc.getChar(beg - 1)))
                beg--;
            while (end < n && XMLCharacter.isIDPart(doc.getChar(end)))
                end++;
            if (beg == end) {
                // Beside a quote: select up to the matching quote on the other side.
                char ch = offset < n ? doc.getChar(offset) : 0;
                if (ch == '"' || ch == '\'') {
                    beg = offset + 1;
                    for (end = beg; end < n && doc.getChar(end) != ch; end++) { }
                }
                else if (offset > 0 && ((ch = doc.getChar(offset - 1)) == '"' || ch == '\'')) {
                    end = offset - 1;
                    for (beg = end; beg > 0 && doc.getChar(beg - 1) != ch; beg--) { }
                }
            }
            if (end > beg)
                viewer.setSelectedRange(beg, end - beg);
        }
        catch (BadLocationException e) {
            XMLPlugin.log(e);
        }
    }
}
