/*
 * Adjusts the text inserted when a line break is typed so the new line repeats the current line's
 * leading whitespace, sometimes one level deeper. customizeDocumentCommand picks out plain
 * insertions ending in a legal delimiter and passes them to indentAfterNewLine. That method reads
 * three preferences and, when the document belongs to an XMLEditor with a built tree, looks up the
 * node at the caret to decide on the extra level. The editor's addTab or convertTabs then produces
 * the whitespace appended after the delimiter.
 */
package com.ralnonor.xmleditor.format;

import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.partition.XMLNode;
import com.ralnonor.xmleditor.partition.XMLTree;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultAutoIndentStrategy;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

/**
 * Auto indent strategy sensitive to auto indent preferences.
 */
public class XMLAutoIndentStrategy extends DefaultAutoIndentStrategy {
    
    private String fTab;
    
    // Pseudo singleton
    private static XMLAutoIndentStrategy fStrategy = new XMLAutoIndentStrategy();
    
    /**
     * Private so callers go through getStrategy, which hands out the one shared instance.
     */
    private XMLAutoIndentStrategy() { }
    
    public static XMLAutoIndentStrategy getStrategy() {
        return fStrategy;
    }

    /**
     * Only insertions that replace nothing (length 0) and whose text ends with one of the
     * document's line delimiters are changed; replacing a selection or typing other text passes
     * through untouched.
     */
    public void customizeDocumentCommand(IDocument d, DocumentCommand c) {
        if(c.length == 0 && c.text != null && endsWithDelimiter(d, c.text))
            indentAfterNewLine(d, c);
    }
    
    private void indentAfterNewLine(IDocument d, DocumentCommand c) {
        // Without a command position or with an empty document there is no line to copy
        // indentation from.
        if(c.offset == -1 || d.getLength() == 0)
            return;
        try {
            // At the very end of the document the caret is one past the last character, so the
            // previous offset is used for the line and node lookup; in a 10-character document an
            // insert at 10 looks up offset 9.
            int offset = (c.offset == d.getLength() ? c.offset -1: c.offset);
            IRegion line = d.getLineInformationOfOffset(offset);
            int lineStart = line.getOffset();
            // wsend is where the line's leading whitespace stops, capped at the caret, so the
            // copied indent never includes text past the insertion point.
            int wsend = findEndOfWhiteSpace(d, lineStart, c.offset);
            String indents = "";
            if(wsend > lineStart)
                indents = d.get(lineStart, wsend-lineStart);
            
            BaseEditor xmleditor = XMLEditor.findEditor(d);
            IPreferenceStore prefs = XMLPlugin.getDefault().getPreferenceStore();
            boolean indente = prefs.getBoolean("com.ralnonor.xmleditor.indente");
            boolean indentc = prefs.getBoolean("com.ralnonor.xmleditor.indentc");
            boolean indentas = prefs.getBoolean("com.ralnonor.xmleditor.indentas");
            boolean indentOneMore = false;
            // Node lookup happens only when at least one indent preference is on and the editor is
            // an XMLEditor; otherwise the indent is copied unchanged.
            if((indente || indentc || indentas) && (xmleditor instanceof XMLEditor)) {
                XMLTree tree = ((XMLEditor)xmleditor).getXMLTree();
                if(tree != null) {
                    XMLNode match = tree.findExactNode(offset);
                    String type = match.getType();
     
                    if(type == "com.ralnonor.xmlcomment") {
                        // A comment earns the extra level only when it starts at or after the end
                        // of the line's leading whitespace.
                        if(indentc && match.getOffset() >= wsend)
                            indentOneMore = true;
                    } else if(type == "com.ralnonor.xmlstarttag" || type == "com.ralnonor.xmlemptytag") {
                        if(indente && match.getOffset() >= wsend)
                            indentOneMore = true;
                    } else {
                        XMLNode parent = match.parent;
                        if(parent != null) {
                            // When the caret sits at the parent element's end and that element
                            // begins this line's content, a separator plus the current indent is
                            // written straight into the document, pushing the end tag onto its own
                            // line, while the command text opens an indented line in between.
                            if(type == "com.ralnonor.xmlendtag" &&
                            		(parent.getOffset()+parent.getLength()==offset) &&
                            						parent.getOffset() == wsend)
                            {
                                // Cursor sits right before the end tag of an element starting this line
                                indentOneMore = true;
                                // we need to force a new line manually
                                d.replace(offset, 0,
                                    System.getProperty("line.separator")+
                                    ((wsend > lineStart) ?
                                            d.get(lineStart, wsend-lineStart) :
                                            ""));
                            } else if(type == "com.ralnonor.xmltext"
                                     || match.getOffset() == offset) {
                                // Text nodes, or any node starting exactly at the caret, are
                                // indented deeper when the enclosing element starts at or after
                                // the line's leading whitespace.
                                if(indentas && parent.getOffset() >= wsend)
                                    indentOneMore = true;
                            }
                        }
                    }
                }
            }
            // The command's delimiter stays first; the indent follows, via addTab for the deeper
            // case and convertTabs otherwise.
            StringBuffer newtext = new StringBuffer(c.text);
            if(indentOneMore) {
                newtext.append(xmleditor.addTab(indents));
            } else {
                newtext.append(xmleditor.convertTabs(indents));
            } 
            c.text = newtext.toString();
            
        } catch(BadLocationException e) {
        	// c.text is only replaced at the end, so on a bad offset the break is inserted with no
        	// added indent.
        	XMLPlugin.log(e);
        }
    }
    /**
     * Each delimiter the document accepts is tried as a suffix, so any of them triggers indenting.
     */
    private boolean endsWithDelimiter(IDocument d, String s) {
        String lds[] = d.getLegalLineDelimiters();
        for(int i = 0; i < lds.length; i++)
            if(s.endsWith(lds[i]))
                return true;

        return false;
    }
}
