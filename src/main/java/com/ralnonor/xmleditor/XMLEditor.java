/*
 * Editor for XML-syntax documents that keeps an XMLTree of partition nodes and derives from it
 * which grammar applies and which URIs the document refers to. grammarKind combines the doctype,
 * the root's schema location and the file's DTD settings, and the parse-state arrays map that kind
 * onto parsing, parsed or failed states. documentChanged sets the parsing state when a file is
 * first loaded, and setWalker turns it into parsed or failed once validation installs its walker.
 * The text scanners parseDoctype and getUriRanges return offsets into a node's text, which feed
 * the DTD parameters, dependency tracking, schema opening and the URI-under-caret action.
 */
package com.ralnonor.xmleditor;

import com.ralnonor.util.Local;
import com.ralnonor.util.Misc;
import com.ralnonor.walker.EmptyWalker;
import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.actions.DependencyManager;
import com.ralnonor.xmleditor.actions.RNGDefinitionFinder;
import com.ralnonor.xmleditor.actions.XMLDefinitionFinder;
import com.ralnonor.xmleditor.actions.XMLGenerateDTD;
import com.ralnonor.xmleditor.actions.XSDDefinitionFinder;
import com.ralnonor.xmleditor.format.XMLSourceViewerConfiguration;
import com.ralnonor.xmleditor.partition.XMLNode;
import com.ralnonor.xmleditor.partition.XMLNodeTree;
import com.ralnonor.xmleditor.partition.XMLPartitionScanner;
import com.ralnonor.xmleditor.partition.XMLPartitioner;
import com.ralnonor.xmleditor.partition.XMLTree;
import com.ralnonor.xmleditor.preferences.XMLDTDSettings;
import com.ralnonor.xmleditor.preferences.XMLGeneralSettings;

import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.FileDocumentProvider;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.TextOperationAction;

/**
 * The editor of XML documents (kind 0), RELAX NG schemas in XML syntax (2), W3C XML Schemas (4)
 * and XSLT stylesheets (6); the kind follows the extension of the input's name.
 */
public class XMLEditor extends BaseEditor
{
    /**
     * One scanner instance is shared by every XML partitioner this class creates.
     */
    private static final XMLPartitionScanner fScanner = new XMLPartitionScanner();

    // Grammar kinds of grammarKind(), indexing the parse states below.
    private static final int[] PARSING = { PARSE_NONE, PARSING_DTD, PARSING_SCHEMA, PARSING_AUTO };
    private static final int[] PARSED = { PARSE_NONE, PARSED_DTD, PARSED_SCHEMA, PARSED_AUTO };
    /**
     * All three arrays map index 0 to PARSE_NONE, so with no grammar the state stays none whatever
     * validation does; kind 2 maps to PARSING_SCHEMA, PARSED_SCHEMA or PARSE_XSD_FAILED.
     */
    private static final int[] FAILED = { PARSE_NONE, PARSE_DTD_FAILED, PARSE_XSD_FAILED, PARSE_AUTO_FAILED };

    /**
     * Returned both as the outline tree and as the XML tree, so the outline and the editor's own
     * lookups read the same nodes.
     */
    private XMLTree fTree = new XMLTree();
    private XMLGeneralSettings fXMLPrimary = new XMLGeneralSettings();
    /**
     * While false, fJasp is stale; every document change and resetParseParams clear it, so isXml
     * rescans on its next call.
     */
    private boolean fJaspKnown;
    private boolean fJasp;

    public XMLEditor()
    {
        super(false);
    }

    public int getEditorKind()
    {
        IEditorInput input = getEditorInput();
        String name = input == null ? "" : input.getName().toLowerCase();
        // With no dot, lastIndexOf gives -1 and ext is the whole name, so "schema" gives kind 0;
        // "A.XSD" is lowercased to "xsd" and gives kind 4.
        String ext = name.substring(name.lastIndexOf('.') + 1);
        if (ext.equals("rng"))
            return 2;
        if (ext.equals("xsd"))
            return 4;
        if (ext.equals("xsl") || ext.equals("xslt"))
            return 6;
        return 0;
    }

    public String getEditorId()
    {
        return "com.ralnonor.xmleditor.XMLEditor";
    }

    protected void setEditorEnvironment()
    {
        fEnv = XMLPlugin.getDefault().getXMLEditorEnvironment();
    }

