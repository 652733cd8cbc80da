/*
 * Turns a character array into a linked XMLTree without a document or editor. An array-backed
 * IAbstractDocument feeds the partition scanner, whose tokens become XMLNode objects tiling the
 * text, and XMLTree.setNodes links them.
 */
package com.ralnonor.xmleditor.partition.scanner;

import com.ralnonor.xmleditor.partition.IAbstractDocument;
import com.ralnonor.xmleditor.partition.XMLNode;
import com.ralnonor.xmleditor.partition.XMLNodeTree;
import com.ralnonor.xmleditor.partition.XMLPartitionScanner;
import com.ralnonor.xmleditor.partition.XMLTree;

import java.util.ArrayList;

/**
 * Builds the tree of an XML text without an editor, with the partitions and links the editor's
 * tree would have.
 */
public class XMLParser {

    public XMLTree parse(final char[] text) {
        IAbstractDocument doc = new IAbstractDocument() {
            public int getLength() {
                return text.length;
            }

            public char getChar(int offset) {
                return text[offset];
            }

            public String get(int offset, int length) {
                return new String(text, offset, length);
            }
        };
        XMLPartitionScanner scanner = new XMLPartitionScanner();
        ArrayList nodes = new ArrayList();
        int[] end = new int[1];
        for (int pos = 0; pos < text.length; pos = end[0]) {
            String type = scanner.nextToken(doc, pos, end);
            nodes.add(new XMLNode(pos, end[0] - pos, type, doc));
        }
        XMLTree tree = new XMLTree();
        // Offset 0 and a new head make setNodes treat nothing as linked already, so it links every
        // node; the head's length becomes the text length.
        tree.setNodes((XMLNode[]) nodes.toArray(new XMLNode[nodes.size()]),
                      new XMLNode(0, 0, XMLNodeTree.HEAD_TYPE, doc), 0, text.length);
        return tree;
    }
}
