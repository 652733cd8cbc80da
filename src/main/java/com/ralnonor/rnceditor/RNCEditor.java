/*
 * Editor for RNC documents, built on the shared base editor. It plugs in the RNC document
 * provider, viewer configuration, outline page and an RNC outline tree, and leaves several base
 * hooks empty (validation, change handling, key checks, content assist updates). The outline tree
 * drives navigation: the node at the selection decides whether a definition can be opened or an
 * include or external URI followed. A background pass records the targets of include and external
 * nodes as dependencies of this editor's URL. A static set of open editors lets one call refresh
 * the highlighting of all of them.
 */
package com.ralnonor.rnceditor;

import com.ralnonor.rnceditor.partition.RNCPartitioner;
import com.ralnonor.rnceditor.partition.RuleUtils;
import com.ralnonor.rnceditor.partition.StringScanner;
import com.ralnonor.util.Local;
import com.ralnonor.util.Misc;
import com.ralnonor.xml.Util;
import com.ralnonor.xmleditor.BaseContentOutlinePage;
import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.BaseSourceViewerConfiguration;
import com.ralnonor.xmleditor.DTDParams;
import com.ralnonor.xmleditor.IEditorEnvironment;
import com.ralnonor.xmleditor.IOutlineTree;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.actions.DependencyManager;
import com.ralnonor.xmleditor.actions.RNCDefinitionFinder;
import com.ralnonor.xmleditor.partition.XMLNode;
import com.ralnonor.xmleditor.partition.XMLNodeTree;
import com.ralnonor.xmleditor.preferences.XMLGeneralSettings;

import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.editors.text.FileDocumentProvider;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.TextOperationAction;

public class RNCEditor extends BaseEditor  {

	/** The open RNC editors, used to refresh their presentations. */
	protected static HashSet fEditors = new HashSet();

	private RNCTree fTree;
	/**
	 * Queried per file in getDTDParams to decide whether the schema is primary.
	 */
	private XMLGeneralSettings fXMLPrimary;

	/**
	 * Constructor for RNCEditor
	 */
	public RNCEditor() {
		super(true);
		fTree = new RNCTree();
		fEditors.add( this );
		fXMLPrimary = new XMLGeneralSettings();
	}

	public int getEditorKind() { return 3; }
	public String getEditorId() { return "com.ralnonor.rnceditor.RNCEditor"; }
	protected void setEditorEnvironment() { fEnv = XMLPlugin.getDefault().getRNCEditorEnvironment(); }

	protected FileDocumentProvider createDocumentProvider() {
		return new RNCDocumentProvider();
	}
	
	protected BaseSourceViewerConfiguration createSourceViewerConfiguration(IEditorEnvironment env, int kind) {
		return new RNCSourceViewerConfiguration( env, kind );
	}

	/**
	 * @see IWorkbenchPart#dispose()
	 */
	public void dispose() {
		// Removing before super.dispose keeps invalidatePresentations from reaching this editor
		// once disposal starts.
		fEditors.remove( this );
		super.dispose();
	}

	/**
	 * Creates actions for this editor. Extends superclass implementation
	 * by adding the "ContentAssistProposal" and "ContentAssistTip" actions.
	 */
	protected void createActions() {
		super.createActions();
		// The label texts come from the bundle under the "ContentAssistProposal." prefix. The
		// definition id ties the action to the platform's content assist command.
		TextOperationAction action = new TextOperationAction(
			Local.getBundle(), "ContentAssistProposal.",
			this, ISourceViewer.CONTENTASSIST_PROPOSALS);
		action.setActionDefinitionId( "org.eclipse.ui.edit.text.contentAssist.proposals" );
		setAction("ContentAssistProposal", action);
		action = new TextOperationAction(
			Local.getBundle(), "ContentAssistTip.", this, ISourceViewer.CONTENTASSIST_CONTEXT_INFORMATION);
		action.setActionDefinitionId( "org.eclipse.ui.edit.text.contentAssist.contextInformation" );
		setAction("ContentAssistTip", action);
	}

	/**
	 * Create a content outline page for this form editor.
	 * @return the new content outline page
	 */
	protected BaseContentOutlinePage createContentOutlinePage() {
		return new RNCContentOutlinePage( getDocumentProvider(), this );
	}
	
	/**
	 * Get the tree (outline) of this editor.
	 * @return the outline tree
	 */
	public IOutlineTree getOutlineTree() {
		return fTree;
	}
	
	public RNCTree getRNCTree() {
		return fTree;
	}

	/**
	 * Does nothing for RNC documents.
	 */
	protected void checkValidate(boolean savePending) {
	}

	public DTDParams getDTDParams() {
		DTDParams params = new DTDParams();
		IFile file = getFile();
		// Without a file, prim stays false; otherwise the per-file setting decides.
		params.prim = (file == null) ? false :
			fXMLPrimary.isSchemaPrimary( file );
		return params;
	}

	protected void documentChanged(
		Position[] positions,
		IDocument document,
		int offset,
		int newLen,
		int removedLen,
		boolean init
	) {
		// noop
	}
	
	protected void resetParseParams() {
		// noop
	}

	protected void updateContentAssist() {
		// noop
	}

	protected int posRight(IDocument d, int i) {
		whereAreWe( i );
		return i;
	}
	private int whereAreWe(int i) {
		return 0;
	}
	protected int posLeft(IDocument d, int i) {
		return i;
	}

	protected void verifyKey(VerifyEvent e) {
		// noop
	}