    protected FileDocumentProvider createDocumentProvider()
    {
        return new XMLDocumentProvider();
    }

    protected boolean isMyProvider(IDocumentProvider provider)
    {
        return provider instanceof XMLDocumentProvider;
    }

    protected BaseSourceViewerConfiguration createSourceViewerConfiguration(IEditorEnvironment env, int tabwidth)
    {
        return new XMLSourceViewerConfiguration(env, tabwidth);
    }

    protected BaseContentOutlinePage createContentOutlinePage()
    {
        return new BaseContentOutlinePage(getDocumentProvider(), this);
    }

    public IOutlineTree getOutlineTree()
    {
        return fTree;
    }

    public XMLTree getXMLTree()
    {
        return fTree;
    }

    /** The document text, for readers that take characters. */
    public char[] getContents()
    {
        return getDocument().get().toCharArray();
    }

    /** False when the document embeds Java ("<% ... %>"), so it is no plain XML. */
    public boolean isXml()
    {
        if (!fJaspKnown) {
            // A one-element array, because the anonymous visitor can only capture final locals.
            final boolean[] jasp = new boolean[1];
            fTree.visit(new XMLNodeTree.Visitor()
            {
                public void visit(XMLNode node)
                {
                    // The OR keeps the result true once any node is embedded code; the visitor
                    // still goes through every node.
                    jasp[0] |= node.getType() == XMLConstants.XML_JASP;
                }
            });
            fJasp = jasp[0];
            fJaspKnown = true;
        }
        return !fJasp;
    }

    protected void createActions()
    {
        super.createActions();
        TextOperationAction action = new TextOperationAction(Local.getBundle(), "ContentAssistProposal.",
            this, ISourceViewer.CONTENTASSIST_PROPOSALS);
        action.setActionDefinitionId("org.eclipse.ui.edit.text.contentAssist.proposals");
        setAction("ContentAssistProposal", action);
        action = new TextOperationAction(Local.getBundle(), "ContentAssistTip.", this,
            ISourceViewer.CONTENTASSIST_CONTEXT_INFORMATION);
        action.setActionDefinitionId("org.eclipse.ui.edit.text.contentAssist.contextInformation");
        setAction("ContentAssistTip", action);
        IAction openUri = getOpenUriAction();
        openUri.setActionDefinitionId("com.ralnonor.xmleditor.open.uri");
        setAction("com.ralnonor.xmleditor.open.uri", openUri);
        // Bound through XMLActionContributor's retargeted action, which runs this one.
        setAction("com.ralnonor.xmleditor.open.editor", getGotoDefinitionAction());
    }

    /** The grammar is loaded by background validation, whatever the auto-validation setting. */
    protected boolean needValidate()
    {
        // Always true, so validation, and with it the grammar and the parse state, runs even when
        // automatic validation is off.
        return true;
    }

    /** Validation installs the walker of the grammar it loaded: the parse state follows it. */
    protected void setWalker(IWalker walker)
    {
        super.setWalker(walker);
        // The kind is computed from the tree and settings as they are when the walker arrives.
        int kind = grammarKind();
        // An EmptyWalker marks a grammar that could not be loaded: with kind 1 this gives
        // PARSE_DTD_FAILED, with kind 0 PARSE_NONE either way.
        setParseState(walker instanceof EmptyWalker ? FAILED[kind] : PARSED[kind]);
    }

    /** A resource the document depends on changed: its grammar is loaded again. */
    protected void updateContentAssist()
    {
        // Announces the reload in the state of the current grammar kind; kind 0 gives PARSE_NONE.
        setParseState(PARSING[grammarKind()]);
    }

    protected void resetParseParams()
    {
        fJaspKnown = false;
        setParseState(PARSE_NONE);
    }

    protected void documentChanged(Position[] positions, IDocument doc, int offset, int newLen,
        int removedLen, boolean init)
    {
        // Any edit can add or remove embedded code, so the cached answer of isXml is dropped.
        fJaspKnown = false;
        // Only the initial content of a workspace file of kind 0 announces parsing here; schemas,
        // stylesheets and non-file inputs keep their state until a walker is set.
        if (init && getEditorKind() == 0 && getEditorInput() instanceof IFileEditorInput)
            setParseState(PARSING[grammarKind()]);
    }

