/*
 * Cuts a document into typed partitions by running the scanner token by token, and keeps the
 * resulting nodes both in fNodes and as positions of the document. connect scans the whole text
 * once. documentChanged2 then rescans only near each edit and splices the new nodes into fNodes,
 * reusing unchanged ones. getPartition and computePartitioning read fNodes through a binary
 * search, so connect must precede any change event and fNodes must stay in document order without
 * gaps.
 */
package com.ralnonor.xmleditor.partition;

import com.ralnonor.xmleditor.XMLConstants;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IDocumentPartitionerExtension;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TypedRegion;

/**
 * Partitions a document with an XMLPartitionScanner and keeps one XMLNode per partition in the
 * position category CATEGORY; the nodes tile the document. After an edit only the partitions from
 * the one before the edit up to the first unchanged partition start are scanned again.
 */
public class XMLPartitioner implements IDocumentPartitioner, IDocumentPartitionerExtension {

    /**
     * Position category under which every node in fNodes is registered with the document;
     * disconnect removes the whole category.
     */
    public static final String CATEGORY = "com.ralnonor.partition_category";

    private final XMLPartitionScanner fScanner;
    private final String[] fTypes;
    private IDocument fDocument;
    private IAbstractDocument fText;
    /** The category's nodes, in document order. */
    private final ArrayList fNodes = new ArrayList();

    public XMLPartitioner(XMLPartitionScanner scanner, String[] legalContentTypes) {
        fScanner = scanner;
        fTypes = legalContentTypes;
    }

    public void connect(final IDocument document) {
        fDocument = document;
        // Adapter handed to the scanner: reads outside the document yield the character 0 or an
        // empty string instead of an exception.
        fText = new IAbstractDocument() {
            public int getLength() {
                return document.getLength();
            }

            public char getChar(int offset) {
                try {
                    return document.getChar(offset);
                } catch (BadLocationException e) {
                    return 0;
                }
            }

            public String get(int offset, int length) {
                try {
                    return document.get(offset, length);
                } catch (BadLocationException e) {
                    return "";
                }
            }
        };
        // A partitioner replaced without disconnect leaves its positions behind: start afresh.
        try {
            if (document.containsPositionCategory(CATEGORY))
                document.removePositionCategory(CATEGORY);
        } catch (BadPositionCategoryException e) {
        }
        document.addPositionCategory(CATEGORY);
        fNodes.clear();
        int[] end = new int[1];
        // Initial tiling: each token starts where the previous one ended, so the scanner must
        // return end[0] greater than pos or the loop would not advance.
        for (int pos = 0; pos < document.getLength(); pos = end[0]) {
            String type = fScanner.nextToken(fText, pos, end);
            fNodes.add(new XMLNode(pos, end[0] - pos, type, document));
        }
        addPositions(fNodes);
    }

    public void disconnect() {
        if (fDocument == null)
            return;
        try {
            if (fDocument.containsPositionCategory(CATEGORY))
                fDocument.removePositionCategory(CATEGORY);
        } catch (BadPositionCategoryException e) {
        }
        fNodes.clear();
        fDocument = null;
    }

    public void documentAboutToBeChanged(DocumentEvent event) {
    }

    public boolean documentChanged(DocumentEvent event) {
        return documentChanged2(event) != null;
    }

