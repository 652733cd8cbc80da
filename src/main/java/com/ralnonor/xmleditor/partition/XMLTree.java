package com.ralnonor.xmleditor.partition;

import com.ralnonor.xmleditor.XMLConstants;

import java.util.ArrayList;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;

/**
 * The tree of an XML document: each start tag is the parent of the nodes up to its matching end
 * tag, whose parent it is too. Unmatched end tags close nothing.
 */
public class XMLTree extends XMLNodeTree {

    private XMLNode fRoot;
    private XMLNode fDoctype;

    public void updateTree(IDocument doc, Position[] positions, int offset) {
        ArrayList list = new ArrayList(positions.length);
        for (int i = 0; i < positions.length; i++) {
            if (positions[i] instanceof XMLNode && !positions[i].isDeleted)
                list.add(positions[i]);
        }
        XMLNode head = fHead;
        if (head == null || head.getDocument() != doc)
            head = new XMLNode(0, 0, HEAD_TYPE, doc);
        setNodes((XMLNode[]) list.toArray(new XMLNode[list.size()]), head, offset, doc.getLength());
    }

    /**
     * Links nodes (tiling a text of the given length, in document order) under head. The nodes that
     * end before the one containing offset-1 are taken as linked already, if the tree holds them.
     */
    public void setNodes(XMLNode[] nodes, XMLNode head, int offset, int length) {
        XMLNode[] old = fNodes;
        int k = 0;
        while (k < nodes.length && nodes[k].getOffset() < offset)
            k++;
        k = Math.max(0, k - 1);
        if (head != fHead || k > old.length || k > 0 && old[k - 1] != nodes[k - 1])
            k = 0;
        XMLNode cur = null;
        if (k > 0) {
            XMLNode prev = nodes[k - 1];
            String t = prev.getType();
            if (t == XMLConstants.XML_START_TAG)
                cur = prev;
            else if (t == XMLConstants.XML_END_TAG && prev.parent != null && prev.parent.fEnd == prev)
                cur = prev.parent.parent;
            else
                cur = prev.parent;
        }
        int from = k < nodes.length ? nodes[k].getOffset() : 0;
        for (XMLNode e = cur; e != null; e = e.parent) {
            e.fEnd = null;
            e.truncateChildren(from);
        }
        head.truncateChildren(from);
        if (fRoot != null && (k == 0 || fRoot.isDeleted || fRoot.getOffset() >= from))
            fRoot = null;
        if (fDoctype != null && (k == 0 || fDoctype.isDeleted || fDoctype.getOffset() >= from))
            fDoctype = null;
        for (int i = k; i < nodes.length; i++) {
            XMLNode x = nodes[i];
            String t = x.getType();
            x.unlink();
            if (t == XMLConstants.XML_END_TAG) {
                String name = x.getQName();
                XMLNode m = cur;
                while (m != null && !m.getQName().equals(name))
                    m = m.parent;
                if (m != null) {
                    m.fEnd = x;
                    x.parent = m;
                    cur = m.parent;
                } else {
                    x.parent = cur;
                }
                continue;
            }
            x.parent = cur;
            (cur != null ? cur : head).addChild(x);
            if (cur == null && fRoot == null && (t == XMLConstants.XML_START_TAG || t == XMLConstants.XML_EMPTY_TAG))
                fRoot = x;
            if (cur == null && fDoctype == null && t == XMLConstants.XML_DOCTYPE)
                fDoctype = x;
            if (t == XMLConstants.XML_START_TAG) {
                if (x.fChildren != null)
                    x.fChildren.clear();
                cur = x;
            }
        }
        head.setLength(length);
        fHead = head;
        fNodes = nodes;
    }

    /** The root element's start (or empty) tag, or null. */
    public XMLNode getRoot() {
        return fRoot;
    }

    /** The doctype declaration, internal subset included, or null. */
    public XMLNode getDoctype() {
        return fDoctype;
    }

    public String getDoctypeContents(boolean full) {
        XMLNode doctype = fDoctype;
        return doctype != null ? doctype.getContents() : null;
    }

    /** The partition node containing offset; non-null inside the document. */
    public XMLNode findExactNode(int offset) {
        return fastFindNode(offset);
    }

    /** The node containing offset, where an end tag stands for its start tag. */
    public XMLNode findNode(int offset) {
        XMLNode n = fastFindNode(offset);
        if (n != null && n.getType() == XMLConstants.XML_END_TAG && n.parent != null && n.parent.fEnd == n)
            n = n.parent;
        return n;
    }
}