    // 1 a DTD, 2 an XML Schema, 3 an auto-generated DTD, 0 none.
    private int grammarKind()
    {
        String how = getDTDProps().fHow;
        XMLNode doctype = fTree.getDoctype();
        int[] ids = doctype == null ? null : parseDoctype(doctype.getContents());
        // Own is true only if the doctype has a public id, a system id or an internal subset; a
        // doctype giving just the root name does not count.
        boolean own = ids != null && (ids[0] >= 0 || ids[2] >= 0 || ids[4] >= 0);
        // Setting "this" always gives 1; an own DTD gives 1 unless the setting is "none" or
        // "auto". With "auto" and a doctype with a system id, the root's schema location gives 2,
        // otherwise 3.
        if ("this".equals(how) || own && !"none".equals(how) && !"auto".equals(how))
            return 1;
        XMLNode root = fTree.getRoot();
        if (root != null && getSchemaLocation(root) != null)
            return 2;
        // With "none", or a setting that ignores the doctype, only the schema location can still
        // give a grammar.
        return "auto".equals(how) ? 3 : 0;
    }

    // The file's DTD settings, the preferences' when the file follows them.
    private XMLDTDSettings.DTDProps getDTDProps()
    {
        XMLDTDSettings.DTDProps props = XMLDTDSettings.getCurrentProperties(getFile());
        // "pref" defers to the preference defaults; any other value is the file's own setting.
        return "pref".equals(props.fHow) ? XMLDTDSettings.getDefaultProperties() : props;
    }

    public DTDParams getDTDParams()
    {
        DTDParams params = new DTDParams();
        IFile file = getFile();
        // Without a workspace file, prim is false.
        params.prim = file != null && fXMLPrimary.isSchemaPrimary(file);
        XMLDTDSettings.DTDProps props = getDTDProps();
        if ("this".equals(props.fHow)) {
            params.tdtd = true;
            // Empty ids become null, so an empty field counts as absent.
            params.pub = props.fPub == null || props.fPub.length() == 0 ? null : props.fPub;
            params.sys = props.fSys == null || props.fSys.length() == 0 ? null : props.fSys;
        }
        else if ("auto".equals(props.fHow)) {
            // The DTD is generated from this editor's current content; a null result leaves auto
            // null.
            char[] dtd = XMLGenerateDTD.generate(this);
            params.auto = dtd == null ? null : new String(dtd);
        }
        else if (!"none".equals(props.fHow)) {
            XMLNode doctype = fTree.getDoctype();
            if (doctype != null) {
                String text = doctype.getContents();
                int[] ids = parseDoctype(text);
                // The ranges exclude the quotes, so only the id itself is taken.
                params.epub = ids[0] < 0 ? null : text.substring(ids[0], ids[1]);
                params.esys = ids[2] < 0 ? null : text.substring(ids[2], ids[3]);
                if (ids[4] >= 0) {
                    // Subset offsets become document offsets: a doctype at 40 with its subset at
                    // 30 to 55 in its text gives beg 70 and end 95.
                    params.beg = doctype.getOffset() + ids[4];
                    params.end = doctype.getOffset() + ids[5];
                }
            }
        }
        return params;
    }

    /**
     * Records what the document refers to (DTD, schema locations, hrefs) as dependencies of its
     * URL. Runs on the validation thread.
     */
    protected void backgroundHandleDependencies(long modStamp)
    {
        final String url = getUrl();
        if (url == null)
            return;
        final DependencyManager dm = DependencyManager.getSingletonManager();
        // Old dependencies are dropped first, so references that left the document do not stay.
        dm.forget(url);
        try {
            fTree.visit(new XMLNodeTree.Visitor()
            {
                public void visit(XMLNode node)
                {
                    String text = node.getContents();
                    // Every node is scanned; nodes of other types yield an empty list.
                    ArrayList uris = getUriRanges(node.getType(), text);
                    for (int i = 0; i < uris.size(); i++) {
                        int[] r = (int[])uris.get(i);
                        // Relative references are resolved against the document's own URL before
                        // being recorded.
                        dm.addDependency(url, Misc.getAbsUrl(url, text.substring(r[0], r[1])));
                    }
                }
            });
        }
        finally {
            // Runs in finally, so remember is called even when the visit throws.
            dm.remember(url);
        }
    }

