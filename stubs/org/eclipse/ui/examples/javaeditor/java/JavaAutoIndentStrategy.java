/*
 * Stand-in for org.eclipse.ui.examples.javaeditor.java.JavaAutoIndentStrategy, which no registry
 * serves: auto-indent for embedded Java. jface.text's DefaultAutoIndentStrategy copies the indent
 * of the line on Enter; this adds a level after an opening brace and puts a closing brace typed
 * at the start of a line under the line of its opening brace. It keeps no state, so one instance
 * serves every viewer.
 */
package org.eclipse.ui.examples.javaeditor.java;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultAutoIndentStrategy;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextUtilities;

public class JavaAutoIndentStrategy extends DefaultAutoIndentStrategy
{
    public void customizeDocumentCommand(IDocument d, DocumentCommand c)
    {
        if (c.length != 0 || c.text == null || c.offset < 0)
            return;
        try {
            if (TextUtilities.endsWith(d.getLegalLineDelimiters(), c.text) != -1) {
                super.customizeDocumentCommand(d, c);
                IRegion line = d.getLineInformationOfOffset(c.offset);
                String before = d.get(line.getOffset(), c.offset - line.getOffset()).trim();
                if (before.endsWith("{"))
                    c.text += "\t";
            }
            else if (c.text.equals("}")) {
                IRegion line = d.getLineInformationOfOffset(c.offset);
                if (d.get(line.getOffset(), c.offset - line.getOffset()).trim().length() == 0) {
                    int open = findOpeningBrace(d, c.offset);
                    if (open >= 0) {
                        IRegion openLine = d.getLineInformationOfOffset(open);
                        int end = findEndOfWhiteSpace(d, openLine.getOffset(), open);
                        c.text = d.get(openLine.getOffset(), end - openLine.getOffset()) + "}";
                        c.length = c.offset - line.getOffset();
                        c.offset = line.getOffset();
                    }
                }
            }
        }
        catch (BadLocationException e) {
            // Leave the command as typed.
        }
    }

    // The offset of the '{' left open before offset, or -1.
    private static int findOpeningBrace(IDocument d, int offset) throws BadLocationException
    {
        int depth = 0;
        for (int i = offset - 1; i >= 0; i--) {
            char ch = d.getChar(i);
            if (ch == '}')
                depth++;
            else if (ch == '{' && depth-- == 0)
                return i;
        }
        return -1;
    }
}
