/*
 * getHoverRegion spans the name characters around the mouse offset. getHoverInfo then looks up the
 * start of that region in the editor's RNC tree and, for a ref, finds its define. It builds HTML
 * from the define's first line and the "##" lines above it.
 */
package com.ralnonor.rnceditor;

import com.ralnonor.rnceditor.partition.RuleUtils;
import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.partition.XMLNode;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;

/**
 * Over a ref, shows the first line of its define and the "##" documentation lines right above it.
 */
public class RNCTextHover implements ITextHover {

	// the name under the mouse
	public IRegion getHoverRegion( ITextViewer viewer, int offset ) {
		IDocument doc = viewer.getDocument();
		int start = offset, end = offset;
		try {
			while ( start > 0 && RuleUtils.isNameChar( doc.getChar( start - 1 ) ) ) start--;
			while ( end < doc.getLength() && RuleUtils.isNameChar( doc.getChar( end ) ) ) end++;
		} catch ( BadLocationException e ) {
			return null;
		}
		return new Region( start, end - start );
	}

	public String getHoverInfo( ITextViewer viewer, IRegion region ) {
		IDocument doc = viewer.getDocument();
		BaseEditor editor = BaseEditor.findEditor( doc );
		if ( !( editor instanceof RNCEditor ) ) return null;
		RNCTree tree = ( (RNCEditor)editor ).getRNCTree();
		XMLNode ref = tree.fastFindNode( region.getOffset() );
		if ( ref == null || ref.getType() != RNCConstants.RNC_REF ) return null;
		RNCNode def = tree.findDefinition( ref.getQName() );
		if ( def == null ) return null;
		try {
			int line = doc.getLineOfOffset( def.getOffset() );
			StringBuffer info = new StringBuffer( "<b>" ).append( escape( lineText( doc, line ) ) ).append( "</b>" );
			// Walks upward and inserts each line at the front, so the lines keep document order.
			// For "## a" above "x = y", the result is " a<br><b>x = y</b>". Any line without "##"
			// stops the walk.
			for ( int l = line - 1; l >= 0 && lineText( doc, l ).startsWith( "##" ); l-- ) {
				info.insert( 0, escape( lineText( doc, l ).substring( 2 ) ) + "<br>" );
			}
			return info.toString();
		} catch ( BadLocationException e ) {
			return null;
		}
	}

	private static String lineText( IDocument doc, int line ) throws BadLocationException {
		IRegion r = doc.getLineInformation( line );
		return doc.get( r.getOffset(), r.getLength() ).trim();
	}

	private static String escape( String s ) {
		// "&" is replaced first so that the ampersands added by "&lt;" and "&gt;" are not escaped
		// again.
		return s.replaceAll( "&", "&amp;" ).replaceAll( "<", "&lt;" ).replaceAll( ">", "&gt;" );
	}
}