    /** The next word start to the right: a run of name characters or one other character, then white space. */
    protected int posRight(IDocument doc, int off)
    {
        try {
            int n = doc.getLength();
            // At or past the end, the result is the document length.
            if (off >= n)
                return n;
            // For "abc  <x" from 0 the name run ends at 3 and the white space at 5, on the '<';
            // from the '<' one step gives 6; from white space only white space is skipped.
            if (XMLCharacter.isIDPart(doc.getChar(off))) {
                while (off < n && XMLCharacter.isIDPart(doc.getChar(off)))
                    off++;
            }
            else if (!XMLCharacter.isWhitespace(doc.getChar(off))) {
                off++;
            }
            while (off < n && XMLCharacter.isWhitespace(doc.getChar(off)))
                off++;
        }
        catch (BadLocationException e) {
            XMLPlugin.log(e);
        }
        return off;
    }

    /** The word start to the left: over white space, then a run of name characters or one other character. */
    protected int posLeft(IDocument doc, int off)
    {
        try {
            // Clamped, so an offset past the end starts from the document length.
            off = Math.min(off, doc.getLength());
            while (off > 0 && XMLCharacter.isWhitespace(doc.getChar(off - 1)))
                off--;
            // For "<abc  " from 6 the white space ends at 4 and the name run at 1; a non-name
            // character before the white space is passed as one step.
            if (off > 0 && XMLCharacter.isIDPart(doc.getChar(off - 1))) {
                while (off > 0 && XMLCharacter.isIDPart(doc.getChar(off - 1)))
                    off--;
            }
            else if (off > 0) {
                off--;
            }
        }
        catch (BadLocationException e) {
            XMLPlugin.log(e);
        }
        return off;
    }

    /** Tab inserts the editor's tab (spaces when so set); Tab and Shift+Tab on several lines shift them. */
    protected void verifyKey(VerifyEvent e)
    {
        // Only a bare Tab or Shift+Tab is handled; other modifiers and events already cancelled
        // get the default handling.
        if (!e.doit || e.character != '\t' || (e.stateMask & ~SWT.SHIFT) != 0)
            return;
        ISourceViewer viewer = getViewer();
        IDocument doc = viewer.getDocument();
        Point sel = viewer.getSelectedRange();
        try {
            // The last line is the line of the selection's end offset.
            int first = doc.getLineOfOffset(sel.x), last = doc.getLineOfOffset(sel.x + sel.y);
            if (first != last) {
                // Whole lines, without the one the selection ends at the start of.
                int beg = doc.getLineOffset(first), end = sel.x + sel.y;
                if (doc.getLineOffset(last) == end)
                    last--;
                // The line length includes its delimiter, so the new selection covers whole lines
                // up to the next line's start.
                end = doc.getLineOffset(last) + doc.getLineLength(last);
                viewer.setSelectedRange(beg, end - beg);
                if (e.stateMask == SWT.SHIFT)
                    shiftLeft();
                else
                    shiftRight();
            }
            else if (e.stateMask == 0) {
                insertTab();
            }
            else {
                // Shift+Tab within one line keeps the event, so the default handling applies.
                return;
            }
            // The key is consumed so no tab character is typed besides the shift or insert.
            e.doit = false;
        }
        catch (BadLocationException x) {
            XMLPlugin.log(x);
        }
    }

    protected XMLNode findNode(int off)
    {
        return fTree.findExactNode(off);
    }

    protected void checkPartitioner(IDocument doc, IDocumentPartitioner partitioner)
    {
        // A foreign partitioner, or none, is replaced by an XML partitioner; the old one is
        // disconnected first.
        if (!(partitioner instanceof XMLPartitioner)) {
            if (partitioner != null)
                partitioner.disconnect();
            IDocumentPartitioner p = createXMLPartitioner();
            p.connect(doc);
            doc.setDocumentPartitioner(p);
        }
    }

    static IDocumentPartitioner createXMLPartitioner()
    {
        return new XMLPartitioner(fScanner, XMLConstants.TYPES);
    }

    public boolean canOpenUri()
    {
        return getUri() != null;
    }

    public void openUri()
    {
        String uri = getUri();
        if (uri != null)
            openUri(uri);
    }

    protected boolean canOpenSchema()
    {
        return getSchemaUri() != null;
    }

