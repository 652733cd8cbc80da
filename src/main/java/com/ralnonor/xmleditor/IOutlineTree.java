package com.ralnonor.xmleditor;

import com.ralnonor.xmleditor.partition.XMLNode;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;

/**
 * The node tree an editor keeps for its outline, rebuilt from the partition positions on every edit.
 */
public interface IOutlineTree {
    /**
     * Takes positions (the document's partition nodes in document order, already shifted for the
     * edit) as the new node set and relinks them from the edit's start offset on.
     */
    public void updateTree(IDocument doc, Position[] positions, int offset);

    /** The doctype declaration as written, internal subset included, or null when there is none. */
    public String getDoctypeContents(boolean full);

    /** The synthetic node whose children are the top-level nodes. */
    public XMLNode getHead();
}
