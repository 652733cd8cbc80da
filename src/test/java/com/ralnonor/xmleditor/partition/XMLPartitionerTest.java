/*
 * Checks the XML partitioner and the node tree built from its partitions. open sets a document up
 * like the editor does and keeps an XMLTree updated on each change. dump flattens a tree into
 * text, with offsets, parents, names and namespaces, so two trees can be compared as strings.
 * Tests compare partition types, node properties and namespaces, and check that random edits leave
 * the incrementally updated tree equal to one built fresh, and that XMLParser gives the same tree.
 */
package com.ralnonor.xmleditor.partition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnonor.xmleditor.XMLConstants;
import com.ralnonor.xmleditor.extensions.XMLDocumentSetupParticipant;
import com.ralnonor.xmleditor.partition.scanner.XMLParser;

import java.util.Iterator;
import java.util.Random;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.ITypedRegion;
import org.junit.jupiter.api.Test;

class XMLPartitionerTest
{
    /**
     * The sample puts '>' and "] >" inside an entity value, a DOCTYPE comment and an attribute
     * value, none of which may end the tag. It also rebinds prefix r on r:item and clears the
     * default namespace on plain.
     */
    static final String TEXT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<!DOCTYPE r:root [\n<!ENTITY e \"a>b\">\n<!-- ] > -->\n]>\n"
        + "<!-- note -->\n"
        + "<r:root xmlns:r=\"urn:r\" xmlns=\"urn:d\" a='1>'>\n"
        + "  <child x=\"1\"/>\n"
        + "  <r:item xmlns:r=\"urn:r2\">text &amp; more<![CDATA[<no/>]]></r:item>\n"
        + "  <?pi data?>\n"
        + "  <plain xmlns=\"\">t</plain>\n"
        + "</r:root>\n";

    /** A document set up as the file buffers do, with a tree kept up to date as BaseEditor does. */
    static XMLTree open(final IDocument doc) throws Exception
    {
        new XMLDocumentSetupParticipant().setup(doc);
        final XMLTree tree = new XMLTree();
        // The tree is built from the positions the setup participant stores under
        // XMLPartitioner.CATEGORY, starting at offset 0.
        tree.updateTree(doc, doc.getPositions(XMLPartitioner.CATEGORY), 0);
        doc.addDocumentListener(new IDocumentListener() {
            public void documentAboutToBeChanged(DocumentEvent e) {
            }

            public void documentChanged(DocumentEvent e) {
                try {
                    // After each change the tree is updated from the edit's offset, not rebuilt;
                    // the checked exception is rethrown unchecked since the listener method cannot
                    // declare it.
                    tree.updateTree(doc, doc.getPositions(XMLPartitioner.CATEGORY), e.getOffset());
                } catch (Exception x) {
                    throw new RuntimeException(x);
                }
            }
        });
        return tree;
    }

    /** Every node in visit order, then the head's descendants. */
    static String dump(XMLNodeTree tree)
    {
        final StringBuilder b = new StringBuilder();
        tree.visit(new XMLNodeTree.Visitor() {
            public void visit(XMLNode n) {
                // One line per node: type, offset+length, parent's offset or -1 for none, range,
                // qualified name and namespace in braces.
                b.append(n.getType()).append(' ').append(n.getOffset()).append('+').append(n.getLength())
                 .append(" p=").append(n.parent == null ? -1 : n.parent.getOffset()).append(" r=").append(n.getRange())
                 .append(' ').append(n.getQName()).append(" {").append(n.getNamespace()).append("}\n");
            }
        });
        dumpChildren(tree.getHead(), b);
        return b.toString();
    }

    /**
     * Appends the offsets of a node's children, recursively, each child's own children in nested
     * parentheses.
     */
    static void dumpChildren(XMLNode node, StringBuilder b)
    {
        b.append('(');
        for (Iterator i = node.getChildren().iterator(); i.hasNext(); ) {
            XMLNode c = (XMLNode) i.next();
            b.append(c.getOffset()).append(' ');
            dumpChildren(c, b);
        }
        b.append(')');
    }

    @Test
    void partitionsAndTree() throws Exception
    {
        IDocument doc = new Document(TEXT);
        XMLTree tree = open(doc);
        String[] expected = {XMLConstants.XML_DECL, XMLConstants.XML_TEXT, XMLConstants.XML_DOCTYPE, XMLConstants.XML_TEXT,
            XMLConstants.XML_COMMENT, XMLConstants.XML_TEXT, XMLConstants.XML_START_TAG, XMLConstants.XML_TEXT,
            XMLConstants.XML_EMPTY_TAG, XMLConstants.XML_TEXT, XMLConstants.XML_START_TAG, XMLConstants.XML_TEXT,
            XMLConstants.XML_CDATA, XMLConstants.XML_END_TAG, XMLConstants.XML_TEXT, XMLConstants.XML_PI, XMLConstants.XML_TEXT,
            XMLConstants.XML_START_TAG, XMLConstants.XML_TEXT, XMLConstants.XML_END_TAG, XMLConstants.XML_TEXT,
            XMLConstants.XML_END_TAG, XMLConstants.XML_TEXT};
        // The expected array has 23 types: every tag, comment, PI, CDATA section and declaration
        // gets its own partition, with the text between them as XML_TEXT.
        ITypedRegion[] regions = doc.computePartitioning(0, doc.getLength());
        assertEquals(expected.length, regions.length);
        for (int i = 0; i < expected.length; i++)
            assertSame(expected[i], regions[i].getType(), "partition " + i);
        // the encoding handler reads the declaration as partition 0
        assertEquals(TEXT.indexOf("?>") + 2, doc.getPartition(0).getLength());

        XMLNode doctype = tree.getDoctype();
        assertEquals(TEXT.substring(TEXT.indexOf("<!DOCTYPE"), TEXT.indexOf("]>") + 2), doctype.getContents());
        XMLNode root = tree.getRoot();
        assertNull(root.getParent());
        assertEquals("r:root", root.getQName());
        assertEquals("urn:r", root.getNamespace());
        // The +3 lands inside the tag name, so findExactNode finds the node covering an offset,
        // not only one starting there.
        XMLNode child = tree.findExactNode(TEXT.indexOf("<child") + 3);
        assertSame(root, child.parent);
        assertEquals("urn:d", child.getNamespace());
        XMLNode item = tree.findExactNode(TEXT.indexOf("<r:item"));
        assertEquals("item", item.getLocalname());
        assertEquals("urn:r2", item.getNamespace());
        String chain = "";
        // The chain runs innermost first. The outer r=urn:r is shadowed by item's own binding, so
        // it does not appear.
        for (XMLNode.Namespace ns = item.getNamespaceChain(); ns != null; ns = ns.next)
            chain += ns.prefix + "=" + ns.uri + " ";
        assertEquals("r=urn:r2 =urn:d ", chain);
        XMLNode text = tree.findExactNode(TEXT.indexOf("text &amp;"));
        assertSame(item, text.parent);
        XMLNode end = tree.findExactNode(TEXT.indexOf("</r:item>"));
        assertSame(item, end.parent);
        // An element's range runs to the end of its end tag; 9 is the length of "</r:item>".
        assertEquals(TEXT.indexOf("</r:item>") + 9, item.getOffset() + item.getRange());
        // xmlns="" on plain gives it an empty namespace instead of the inherited urn:d.
        assertEquals("", tree.findExactNode(TEXT.indexOf("<plain")).getNamespace());
        assertTrue(tree.getHead().getChildren().contains(root));
    }

    @Test
    void typingKeepsTreeEqualToFreshTree() throws Exception
    {
        IDocument doc = new Document(TEXT);
        XMLTree tree = open(doc);
        XMLNode root = tree.getRoot();
        doc.replace(TEXT.indexOf("t</plain>"), 0, "more ");
        // The edit is inside plain, so the root node object must survive the incremental update.
        assertSame(root, tree.getRoot());
        String[] bits = {"<", ">", "/", "</r:item>", "<b x='1'>", "<!--", "-->", "\"", "]]>", "<![CDATA[", "x", "\n", "?>", "<?"};
        // A fixed seed makes the 400 random edits the same on every run, so a failing step can be
        // replayed.
        Random random = new Random(4);
        for (int step = 0; step < 400; step++) {
            int off = random.nextInt(doc.getLength() + 1);
            // About one step in three deletes, up to 29 characters, clamped so the range never
            // passes the end of the document.
            int del = random.nextInt(3) == 0 ? Math.min(random.nextInt(30), doc.getLength() - off) : 0;
            // A deleting step inserts nothing half the time; every other step inserts one of the
            // fragments that open or close markup.
            String ins = del > 0 && random.nextBoolean() ? "" : bits[random.nextInt(bits.length)];
            doc.replace(off, del, ins);
            IDocument fresh = new Document(doc.get());
            // A document built fresh from the same text is the reference; any drift in the
            // incremental tree shows as a differing dump.
            assertEquals(dump(open(fresh)), dump(tree), "after step " + step);
        }
    }

    @Test
    void parserGivesSameHeadAsPartitionedDocument() throws Exception
    {
        XMLTree parsed = new XMLParser().parse(TEXT.toCharArray());
        assertEquals(dump(open(new Document(TEXT))), dump(parsed));
        // The head node's contents span the whole text.
        assertEquals(TEXT, parsed.getHead().getContents());
    }
}
