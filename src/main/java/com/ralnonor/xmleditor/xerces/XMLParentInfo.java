package com.ralnonor.xmleditor.xerces;

import javax.xml.transform.TransformerException;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.xpath.XPathException;

/** This only exists to pad the NodeInfo interface out to a complete class
*/

public abstract class XMLParentInfo implements NodeInfo {

    /**
     * Determine whether two NodeInfo objects represent the same underlying node
     */

    public boolean isSameNode(NodeInfo other) {
        // Every comparison reports false, so no two instances count as the same node.
        return false;
    }

    /**
     * Get the system id of the entity containing the node.
     */

    public String getSystemId() {
        return null;
    }

    public String getBaseURI() {
        return null;
    }

    /**
     * Get line number
     */

    public int getLineNumber() {
        return 0;
    }

    /**
     * Find the relative position of this node in the document order.
     */

    public int compareOrder(NodeInfo other) {
        // Reports every pair as equal in document order, giving no ordering between nodes.
        return 0;
    }

    /**
     * These default to null or 0; subclasses override the ones they need.
     */
    public String getStringValue() { return null; }

   public int getNameCode() { return 0; }
   public int getFingerprint() { return 0; }
	public String getLocalName() { return null; }
	public String getURI() { return null; }
	public String getDisplayName() { return null; }

	public int getTypeAnnotation() {
		return 0;
	}

    /**
     * Get the parent node
     */

    public NodeInfo getParent() {
        return null;
    }

    /**
     * Get an enumeration of the children of this node
     */

    public AxisIterator getEnumeration(byte axisNumber,
                                                 NodeTest nodeType)
    {
	    // Returns null, not an empty iterator, so callers must check before iterating unless a
	    // subclass overrides this.
	    return null;
    }

    /**
     * Get value of attribute with specified name
     */

    public String getAttributeValue(String uri, String local) {
        return null;
    }

    /**
     * Get value of attribute with specified fingerprint
     */

    public String getAttributeValue(int fingerprint) {
        return null;
    }

    /**
     * Get the root node, if it is a document node.
     */

    public NodeInfo getRoot() {
        return null;
    }

    public DocumentInfo getDocumentRoot() {
        return null;
    }

    /**
     * Determine whether the node has any children.
     */

    public boolean hasChildNodes() {
        return false;
    }

    /**
     * Get a character string that uniquely identifies this node.
     */

    public String generateId() {
        return null;
    }

    /**
     * Copying writes nothing to the receiver.
     */
    public void copy(Receiver out, int whichNamespaces, boolean copyAnnotations)
                                                    throws TransformerException {
    }

    /**
     * Get all namespace declarations and undeclarations defined on this element.
     * @param out The relevant outputter
     * @param includeAncestors True if namespaces defined on ancestor elements must be included
     */

    public void outputNamespaceNodes(Receiver out, boolean includeAncestors)
                                                throws TransformerException {
    }
    /**
     * The system id is ignored; getSystemId still returns null.
     */
    public void setSystemId(String systemId) {
    }

    public int getItemType() {
        return 0;
    }

    public SequenceIterator getTypedValue() throws XPathException {
        return null;
    }
}
