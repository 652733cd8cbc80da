package com.ralnonor.xmleditor;

/**
 * Where the DTD of a document comes from, as the editor snapshots it for validation. Without tdtd
 * and auto, the document's own DOCTYPE is used only when it names an external subset (epub, esys)
 * or has an internal subset (beg != end); otherwise no DTD is used.
 */
public class DTDParams {
    /** A schema, when the document has one too, gives the walker. */
    public boolean prim = true;
    /** The DOCTYPE is replaced by one naming pub and sys. */
    public boolean tdtd;
    public String pub;
    public String sys;
    /** The external ids of the document's own DOCTYPE. */
    public String epub;
    public String esys;
    /** The offsets of the internal subset in the document. */
    public int beg;
    public int end;
    /** The text of the DTD generated from the document ("Use auto-generated DTD"), or null. */
    public String auto;
}
