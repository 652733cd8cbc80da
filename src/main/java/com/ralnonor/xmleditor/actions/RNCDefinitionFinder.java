/*
 * Go-to-definition for RNC schemas. The ref under the caret is looked up as a define in the
 * editor's own tree. Failing that, each include is read, parsed into a new RNCTree and searched
 * recursively. A match in an included schema comes back with that schema's text, so show opens it
 * in a new editor instead of selecting in the current one.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.rnceditor.RNCConstants;
import com.ralnonor.rnceditor.RNCDocumentProvider;
import com.ralnonor.rnceditor.RNCEditor;
import com.ralnonor.rnceditor.RNCNode;
import com.ralnonor.rnceditor.RNCTree;
import com.ralnonor.rnceditor.partition.RuleUtils;
import com.ralnonor.rnceditor.partition.StringScanner;
import com.ralnonor.util.Misc;
import com.ralnonor.xml.Util;
import com.ralnonor.xml.io.DefaultDocumentReaderFactory;
import com.ralnonor.xml.schema.impl.ExternalEntity;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.partition.XMLNode;
import com.ralnonor.xmleditor.partition.XMLNodeTree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.IDocument;

/**
 * Finds the define of the ref at the caret of an RNC editor: in its own schema, else in the
 * schemas it includes (and they include), and shows it.
 */
public class RNCDefinitionFinder extends DefinitionFinder {

    public RNCDefinitionFinder(RNCEditor editor) {
        super(editor);
    }

    public void openDefinition() {
        RNCEditor rnc = (RNCEditor)editor;
        // The start of the selection is the caret offset.
        XMLNode ref = rnc.getRNCTree().findNode(rnc.getViewer().getSelectedRange().x);
        if (ref == null || ref.getType() != RNCConstants.RNC_REF)
            return;
        // A fresh set for each lookup.
        show(find(ref.getQName(), rnc.getUrl(), rnc.getRNCTree(), new HashSet()));
    }

    /**
     * The define of name in tree, the schema at url, or else in its includes, depth first; null
     * when there is none. Text is null for a define in tree itself. seen holds the URLs searched.
     */
    public DefinitionTarget find(String name, String url, RNCTree tree, Set seen) {
        RNCNode def = tree.findDefinition(name);
        if (def != null) {
            DefinitionTarget t = new DefinitionTarget();
            t.url = url;
            t.offset = def.getOffset();
            t.length = def.getQName().length();
            return t;
        }
        // A schema's includes are expanded at most once per lookup. If a includes b and b includes
        // a, the second visit of a returns null, ending the cycle. Without a URL, no include can
        // be resolved.
        if (url == null || !seen.add(url))
            return null;
        final ArrayList includes = new ArrayList();
        tree.visit(new XMLNodeTree.Visitor() {
            public void visit(XMLNode node) {
                if (node.getType() == RNCConstants.RNC_INCLUDE)
                    includes.add(node.getContents());
            }
        });
        for (int k = 0; k < includes.size(); k++) {
            String txt = (String)includes.get(k);
            // The literal is looked for after the include keyword and any whitespace: in include
            // "x.rnc", i is 8, at the quote.
            int i = Util.skipWhitespace(txt, "include".length(), txt.length());
            if (i >= txt.length() || txt.charAt(i) != '"' && txt.charAt(i) != '\'')
                continue;
            // scanLiteral reads up to the matching quote, and the result is resolved against the
            // including schema's URL.
            String abs = Misc.getAbsUrl(url, RuleUtils.scanLiteral(txt.charAt(i), new StringScanner(txt, i + 1)));
            try {
                char[] chars = new ExternalEntity(null, null, abs, DefaultDocumentReaderFactory.getFactory()).getContents();
                IDocument doc = RNCDocumentProvider.createXMLDocument(new String(chars));
                RNCTree included = new RNCTree();
                included.updateTree(doc, doc.getPositions("com.ralnonor.partition_category"), 0);
                DefinitionTarget t = find(name, abs, included, seen);
                if (t != null) {
                    // Only the level that parsed the schema holding the define fills in text;
                    // outer levels keep it.
                    if (t.text == null)
                        t.text = doc.get();
                    return t;
                }
            } catch (IOException e) {
                XMLPlugin.log(e);
            } catch (BadPositionCategoryException e) {
                XMLPlugin.log(e);
            }
        }
        return null;
    }
}
