package com.ralnonor.rnceditor.partition;

import org.eclipse.jface.text.rules.ICharacterScanner;

/**
 * Lets the partition rules run over a String, from a given index.
 */
public class StringScanner implements ICharacterScanner {

	private static final char[][] DELIMITERS = { { '\r', '\n' }, { '\n' }, { '\r' } };

	private String fText;
	private int fPos;

	public StringScanner( String text, int offset ) {
		fText = text;
		fPos = offset;
	}

	public char[][] getLegalLineDelimiters() {
		return DELIMITERS;
	}

	public int getColumn() {
		int i = fPos;
		while ( i > 0 && fText.charAt( i - 1 ) != '\n' && fText.charAt( i - 1 ) != '\r' ) i--;
		return fPos - i;
	}

	public int read() {
		// Past the end EOF is answered, but the position still moves so that unread stays paired.
		return ( fPos++ < fText.length() ) ? fText.charAt( fPos - 1 ) : EOF;
	}

	public void unread() {
		fPos--;
	}
}
