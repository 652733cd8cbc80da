/*
 * On a double-click, grows a range from the caret in both directions over name characters and
 * selects it.
 */
package com.ralnonor.rnceditor;

import com.ralnonor.rnceditor.partition.RuleUtils;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextViewer;

/**
 * Selects the RNC name under the caret, prefix and escaping backslash included.
 */
public class RNCDoubleClickSelector implements ITextDoubleClickStrategy {

	public void doubleClicked( ITextViewer viewer ) {
		int pos = viewer.getSelectedRange().x;
		IDocument doc = viewer.getDocument();
		if ( pos < 0 || doc == null ) return;
		try {
			int start = pos, end = pos;
			while ( start > 0 && RuleUtils.isNameChar( doc.getChar( start - 1 ) ) ) start--;
			// At most one backslash joins the selection, and only when it sits directly before the
			// name.
			if ( start > 0 && doc.getChar( start - 1 ) == '\\' ) start--;
			while ( end < doc.getLength() && RuleUtils.isNameChar( doc.getChar( end ) ) ) end++;
			// When the caret sits between two non-name characters the range stays empty and the
			// selection is left alone.
			if ( end > start ) viewer.setSelectedRange( start, end - start );
		} catch ( BadLocationException e ) {
			// nothing to select
		}
	}
}