    protected void openSchema()
    {
        String uri = getSchemaUri();
        if (uri != null)
            openUri(uri);
    }

    public boolean canOpenDefinition()
    {
        XMLDefinitionFinder finder = getDefinitionFinder();
        return finder != null && finder.canOpenDefinition();
    }

    public void openDefinition()
    {
        XMLDefinitionFinder finder = getDefinitionFinder();
        if (finder != null)
            finder.openDefinition();
    }

    // The finder of the editor's kind: RELAX NG (2) and XML Schema (4) have definitions, others none.
    private XMLDefinitionFinder getDefinitionFinder()
    {
        int kind = getEditorKind();
        // A new finder is made on each call, so every check works on the current document.
        return kind == 2 ? new RNGDefinitionFinder(this) : kind == 4 ? new XSDDefinitionFinder(this) : null;
    }

    /** True when the document's doctype names a DTD. */
    protected boolean hasDtd()
    {
        XMLNode doctype = fTree.getDoctype();
        // Index 2 is the system id: a doctype with only a public id has no DTD here.
        return doctype != null && parseDoctype(doctype.getContents())[2] >= 0;
    }

    // The DTD's system id, else the root's schema location, or null.
    private String getSchemaUri()
    {
        XMLNode doctype = fTree.getDoctype();
        if (doctype != null) {
            String text = doctype.getContents();
            int[] ids = parseDoctype(text);
            // A DTD's system id takes precedence over the root's schema location.
            if (ids[2] >= 0)
                return text.substring(ids[2], ids[3]);
        }
        XMLNode root = fTree.getRoot();
        return root == null ? null : getSchemaLocation(root);
    }

    // The first schema location given on a tag, or null.
    private static String getSchemaLocation(XMLNode tag)
    {
        String text = tag.getContents();
        // Attributes come in groups of four offsets: name begin, name end, value begin, value end.
        int[] atts = BaseContentOutlinePage.scanAttributes(text);
        for (int k = 0; k < atts.length; k += 4) {
            String name = text.substring(atts[k], atts[k + 1]);
            // Only prefixed names match, because a colon must precede the name; an unprefixed
            // schemaLocation is not taken here.
            if (name.endsWith(":schemaLocation") || name.endsWith(":noNamespaceSchemaLocation")) {
                ArrayList uris = getUriRanges(tag.getType(), text);
                for (int i = 0; i < uris.size(); i++) {
                    int[] r = (int[])uris.get(i);
                    // The first URI range inside this attribute's value is returned: for "ns
                    // a.xsd" that is "a.xsd".
                    if (r[0] >= atts[k + 2] && r[1] <= atts[k + 3])
                        return text.substring(r[0], r[1]);
                }
            }
        }
        return null;
    }

    // The URI under the caret, in a doctype's system id or a tag's or PI's URI attribute, or null.
    private String getUri()
    {
        ISourceViewer viewer = getViewer();
        if (viewer == null)
            return null;
        Point sel = viewer.getSelectedRange();
        // A caret at the document's end finds no node.
        XMLNode node = sel.x < viewer.getDocument().getLength() ? fTree.findExactNode(sel.x) : null;
        if (node == null)
            return null;
        String text = node.getContents();
        // Offsets become node-relative: a node at 100 with the caret at 110 and a selection of 5
        // gives 10 to 15, which must fit inside one URI range.
        int beg = sel.x - node.getOffset(), end = beg + sel.y;
        ArrayList uris = getUriRanges(node.getType(), text);
        for (int i = 0; i < uris.size(); i++) {
            int[] r = (int[])uris.get(i);
            if (r[0] <= beg && end <= r[1])
                return text.substring(r[0], r[1]);
        }
        return null;
    }

