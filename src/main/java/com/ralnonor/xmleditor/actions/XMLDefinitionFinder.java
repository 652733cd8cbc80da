package com.ralnonor.xmleditor.actions;

import com.ralnonor.util.Misc;
import com.ralnonor.xml.io.DefaultDocumentReaderFactory;
import com.ralnonor.xml.schema.impl.ExternalEntity;
import com.ralnonor.xmleditor.BaseContentOutlinePage;
import com.ralnonor.xmleditor.XMLConstants;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.partition.XMLNode;
import com.ralnonor.xmleditor.partition.scanner.XMLParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Finds the definition that a grammar element's attribute at the caret of an XML editor refers to:
 * in its own grammar, else in the grammars it reaches (and they reach), and shows it.
 */
public abstract class XMLDefinitionFinder extends DefinitionFinder {

    public XMLDefinitionFinder(XMLEditor editor) {
        super(editor);
    }

    /**
     * Rereads url through ExternalEntity and parses it afresh. On IOException it logs and returns
     * null, so callers must handle a null head.
     */
    protected XMLNode getHead(String url) {
        editor.findHead(url);
        ExternalEntity entity = new ExternalEntity(null, null, url, DefaultDocumentReaderFactory.getFactory());
        try {
            char[] chars = entity.getContents();
            XMLParser parser = new XMLParser();
            return parser.parse(chars).getHead();
        } catch (IOException e) {
            XMLPlugin.log(e);
            return null;
        }
    }

    /** The namespace of the grammar's elements. */
    protected abstract String getNamespace();

    /**
     * The local names of the grammar elements that the attribute on a grammar element, both given
     * by local name, may refer to by their name attribute; null when it refers to none.
     */
    protected abstract String[] getDefinitionKinds(String element, String attribute);

    /** Whether a grammar element of a definition's kind defines its name where it stands. */
    protected abstract boolean isDefinitionPlace(XMLNode tag);

    /** The attribute of a grammar element, by local name, that locates a grammar it reaches; null for none. */
    protected abstract String getLocationAttribute(String element);

    /** True when the caret is on a name that refers to a definition. */
    public boolean canOpenDefinition() {
        XMLEditor xml = (XMLEditor)editor;
        int offset = xml.getViewer().getSelectedRange().x;
        return findReference(xml.getXMLTree().findExactNode(offset), offset) != null;
    }

    public void openDefinition() {
        XMLEditor xml = (XMLEditor)editor;
        int offset = xml.getViewer().getSelectedRange().x;
        XMLNode tag = xml.getXMLTree().findExactNode(offset);
        int[] ref = findReference(tag, offset);
        if (ref == null)
            return;
        String text = tag.getContents();
        String name = text.substring(ref[2], ref[3]).trim();
        String[] kinds = getDefinitionKinds(tag.getLocalname(), text.substring(ref[0], ref[1]));
        show(find(kinds, name.substring(name.indexOf(':') + 1), xml.getUrl(), xml.getXMLTree().getHead(), new HashSet()));
    }

    /**
     * The definition of one of the kinds with the given name under head, the document at url, or
     * else in the grammars it reaches, depth first; null when there is none. Text is null for a
     * definition under head itself. seen holds the URLs searched.
     */
    private DefinitionTarget find(String[] kinds, String name, String url, XMLNode head, Set seen) {
        ArrayList locations = new ArrayList();
        DefinitionTarget t = search(head, Arrays.asList(kinds), name, locations);
        if (t != null) {
            t.url = url;
            return t;
        }
        if (url == null || !seen.add(url))
            return null;
        for (int k = 0; k < locations.size(); k++) {
            String abs = Misc.getAbsUrl(url, (String)locations.get(k));
            XMLNode included = getHead(abs);
            t = included == null ? null : find(kinds, name, abs, included, seen);
            if (t != null) {
                if (t.text == null)
                    t.text = included.getContents();
                return t;
            }
        }
        return null;
    }

    // Name begin, name end, value begin and value end, in tag's text, of its attribute whose value
    // holds offset and refers to a definition; null when there is none.
    private int[] findReference(XMLNode tag, int offset) {
        if (tag == null || !isGrammarElement(tag))
            return null;
        String text = tag.getContents();
        int[] atts = BaseContentOutlinePage.scanAttributes(text);
        int at = offset - tag.getOffset();
        for (int k = 0; k < atts.length; k += 4) {
            if (atts[k + 2] <= at && at <= atts[k + 3]
                    && getDefinitionKinds(tag.getLocalname(), text.substring(atts[k], atts[k + 1])) != null)
                return new int[] { atts[k], atts[k + 1], atts[k + 2], atts[k + 3] };
        }
        return null;
    }

    // The definition under node of one of the kinds with the given name, in document order, or
    // null; the locations of the grammars reached on the way are added to locations.
    private DefinitionTarget search(XMLNode node, List kinds, String name, ArrayList locations) {
        for (Iterator it = node.getChildren().iterator(); it.hasNext(); ) {
            XMLNode tag = (XMLNode)it.next();
            if (!isGrammarElement(tag))
                continue;
            String text = tag.getContents();
            int[] atts = BaseContentOutlinePage.scanAttributes(text);
            boolean defines = kinds.contains(tag.getLocalname()) && isDefinitionPlace(tag);
            String location = getLocationAttribute(tag.getLocalname());
            for (int k = 0; k < atts.length; k += 4) {
                String att = text.substring(atts[k], atts[k + 1]);
                String value = text.substring(atts[k + 2], atts[k + 3]).trim();
                if (att.equals(location)) {
                    locations.add(value);
                }
                else if (defines && att.equals("name") && value.equals(name)) {
                    DefinitionTarget t = new DefinitionTarget();
                    t.offset = tag.getOffset() + atts[k + 2];
                    t.length = atts[k + 3] - atts[k + 2];
                    return t;
                }
            }
            DefinitionTarget t = search(tag, kinds, name, locations);
            if (t != null)
                return t;
        }
        return null;
    }

    private boolean isGrammarElement(XMLNode node) {
        String type = node.getType();
        return (type == XMLConstants.XML_START_TAG || type == XMLConstants.XML_EMPTY_TAG)
            && node.getNamespace().equals(getNamespace());
    }
}
