package com.ralnonor.xmleditor.partition;

import com.ralnonor.xmleditor.IOutlineTree;

/**
 * Base of the node trees: the nodes in document order and a synthetic head over the top-level nodes.
 */
public abstract class XMLNodeTree implements IOutlineTree {

    public interface Visitor {
        public void visit(XMLNode node);
    }

    /** Type of the synthetic head node; it is no partition type. */
    public static final String HEAD_TYPE = "com.ralnonor.head";

    /** The nodes in document order; replaced as a whole on update, so a visitor sees one version. */
    protected volatile XMLNode[] fNodes = new XMLNode[0];
    protected XMLNode fHead;

    public XMLNode getHead() {
        return fHead;
    }

    /** For subclasses in other packages: end becomes the last node of start's construct (getRange); null undoes it. */
    protected static void setEnd(XMLNode start, XMLNode end) {
        start.fEnd = end;
    }

    /** Visits every node once, in document order. */
    public void visit(Visitor visitor) {
        XMLNode[] nodes = fNodes;
        for (int i = 0; i < nodes.length; i++)
            visitor.visit(nodes[i]);
    }

    /** The node containing offset (offset &lt;= x &lt; offset+length), or null. */
    public XMLNode fastFindNode(int offset) {
        XMLNode[] nodes = fNodes;
        int lo = 0, hi = nodes.length - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            XMLNode n = nodes[mid];
            if (offset < n.getOffset())
                hi = mid - 1;
            else if (offset >= n.getOffset() + n.getLength())
                lo = mid + 1;
            else
                return n;
        }
        return null;
    }
}