    /**
     * The ranges (begin and end pairs) in a node's text of the URIs it refers to: a doctype's system
     * id, and in tags and PIs the values of href, schemaLocation and noNamespaceSchemaLocation
     * attributes, with only the locations of an xsi:schemaLocation's namespace and location pairs.
     */
    static ArrayList getUriRanges(String type, String text)
    {
        ArrayList uris = new ArrayList();
        // The type is compared by identity, so it must be one of the XMLConstants literals.
        if (type == XMLConstants.XML_DOCTYPE) {
            int[] ids = parseDoctype(text);
            if (ids[2] >= 0)
                uris.add(new int[] { ids[2], ids[3] });
        }
        else if (type == XMLConstants.XML_START_TAG || type == XMLConstants.XML_EMPTY_TAG
                || type == XMLConstants.XML_PI) {
            int[] atts = BaseContentOutlinePage.scanAttributes(text);
            for (int k = 0; k < atts.length; k += 4) {
                String name = text.substring(atts[k], atts[k + 1]);
                // The prefix is dropped, so "xlink:href" matches as "href"; with no colon, indexOf
                // gives -1 and the whole name is kept.
                String local = name.substring(name.indexOf(':') + 1);
                if (!local.equals("href") && !local.equals("schemaLocation")
                        && !local.equals("noNamespaceSchemaLocation"))
                    continue;
                // Only a prefixed schemaLocation holds pairs: "ns1 a.xsd ns2 b.xsd" gives tokens 0
                // to 3, and the odd ones, a.xsd and b.xsd, are kept. An unprefixed schemaLocation
                // keeps every token.
                boolean pairs = local.equals("schemaLocation") && name.indexOf(':') > 0;
                int i = atts[k + 2], n = atts[k + 3];
                for (int token = 0; i < n; token++) {
                    while (i < n && XMLCharacter.isWhitespace(text.charAt(i)))
                        i++;
                    int b = i;
                    while (i < n && !XMLCharacter.isWhitespace(text.charAt(i)))
                        i++;
                    // The length check drops the empty token left by trailing white space.
                    if (i > b && (!pairs || token % 2 == 1))
                        uris.add(new int[] { b, i });
                }
            }
        }
        return uris;
    }

    /**
     * Ranges in a doctype's text: public id (0, 1), system id (2, 3) and internal subset (4, 5),
     * each -1 when absent.
     */
    private static int[] parseDoctype(String text)
    {
        int[] r = { -1, -1, -1, -1, -1, -1 };
        int n = text.length();
        // Skips the keyword by its length; the minimum keeps a text shorter than the keyword in
        // range.
        int i = Math.min("<!DOCTYPE".length(), n);
        while (i < n && XMLCharacter.isWhitespace(text.charAt(i)))
            i++;
        // The root name ends at white space, '[' or '>'.
        while (i < n && !XMLCharacter.isWhitespace(text.charAt(i)) && "[>".indexOf(text.charAt(i)) < 0)
            i++;
        while (i < n && XMLCharacter.isWhitespace(text.charAt(i)))
            i++;
        // Keywords are matched case-sensitively; neither keyword gives slot 4, which skips the id
        // loop.
        int slot = text.startsWith("PUBLIC", i) ? 0 : text.startsWith("SYSTEM", i) ? 2 : 4;
        if (slot < 4)
            i += 6;
        // PUBLIC reads slots 0 then 2, SYSTEM only slot 2; the loop stops at the first id that is
        // not quoted. "<!DOCTYPE a PUBLIC "p" "s">" fills both pairs.
        for (; slot < 4; slot += 2) {
            while (i < n && XMLCharacter.isWhitespace(text.charAt(i)))
                i++;
            char quote = i < n ? text.charAt(i) : 0;
            if (quote != '"' && quote != '\'')
                break;
            int e = text.indexOf(quote, i + 1);
            // An unclosed quote runs to the end of the text.
            if (e < 0)
                e = n;
            r[slot] = i + 1;
            r[slot + 1] = e;
            i = e + 1;
        }
        // The subset is searched from after the ids to the last ']'. For "<!DOCTYPE a [<!ENTITY x
        // "y">]>" the subset runs from 13 to the ']' just before the final '>'.
        int open = text.indexOf('[', Math.min(i, n));
        int close = text.lastIndexOf(']');
        if (open >= 0 && close > open) {
            r[4] = open + 1;
            r[5] = close;
        }
        return r;
    }

    /** The provider used when the input's own provider does not suit: file documents partitioned as XML. */
    static class XMLDocumentProvider extends BaseDocumentProvider
    {
        protected IDocumentPartitioner createPartitioner()
        {
            // Uses the same partitioner setup as checkPartitioner, so documents from this provider
            // and repaired documents are partitioned alike.
            return createXMLPartitioner();
        }

        protected BaseEditorEnvironment getEditorEnvironment()
        {
            return XMLPlugin.getDefault().getXMLEditorEnvironment();
        }
    }
}
