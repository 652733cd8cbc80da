/*
 * Builds DTD declarations for the editor by synthesizing a text that references the DTD and
 * handing it to a parser loaded by class name. For a DTD editor, the text is a generated wrapper
 * whose system id is the DTD's URL. For other documents, it is either the editor text with its
 * doctype replaced or inserted, or the unchanged text. When no text results, an empty `DTDDecl`
 * comes back without loading the parser. `flatten` similarly delegates to an internally loaded
 * flattener.
 */
package com.ralnonor.xmleditor.validate;

import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.DTDParams;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.dtd.DTDDecl;
import com.ralnonor.xmleditor.partition.XMLNode;
import com.ralnonor.xmleditor.partition.XMLTree;

import java.io.StringReader;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

public class Flattener {
    /**
     * Loaded only when `parse` has a document to read, so the empty-result path never touches this
     * class.
     */
    private static final String XERCES_DECL_READER =
        "com.ralnonor.xmleditor.xerces.XercesDTDDeclReader";

    // flatten the walker with the internally loaded Jing flattener.
    public IWalker flatten(IWalker walker)
    {
        String clazz = "com.ralnonor.xmleditor.xerces.JingFlattener";
        IFlattener flattener = (IFlattener) 
            XMLPlugin.getDefault().loadInternalClass(clazz);

        return flattener.flatten(walker);
    }

    // build a fake document referencing the DTD and parse its declarations.
    // Returns an empty DTDDecl if there is nothing to parse.
    public DTDDecl parse(boolean doWait, XMLEditor xmlEditor, 
                         ErrorCallback errorCb) {
        StringReader fakeDocument = null;
        String base = null;
        String fakePub = null, fakeSys = null;
        // The editor's encoding is passed to the reader on every path that parses.
        String encoding = xmlEditor.getEncoding();

        // editor kind 1: the edited document is a DTD
        if (xmlEditor.getEditorKind() == 1) {
            String docUrl = xmlEditor.getUrl();
            String fakeDTD = DTDDecl.getFakeDocument("", docUrl);
            fakeDocument = new StringReader(fakeDTD);
            // A standalone DTD has no base; its own URL is carried as the system id instead.
            base = null;
            fakePub = null;
            fakeSys = docUrl;
        }
        else {
            // xml document
            DTDParams dtdHints = xmlEditor.getDTDParams();
            base = xmlEditor.getUrl();

            // With doctype hints, the doctype ids come from `pub`/`sys`, and the editor text is
            // rewritten so its doctype names those ids.
            if (dtdHints.tdtd) {
                XMLTree xmlTree = xmlEditor.getXMLTree();
                XMLNode rootNode = xmlTree.getRoot();
                XMLNode doctypeNode = xmlTree.getDoctype();
                String rootName;
                fakePub = dtdHints.pub;
                fakeSys = dtdHints.sys;

                // generate the fake document.
                if (doctypeNode != null) {
                    // `rootNode` may be null here, in which case the root name is scanned from the
                    // doctype text itself.
                    rootName = getRootName(doctypeNode, rootNode);
                    if (rootName != null) {
                        // replace the existing doctype with a fake one
                        int doctypeOffset = doctypeNode.getOffset();
                        // The end is exclusive, so the splice removes exactly the doctype node's
                        // characters.
                        int doctypeEnd = doctypeOffset + doctypeNode.getLength();
                        String fakeXML = replaceDoctype(xmlEditor, rootName, fakePub, fakeSys,
                                                        doctypeOffset, doctypeEnd);
                        if (fakeXML != null) {
                            fakeDocument = new StringReader(fakeXML);
                        }
                    }
                }
                else if (rootNode != null) {
                    // no doctype but have a root, insert a fake doctype.
                    int offset = rootNode.getOffset();
                    // Passing the same offset as start and end removes nothing: the fake doctype
                    // is inserted just before the root element.
                    String fakeXML = replaceDoctype(xmlEditor, rootNode.getQName(), fakePub, fakeSys,
                                                    offset, offset);
                    if (fakeXML != null) {
                        fakeDocument = new StringReader(fakeXML);
                    }
                }
            }
            else if (dtdHints.epub != null || dtdHints.esys != null ||
                     dtdHints.beg != dtdHints.end) {
                fakePub = dtdHints.epub;
                fakeSys = dtdHints.esys;
                IDocument document = xmlEditor.getDocument();
                fakeDocument = new StringReader(document.get());
            }
        }

        // Null when no branch applied, when no root name was found, or when `replaceDoctype`
        // failed and returned null.
        if (fakeDocument == null) {
            // nothing to parse. return nothing.
            return new DTDDecl();
        }
        else {
            DTDDeclReader declReader = (DTDDeclReader) 
                XMLPlugin.getDefault().loadInternalClass(XERCES_DECL_READER);
            return declReader.parse(doWait, fakeDocument, base, fakePub, fakeSys,
                                    errorCb, encoding); 
        }
    }

    /**
     * Splices the editor text as prefix `[0, doctypeOffset)`, the generated doctype, then the
     * suffix from `doctypeEnd` to the end. Example: offset 10, end 40, length 100 keeps characters
     * 0–9 and 40–99 around the new doctype. A bad offset is logged and yields null.
     */
    private String replaceDoctype(XMLEditor xmlEditor, String rootName,
                                  String pub, String sys,
                                  int doctypeOffset, int doctypeEnd)
    {
        try {
            IDocument document = xmlEditor.getDocument();
            StringBuffer buf = new StringBuffer();
            buf.append(document.get(0, doctypeOffset));
            buf.append(DTDDecl.getFakeDoctype(rootName, pub, sys));
            int len = document.getLength() - doctypeEnd;
            buf.append(document.get(doctypeEnd, len));
            return buf.toString();
        }
        catch (BadLocationException exc) {
            XMLPlugin.log(exc);
        }
        return null;
    }

    /**
     * Prefers the parsed root element's qualified name. Otherwise it scans identifier characters
     * after the ten-character `<!DOCTYPE ` prefix; for `<!DOCTYPE html SYSTEM "x">` the scan stops
     * at index 14, giving `html`. Text that is too short, or a non-identifier character at index
     * 10, yields null.
     */
    private String getRootName(XMLNode doctypeNode, XMLNode rootNode) {
        String rootName = null;

        if (rootNode != null) {
            rootName = rootNode.getQName();
        }
        else if (doctypeNode != null) {
            // take the name following "<!DOCTYPE "
            String doctypeText = doctypeNode.getContents();
            int prefixChars = "<!DOCTYPE ".length();
            int idx = prefixChars;
            int len = doctypeText.length();
    
            for (; idx < len && 
                   XMLCharacter.isIDPart(doctypeText.charAt(idx));
                 idx++) { }
    
            if (idx > prefixChars) {
                rootName = doctypeText.substring(prefixChars, idx);
            }
        }
        return rootName;
    }
}