	protected void backgroundHandleDependencies( long stamp ) {
		// Uses the shared manager and this editor's URL, so the recorded dependencies replace any
		// earlier ones for that URL.
		setDependencies( DependencyManager.getSingletonManager(), getUrl(), getRNCTree(), stamp );
	}

	// records the quoted uri that follows the keyword as a dependency of url
	private static void recordDependency( String kw, XMLNode n, final DependencyManager dm, String url ) {
		// Scanning starts right after the keyword, which assumes the contents begin with it, and
		// the first single or double quote opens the literal. Example: for `include "a.rnc"`
		// scanning starts at index 7, finds '"' at index 8, and scanLiteral reads from index 9.
		// The result is resolved against url.
		String txt = n.getContents();
		int i = kw.length();
		int len = txt.length();
		char quote = 0;
		for ( ; i < len; i++ ) {
			char ch = txt.charAt( i );
			if ( ch == '\'' || ch == '"' ) {
				quote = ch;
				break;
			}
		}
		// i == len means no quote was found, so nothing is recorded. An empty literal is skipped
		// as well.
		if ( i < len ) {
			String s = RuleUtils.scanLiteral( quote, new StringScanner( txt, i + 1 ) );
			if ( s != null && s.length() > 0 )
				dm.addDependency( url, Misc.getAbsUrl( url, s ) );
		}
	}

	public static void setDependencies( final DependencyManager dm, final String url, final RNCTree tree, long stamp ) {
		// The dependencies of url are cleared first, and the finally block makes remember run even
		// if the visit throws.
		dm.forget( url );
		try {
			if ( tree != null ) tree.visit( new XMLNodeTree.Visitor() {
					public void visit( XMLNode node ) {
						String type = node.getType();
						// Only include and external nodes contribute; every other node type is
						// ignored.
						if ( type == "com.ralnonor.rncinclude" ) {
							recordDependency( "include", node, dm, url );
						} else if ( type == "com.ralnonor.rncexternal" ) {
							recordDependency( "external", node, dm, url );
						}
					}
				}
			);
		} finally {
			dm.remember( url );
		}
	}

	public boolean canOpenDefinition() {
		// Only the start of the selection is looked up; its length plays no part.
		Point selection = getViewer().getSelectedRange();
		XMLNode n = getRNCTree().findNode( selection.x );
		// A definition can be opened only from a node of the reference type.
		if ( n == null || n.getType() != "com.ralnonor.rncref" ) return false;
		return true;
	}

	public void openDefinition() {
		(new RNCDefinitionFinder( this )).openDefinition();
	}

	// re-does the syntax highlighting of all open RNC editors
	public static void invalidatePresentations() {
		// Covers every editor currently in fEditors, whatever its input.
		Iterator it = fEditors.iterator();
		while ( it.hasNext() ) {
			((RNCEditor)it.next()).getSourceViewer().invalidateTextPresentation();
		}
	}

	public boolean canOpenUri() {
		String uri = getUri();
		return ( uri != null && uri.length() > 0 );
	}

	// the quoted uri of the include or external the selection lies in, or null
	private String getUri() {
		String uri = null;
		Point selection = getViewer().getSelectedRange();
		XMLNode n = getRNCTree().findNode( selection.x );
		if ( n != null ) {
			int offs = n.getOffset();
			// The selection must lie strictly inside the node. A caret at the node's first offset,
			// or a selection that reaches the node's end, yields no URI.
			if ( selection.x > offs && selection.x + selection.y < offs + n.getLength() ) {
				// within the bounds of the node
				String type = n.getType();
				if ( type == "com.ralnonor.rncinclude" || type == "com.ralnonor.rncexternal" ) {
					// The keyword's length is taken as the start. Unlike recordDependency, only
					// whitespace may come between the keyword and the quote. Example: in `external
					// 'x.rnc'` the start is 8, skipWhitespace moves to 10, and the quote is a
					// single quote.
					int start = (type == "com.ralnonor.rncinclude") ?
						"include".length() : "external".length();
					String txt = n.getContents();
					int end = txt.length();
					// jump past the leading whitespace
					int i = Util.skipWhitespace( txt, start, end );
					// If nothing follows the keyword, quote is 0 and uri stays null.
					char quote = (i < end) ? txt.charAt( i ) : 0;
					if ( quote == '\'' || quote == '"' ) uri = RuleUtils.scanLiteral( quote, new StringScanner( txt, i + 1 ) );
				}
			}
		}
		return uri;
	}

	public void openUri() {
		String uri = getUri();
		// An absent or empty URI does nothing, matching canOpenUri.
		if ( uri != null && uri.length() > 0 ) openUri( uri );
	}

	protected void editorContextMenuAboutToShow(IMenuManager menu) {
		super.editorContextMenuAboutToShow( menu );
	}

	protected XMLNode findNode( int offset ) {
		// Uses fastFindNode, whereas the selection lookups above use findNode.
		return getRNCTree().fastFindNode( offset );
	}

	// replaces a partitioner that is not an RNC partitioner
	protected void checkPartitioner(IDocument document, IDocumentPartitioner partitioner) {
		// Puts an RNC partitioner back when the base editor finds a different one on the document.
		// As in RNCDocumentProvider, connect comes before the partitioner is set.
		if ( !(partitioner instanceof RNCPartitioner) ) {
			IDocumentPartitioner p = RNCDocumentProvider.createRNCPartitioner();
			p.connect( document );
			document.setDocumentPartitioner( p );			
		}		
	}

	protected boolean isMyProvider(IDocumentProvider provider) {
		// Only documents served by an RNCDocumentProvider count as this editor's own.
		return (provider instanceof RNCDocumentProvider);
	}

}
