package com.ralnonor.xmleditor.partition;

import com.ralnonor.xmleditor.XMLConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TypedPosition;

/**
 * One partition of a document, kept as a position of the partitioner's category, and a node of the
 * tree built over those partitions.
 */
public class XMLNode extends TypedPosition {

    /** An in-scope namespace declaration; prefix "" is the default namespace, uri "" undeclares. */
    public static class Namespace {
        public String prefix;
        public String uri;
        public Namespace next;

        Namespace(String prefix, String uri, Namespace next) {
            this.prefix = prefix;
            this.uri = uri;
            this.next = next;
        }
    }

    private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

    /**
     * The enclosing element's start tag; for a matched end tag its own start tag; null at top level.
     */
    public XMLNode parent;

    private IDocument fDocument;
    private IAbstractDocument fText;
    XMLNode fEnd;
    List fChildren;
    private String fName;
    private Namespace fChain;
    private boolean fChainDone;

    public XMLNode(int offset, int length, String type, IDocument document) {
        super(offset, length, type);
        fDocument = document;
    }

    public XMLNode(int offset, int length, String type, IAbstractDocument document) {
        super(offset, length, type);
        fText = document;
    }

    public XMLNode(ITypedRegion region) {
        super(region);
    }

    public XMLNode getParent() {
        return parent;
    }

    Object getDocument() {
        return fDocument != null ? fDocument : fText;
    }

    /** Length of the whole construct: a start tag runs to the end of its matching end tag. */
    public int getRange() {
        return fEnd != null ? fEnd.offset + fEnd.length - offset : length;
    }

    /** The nodes directly inside this one (the top-level nodes for the head), end tags excepted. */
    public List getChildren() {
        return fChildren != null ? fChildren : Collections.EMPTY_LIST;
    }

    /** The current text of the node, "" when it has no document. */
    public String getContents() {
        try {
            if (fDocument != null)
                return fDocument.get(offset, length);
            if (fText != null)
                return fText.get(offset, length);
        } catch (BadLocationException e) {
        }
        return "";
    }

    /**
     * The name of a tag, the name declared by a DTD declaration or doctype, or a PI target; "" for
     * other nodes.
     */
    public String getQName() {
        String name = fName;
        if (name == null) {
            String s = getContents();
            String type = getType();
            int i;
            if (type == XMLConstants.XML_START_TAG || type == XMLConstants.XML_EMPTY_TAG)
                i = 1;
            else if (type == XMLConstants.XML_END_TAG || type == XMLConstants.XML_PI)
                i = 2;
            else if (type == XMLConstants.XML_DOCTYPE || type == XMLConstants.XML_ELEMENT_DECL
                     || type == XMLConstants.XML_DTD_DECL && !s.startsWith("<!["))
                i = skipSpace(s, nameEnd(s, 2));
            else
                i = s.length();
            i = Math.min(i, s.length());
            fName = name = s.substring(i, nameEnd(s, i));
        }
        return name;
    }

    public String getLocalname() {
        String q = getQName();
        return q.substring(q.indexOf(':') + 1);
    }

    /** The namespace URI of the node's name, "" when it has none. */
    public String getNamespace() {
        String q = getQName();
        int i = q.indexOf(':');
        String prefix = i < 0 ? "" : q.substring(0, i);
        if (prefix.equals("xml"))
            return XML_NS;
        for (Namespace ns = getNamespaceChain(); ns != null; ns = ns.next) {
            if (ns.prefix.equals(prefix))
                return ns.uri;
        }
        return "";
    }

    /**
     * The namespace bindings in scope at this node, one entry per prefix (inner declarations shadow
     * outer ones), including the node's own xmlns attributes.
     */
    public Namespace getNamespaceChain() {
        if (!fChainDone) {
            Namespace chain = parent != null ? parent.getNamespaceChain() : null;
            String type = getType();
            if (type == XMLConstants.XML_START_TAG || type == XMLConstants.XML_EMPTY_TAG) {
                Namespace own = null;
                String s = getContents();
                int i = nameEnd(s, 1);
                while (true) {
                    int b = skipSpace(s, i);
                    i = nameEnd(s, b);
                    if (i == b)
                        break;
                    String att = s.substring(b, i);
                    i = skipSpace(s, i);
                    if (i >= s.length() || s.charAt(i) != '=')
                        continue;
                    i = skipSpace(s, i + 1);
                    if (i >= s.length() || s.charAt(i) != '"' && s.charAt(i) != '\'')
                        continue;
                    int e = s.indexOf(s.charAt(i), i + 1);
                    if (e < 0)
                        break;
                    if (att.equals("xmlns") || att.startsWith("xmlns:"))
                        own = new Namespace(att.length() > 5 ? att.substring(6) : "", s.substring(i + 1, e), own);
                    i = e + 1;
                }
                if (own != null) {
                    Namespace last = own;
                    while (last.next != null)
                        last = last.next;
                    for (Namespace ns = chain; ns != null; ns = ns.next) {
                        boolean shadowed = false;
                        for (Namespace o = own; o != null && !shadowed; o = o.next)
                            shadowed = o.prefix.equals(ns.prefix);
                        if (!shadowed)
                            last = last.next = new Namespace(ns.prefix, ns.uri, null);
                    }
                    chain = own;
                }
            }
            fChain = chain;
            fChainDone = true;
        }
        return fChain;
    }

    /** The name, or for a nameless node its text in short. */
    public String toString() {
        String s = getQName();
        if (s.length() == 0) {
            s = getContents().trim();
            if (s.length() > 40)
                s = s.substring(0, 40) + "...";
        }
        return s;
    }

    /** Forgets what was derived from the text (the partitioner changed the node). */
    void reset() {
        fName = null;
        fChainDone = false;
    }

    /** Forgets what was derived from the tree links (the tree relinks the node). */
    void unlink() {
        fChainDone = false;
        fEnd = null;
    }

    void addChild(XMLNode child) {
        if (fChildren == null)
            fChildren = new ArrayList();
        fChildren.add(child);
    }

    /** Drops the trailing children that start at or after offset or were deleted. */
    void truncateChildren(int offset) {
        if (fChildren == null)
            return;
        int i = fChildren.size();
        while (i > 0) {
            XMLNode c = (XMLNode) fChildren.get(i - 1);
            if (!c.isDeleted && c.offset < offset)
                break;
            i--;
        }
        fChildren.subList(i, fChildren.size()).clear();
    }

    private static int nameEnd(String s, int i) {
        while (i < s.length() && !XMLPartitionScanner.isSpace(s.charAt(i)) && "<>/?=\"'[(%".indexOf(s.charAt(i)) < 0)
            i++;
        return i;
    }

    private static int skipSpace(String s, int i) {
        while (i < s.length() && XMLPartitionScanner.isSpace(s.charAt(i)))
            i++;
        return i;
    }
}
