/*
 * Acts only on a plain insertion whose text ends in a line delimiter, away from the document
 * start. It appends the leading whitespace of the line being broken, one level deeper when the
 * text before the caret ends in "{", "(" or "[".
 */
package com.ralnonor.rnceditor;

import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.XMLPlugin;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultAutoIndentStrategy;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextUtilities;

/**
 * A new line keeps the indent of the line it breaks, one level deeper after an opening
 * brace, parenthesis or bracket.
 */
public class RNCAutoIndentStrategy extends DefaultAutoIndentStrategy {

	// Pseudo singleton
	private static RNCAutoIndentStrategy fStrategy = new RNCAutoIndentStrategy();

	private RNCAutoIndentStrategy() { }

	public static RNCAutoIndentStrategy getStrategy() {
		return fStrategy;
	}

	public void customizeDocumentCommand( IDocument d, DocumentCommand c ) {
		// length 0 rules out typing over a selection, and offset 0 has nothing before it to copy.
		if ( c.length == 0 && c.text != null && c.offset > 0
			&& TextUtilities.endsWith( d.getLegalLineDelimiters(), c.text ) != -1 )
			indentAfterNewLine( d, c );
	}

	private void indentAfterNewLine( IDocument d, DocumentCommand c ) {
		try {
			IRegion line = d.getLineInformationOfOffset( c.offset );
			int start = line.getOffset();
			int wsend = findEndOfWhiteSpace( d, start, c.offset );
			String indent = d.get( start, wsend - start );
			// Trimmed, so an opener followed by spaces before the caret still counts; text after
			// the caret is ignored.
			String before = d.get( start, c.offset - start ).trim();
			boolean opener = before.endsWith( "{" ) || before.endsWith( "(" ) || before.endsWith( "[" );
			BaseEditor editor = BaseEditor.findEditor( d );
			// An open editor shapes the indent with addTab or convertTabs; without one, only a tab
			// is appended after an opener.
			if ( editor != null ) indent = opener ? editor.addTab( indent ) : editor.convertTabs( indent );
			else if ( opener ) indent += "\t";
			c.text = c.text + indent;
		} catch ( BadLocationException e ) {
			XMLPlugin.log( e );
		}
	}
}
