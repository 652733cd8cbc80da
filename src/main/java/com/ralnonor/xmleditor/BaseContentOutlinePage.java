/*
 * Builds the Outline tree from the editor's node tree and keeps the editor and the outline
 * selection in step. rebuild walks the nodes and fills three structures that the viewer's content
 * provider reads: children by parent, parent by child, and a flat list in walk order. Every
 * setInput, update and refresh rebuilds those structures before the viewer is told to refresh, so
 * the viewer never reads half-built maps. Selecting a node in the tree moves the editor there.
 * changeSelection does the reverse and sets a flag while it does, so that selectionChanged does
 * not send the selection straight back to the editor.
 */
package com.ralnonor.xmleditor;

import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.partition.XMLNode;
import com.ralnonor.xmleditor.partition.XMLNodeTree;

import java.util.ArrayList;
import java.util.IdentityHashMap;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

/**
 * The Outline view page of an editor: the elements of the document as a tree, each labelled
 * with its name and, as the preferences say, the value of its first attribute, and text blocks
 * by their first words. Selecting a node selects its name in the editor; changeSelection selects
 * the node at the editor's caret. Subclasses choose other nodes and labels.
 */
public class BaseContentOutlinePage extends ContentOutlinePage
{
    /**
     * Sentinel key for nodes with no outline ancestor; getParent turns it back into null so the
     * viewer treats them as roots.
     */
    private static final Object TOP = new Object();
    private static final int WORDS = 5;
    private static final int LABEL_MAX = 40;

    protected IDocumentProvider fDocumentProvider;
    protected BaseEditor fEditor;
    private Object fInput;
    private IOutlineTree fTree;
    // Keyed by identity: nodes are document positions whose equality changes as they move.
    private IdentityHashMap fChildren = new IdentityHashMap();
    private IdentityHashMap fParents = new IdentityHashMap();
    private ArrayList fNodes = new ArrayList();
    private boolean fSelecting;

    public BaseContentOutlinePage(IDocumentProvider provider, BaseEditor editor)
    {
        fDocumentProvider = provider;
        fEditor = editor;
    }

    public void createControl(Composite parent)
    {
        super.createControl(parent);
        TreeViewer viewer = getTreeViewer();
        viewer.setContentProvider(new ContentProvider());
        viewer.setLabelProvider(new LabelProvider()
        {
            public String getText(Object element)
            {
                return getLabel((XMLNode)element);
            }
        });
        // The maps are filled before setInput, because the viewer asks the content provider for
        // elements as soon as it has an input.
        rebuild();
        viewer.setInput(fInput);
    }

    /** A null input clears the page. */
    public void setInput(Object input, IOutlineTree tree)
    {
        fInput = input;
        fTree = tree;
        rebuild();
        // Before createControl there is no viewer; createControl later passes the stored fInput
        // itself.
        if (isLive())
            getTreeViewer().setInput(input);
    }

    /** Shows the tree as it is after an edit. */
    public void update(IOutlineTree tree, int offset)
    {
        fTree = tree;
        refresh();
    }

    /** Rebuilds the page, for instance after the label preferences changed. */
    public void refresh()
    {
        rebuild();
        if (isLive())
            getTreeViewer().refresh();
    }

    public boolean isVisible()
    {
        Control control = getControl();
        return control != null && !control.isDisposed() && control.isVisible();
    }

    /** Selects the innermost node at the editor's caret, without moving the caret. */
    public void changeSelection()
    {
        if (!isLive() || fEditor.getViewer() == null)
            return;
        XMLNode node = findNode(fEditor.getViewer().getSelectedRange().x);
        ISelection selection = node == null ? StructuredSelection.EMPTY : new StructuredSelection(node);
        // While the flag is set, selectionChanged skips the editor, so selecting a node here does
        // not move the caret; finally clears it even if the viewer throws.
        fSelecting = true;
        try {
            getTreeViewer().setSelection(selection, true);
        }
        finally {
            fSelecting = false;
        }
    }