    /**
     * Returns the rescanned region, or null when the partitioning is unchanged. Example: nodes
     * (0,3) (3,4) (7,4) and one character typed at 5 give first 1, last 2 and start 3, and the
     * third node shifts to 8. If the scanner then returns one token 3..8, node 1 is reused with
     * length 5, the scan stops at 8 and the result is Region(3,5).
     */
    public IRegion documentChanged2(DocumentEvent event) {
        if (fDocument == null)
            return null;
        int off = event.getOffset();
        int removed = event.getLength();
        int inserted = event.getText() == null ? 0 : event.getText().length();
        int delta = inserted - removed;
        int n = fNodes.size();
        // Rescan from the node containing off-1: a token ending at off may grow into the edit.
        int first = 0;
        while (first + 1 < n && node(first + 1).offset < off)
            first++;
        int last = first;
        // Nodes first up to last-1 start before the end of the removed text; they are the
        // candidates for reuse.
        while (last < n && node(last).offset < off + removed)
            last++;
        int start = n > 0 ? node(first).offset : 0;
        removePositions(first, last);
        // Nodes after the edit are shifted by hand so their offsets can be compared with the new
        // scan positions.
        for (int i = last; i < n; i++)
            node(i).offset += delta;
        // Scan until a token starts where a shifted old node starts (always past the inserted text):
        // from there on the text and so the tokens are the same as before.
        ArrayList fresh = new ArrayList();
        boolean changed = false;
        int[] end = new int[1];
        // j walks the shifted old nodes looking for a point where the scan lines up again; c walks
        // the old candidates for reuse.
        int pos = start, j = last, c = first;
        while (pos < fDocument.getLength()) {
            while (j < n && node(j).offset < pos)
                j++;
            if (j < n && node(j).offset == pos)
                break;
            String type = fScanner.nextToken(fText, pos, end);
            while (c < last && node(c).offset < pos)
                c++;
            XMLNode x;
            // A node is reused only when it starts at or before the edit, at the same offset and
            // with the same type string, compared by identity.
            if (pos <= off && c < last && node(c).offset == pos && node(c).getType() == type) {
                // the node keeps its identity
                x = node(c++);
                changed |= x.length != end[0] - pos;
                x.length = end[0] - pos;
                x.reset();
            } else {
                x = new XMLNode(pos, end[0] - pos, type, fDocument);
                changed = true;
            }
            fresh.add(x);
            pos = end[0];
        }
        // When the loop ran to the end of the text, j now counts every old node starting before
        // pos, so all of them are replaced.
        while (j < n && node(j).offset < pos)
            j++;
        removePositions(last, j);
        // Every replaced node is marked through delete, then the reused ones are revived, so only
        // dropped nodes stay deleted; XMLTree.updateTree skips those.
        for (int i = first; i < j; i++)
            node(i).delete();
        for (int i = 0; i < fresh.size(); i++)
            ((XMLNode) fresh.get(i)).isDeleted = false;
        changed |= fresh.size() != j - first;
        fNodes.subList(first, j).clear();
        fNodes.addAll(first, fresh);
        addPositions(fresh);
        return changed ? new Region(start, pos - start) : null;
    }

    public String getContentType(int offset) {
        return getPartition(offset).getType();
    }

    public ITypedRegion getPartition(int offset) {
        int i = indexOf(offset);
        // An empty document or an offset outside it yields a zero-length text partition at that
        // offset.
        if (i < 0)
            return new TypedRegion(offset, 0, XMLConstants.XML_TEXT);
        XMLNode x = node(i);
        return new TypedRegion(x.offset, x.length, x.getType());
    }

    public ITypedRegion[] computePartitioning(int offset, int length) {
        ArrayList list = new ArrayList();
        int i = indexOf(offset);
        if (i < 0)
            return new ITypedRegion[] {new TypedRegion(offset, 0, XMLConstants.XML_TEXT)};
        for (; i < fNodes.size(); i++) {
            XMLNode x = node(i);
            // Stops at the first node beginning at or after the range end, but only once a region
            // has been added, so a zero-length range still yields one zero-length region; each
            // region is clipped to the range.
            if (x.offset >= offset + length && !list.isEmpty())
                break;
            int b = Math.max(offset, x.offset);
            list.add(new TypedRegion(b, Math.min(offset + length, x.offset + x.length) - b, x.getType()));
        }
        return (ITypedRegion[]) list.toArray(new ITypedRegion[list.size()]);
    }

    public String[] getLegalContentTypes() {
        return fTypes;
    }

    /** The index of the node containing offset (the last node at the end), or -1 when there is none. */
    private int indexOf(int offset) {
        int lo = 0, hi = fNodes.size() - 1;
        // An offset equal to the document length maps to the last node. The search finds the first
        // node whose end exceeds offset: for nodes (0,3) and (3,4), offset 3 gives index 1, and
        // offset 7 gives index 1 too.
        if (hi < 0 || offset < 0 || offset > end(hi))
            return -1;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (offset >= end(mid))
                lo = mid + 1;
            else
                hi = mid;
        }
        return lo;
    }

    private int end(int i) {
        return node(i).offset + node(i).length;
    }

    private void addPositions(List nodes) {
        try {
            for (int i = 0; i < nodes.size(); i++)
                fDocument.addPosition(CATEGORY, (XMLNode) nodes.get(i));
        } catch (BadLocationException e) {
        } catch (BadPositionCategoryException e) {
        }
    }

    private void removePositions(int from, int to) {
        try {
            for (int i = from; i < to; i++)
                fDocument.removePosition(CATEGORY, node(i));
        } catch (BadPositionCategoryException e) {
        }
    }

    private XMLNode node(int i) {
        return (XMLNode) fNodes.get(i);
    }
}
