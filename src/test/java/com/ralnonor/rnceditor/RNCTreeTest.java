/*
 * Checks that RNCTree, fed the positions the RNC partitioner stores in the document's
 * "com.ralnonor.partition_category" category, builds nodes whose walk order, types, contents,
 * parents and ranges fit a sample compact schema. The helper builds a fresh tree from those
 * positions. The test first records a visitor's walk over the whole tree and compares it with one
 * expected string. It then probes findNode at chosen offsets to check one node's contents,
 * parents, range and type.
 */
package com.ralnonor.rnceditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ralnonor.xmleditor.partition.XMLNode;
import com.ralnonor.xmleditor.partition.XMLNodeTree;

import org.eclipse.jface.text.IDocument;
import org.junit.jupiter.api.Test;

class RNCTreeTest
{
    /**
     * SCHEMA puts one of each construct in the input: a namespace, an include with an inherit
     * clause and a body, a documentation comment, a bracketed annotation, a triple-quoted literal
     * holding a quote and a newline, a trailing comment and an external reference.
     */
    static final String SCHEMA = "namespace a = \"http://relaxng.org/ns/compatibility/annotations/1.0\"\n"
        + "include \"common.rnc\" inherit = a {\n  start = doc\n}\n"
        + "## the document\n"
        + "doc = element doc { attribute id { text }?, note*, ext }\n"
        + "[ a:documentation [ \"A note\" ] ]\n"
        + "note = element note { \"\"\"say \"hi\"\n\"\"\" }  # any text\n"
        + "ext = external 'ext.rnc'\n";

    /** The tree of a document partitioned by the RNC partitioner. */
    static RNCTree tree(IDocument doc) throws Exception
    {
        RNCTree tree = new RNCTree();
        tree.updateTree(doc, doc.getPositions("com.ralnonor.partition_category"), 0);
        return tree;
    }

    @Test
    void schemaIsPartitionedIntoTheRncTypesAndNamedNodes() throws Exception
    {
        final StringBuilder b = new StringBuilder();
        RNCTree tree = tree(RNCDocumentProvider.createXMLDocument(SCHEMA));
        // Each node is written as its integer type from RNCConstants.getIntType, a colon and its
        // toString, so the expected string fixes both the walk order and the kind of every node.
        tree.visit(new XMLNodeTree.Visitor() {
            public void visit(XMLNode n) {
                b.append(RNCConstants.getIntType(n.getType())).append(':').append(n.toString()).append(' ');
            }
        });
        assertEquals("28:namespace 25:include 24:start 23:doc 2:} 31:## 21:doc 5:element doc 6:attribute id 4:text 2:} "
            + "10:? 7:, 23:note 11:* 7:, 23:ext 2:} 33: 19:a:documentation 20:] 20:] 21:note 5:element note "
            + "22:\"\"\"say \"hi\"\n\"\"\" 2:} 0:# 21:ext 26:external ", b.toString());

        XMLNode include = tree.findNode(SCHEMA.indexOf("include"));
        assertSame(RNCConstants.RNC_INCLUDE, include.getType());
        assertEquals("include \"common.rnc\" inherit = a {", include.getContents());
        // The start define inside the include's braces must hang under the include node, not at
        // top level.
        assertSame(include, tree.findNode(SCHEMA.indexOf("start")).getParent());
        // The include's range runs through its closing brace: the include starts at 68 and "}\n##
        // " at 117, so the range is 117 + 1 - 68 = 50.
        assertEquals(SCHEMA.indexOf("}\n## ") + 1 - include.getOffset(), include.getRange());
        // a define holds its pattern; the annotation element's name comes from its annotation
        XMLNode element = tree.findNode(SCHEMA.indexOf("element note"));
        assertEquals("note", element.getParent().getQName());
        assertEquals("a:documentation", tree.findNode(SCHEMA.indexOf("[ \"A note")).getQName());
        // a caret right after a ref still finds it
        assertSame(RNCConstants.RNC_REF, tree.findNode(SCHEMA.indexOf(", ext }") + 5).getType());
    }
}