    public void selectionChanged(SelectionChangedEvent event)
    {
        super.selectionChanged(event);
        // Listeners of the page are notified by super either way; only the echo back to the editor
        // is suppressed.
        if (fSelecting)
            return;
        Object node = ((IStructuredSelection)event.getSelection()).getFirstElement();
        if (node instanceof XMLNode)
            fEditor.setOutlineSelection((XMLNode)node, true);
    }

    public void dispose()
    {
        super.dispose();
        fEditor.contentOutlinePageDisposed();
    }

    /** Element tags, the doctype and, when the preference says so, text that is not blank. */
    protected boolean isOutlineNode(XMLNode node)
    {
        String type = node.getType();
        if (type == XMLConstants.XML_TEXT)
            return BaseEditor.getTextOutline() && node.getContents().trim().length() > 0;
        return type == XMLConstants.XML_START_TAG || type == XMLConstants.XML_EMPTY_TAG
            || type == XMLConstants.XML_DOCTYPE;
    }

    protected String getLabel(XMLNode node)
    {
        String type = node.getType();
        String text = node.getContents();
        if (type == XMLConstants.XML_TEXT)
            return firstWords(text);
        if (type == XMLConstants.XML_DOCTYPE)
            return "DOCTYPE " + text.replaceFirst("(?s)<!DOCTYPE\\s*([^\\s\\[>]*).*", "$1");
        if (type == XMLConstants.XML_START_TAG || type == XMLConstants.XML_EMPTY_TAG) {
            String label = node.getQName();
            String[] attrs = getAttributes(text);
            // attrs holds name and value alternately, so attrs[1] is the first attribute's value:
            // <chapter id="intro"> is labelled "chapter intro" when the preference is on.
            if (BaseEditor.getAttrOutline() && attrs.length > 0)
                label += " " + firstWords(attrs[1]);
            return label;
        }
        return node.toString();
    }

    /** The innermost outline node containing offset, or null. */
    protected XMLNode findNode(int offset)
    {
        XMLNode found = null;
        for (int i = 0; i < fNodes.size(); i++) {
            XMLNode node = (XMLNode)fNodes.get(i);
            // fNodes is in walk order, so the scan stops at the first node starting after offset.
            // A later node that still contains offset replaces an earlier one, which makes a
            // nested node win over its ancestor: for an element at 0 spanning 100 and a child at
            // 10 spanning 20, offset 15 finds the child.
            if (node.getOffset() > offset)
                break;
            if (offset < node.getOffset() + Math.max(node.getRange(), node.getLength()))
                found = node;
        }
        return found;
    }

    private boolean isLive()
    {
        return getTreeViewer() != null && !getTreeViewer().getControl().isDisposed();
    }

    // The first few words with white space collapsed, cut at LABEL_MAX characters.
    private static String firstWords(String text)
    {
        String[] words = text.trim().split("\\s+");
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < words.length && i < WORDS; i++) {
            if (i > 0)
                buf.append(' ');
            buf.append(words[i]);
        }
        // "one two three four five six" gives "one two three four five...": the dots mark a
        // dropped word or a cut at LABEL_MAX. Blank text splits into one empty word and gives "".
        boolean more = words.length > WORDS || buf.length() > LABEL_MAX;
        if (buf.length() > LABEL_MAX)
            buf.setLength(LABEL_MAX);
        return more ? buf.append("...").toString() : buf.toString();
    }

    // Groups the outline nodes under their nearest outline ancestor, in document order.
    private void rebuild()
    {
        // New maps are made instead of clearing the old ones; with no input, or a tree that is not
        // an XMLNodeTree, they stay empty and the page shows nothing.
        fChildren = new IdentityHashMap();
        fParents = new IdentityHashMap();
        fNodes = new ArrayList();
        if (fInput == null || !(fTree instanceof XMLNodeTree))
            return;
        final XMLNode head = fTree.getHead();
        ((XMLNodeTree)fTree).visit(new XMLNodeTree.Visitor()
        {
            public void visit(XMLNode node)
            {
                if (node == head || !isOutlineNode(node))
                    return;
                XMLNode parent = node.getParent();
                // Nodes that are not shown are skipped on the way up, so a node inside them
                // appears under the nearest shown ancestor, or at the top when the walk reaches
                // the head or runs out.
                while (parent != null && parent != head && !isOutlineNode(parent))
                    parent = parent.getParent();
                Object key = parent == null || parent == head ? TOP : parent;
                ArrayList list = (ArrayList)fChildren.get(key);
                if (list == null)
                    fChildren.put(key, list = new ArrayList());
                list.add(node);
                fParents.put(node, key);
                fNodes.add(node);
            }
        });
    }

    /** The attributes of a tag's text as name and value pairs. */
    public static String[] getAttributes(String tag)
    {
        // Four offsets per attribute become two strings, so the result alternates names and
        // values: <a x="1" y=2> gives x, 1, y, 2.
        int[] atts = scanAttributes(tag);
        String[] pairs = new String[atts.length / 2];
        for (int k = 0; k < atts.length; k += 2)
            pairs[k / 2] = tag.substring(atts[k], atts[k + 1]);
        return pairs;
    }

    // Name begin, name end, value begin, value end of each attribute of a tag or PI.
    public static int[] scanAttributes(String text)
    {
        ArrayList found = new ArrayList();
        int n = text.length();
        // Index 0 is the '<'; the tag or target name is skipped first.
        int i = 1;
        while (i < n && !XMLCharacter.isWhitespace(text.charAt(i)) && text.charAt(i) != '>' && text.charAt(i) != '/')
            i++;
        while (true) {
            while (i < n && XMLCharacter.isWhitespace(text.charAt(i)))
                i++;
            // '/', '>' or '?' ends the attribute list of an empty tag, a start tag or a processing
            // instruction.
            if (i >= n || "/>?".indexOf(text.charAt(i)) >= 0)
                break;
            int nameBeg = i;
            while (i < n && !XMLCharacter.isWhitespace(text.charAt(i)) && "=/>".indexOf(text.charAt(i)) < 0)
                i++;
            int nameEnd = i;
            while (i < n && XMLCharacter.isWhitespace(text.charAt(i)))
                i++;
            // A name with no '=' after it is dropped and scanning restarts at the next character;
            // stepping past one character when nothing was consumed keeps the loop from standing
            // still.
            if (i >= n || text.charAt(i) != '=') {
                if (i == nameBeg)
                    i++;
                continue;
            }
            i++;
            while (i < n && XMLCharacter.isWhitespace(text.charAt(i)))
                i++;
            int valBeg, valEnd;
            char quote = i < n ? text.charAt(i) : 0;
            if (quote == '"' || quote == '\'') {
                valBeg = i + 1;
                valEnd = text.indexOf(quote, valBeg);
                if (valEnd < 0)
                    valEnd = n;
                i = valEnd + 1;
            }
            else {
                valBeg = i;
                // An unquoted value runs to white space or '>': in <a y=2> it is "2".
                while (i < n && !XMLCharacter.isWhitespace(text.charAt(i)) && text.charAt(i) != '>')
                    i++;
                valEnd = i;
            }
            found.add(new int[] { nameBeg, nameEnd, valBeg, Math.min(valEnd, n) });
        }
        int[] atts = new int[found.size() * 4];
        for (int k = 0; k < found.size(); k++)
            System.arraycopy((int[])found.get(k), 0, atts, k * 4, 4);
        return atts;
    }

    private class ContentProvider implements ITreeContentProvider
    {
        public Object[] getElements(Object input)
        {
            return getChildren(TOP);
        }

        public Object[] getChildren(Object element)
        {
            ArrayList list = (ArrayList)fChildren.get(element);
            return list == null ? new Object[0] : list.toArray();
        }

        public Object getParent(Object element)
        {
            Object parent = fParents.get(element);
            return parent == TOP ? null : parent;
        }

        public boolean hasChildren(Object element)
        {
            // A list exists only once a child was added, so having a key means having at least one
            // child.
            return fChildren.containsKey(element);
        }

        public void dispose()
        {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
        {
        }
    }
}
