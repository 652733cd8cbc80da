package com.ralnonor.rnceditor.partition;

import com.ralnonor.xml.XMLCharacter;

import org.eclipse.jface.text.rules.ICharacterScanner;

/**
 * Scanning steps shared by the RNC partition scanner and by code that reads partition text
 * through a StringScanner.
 */
public class RuleUtils {

	private RuleUtils() { }

	public static boolean isNameChar( int c ) {
		return c != ICharacterScanner.EOF && ( c == ':' || XMLCharacter.isIDPart( (char)c ) );
	}

	public static boolean isWhitespace( int c ) {
		return c == ' ' || c == '\t' || c == '\n' || c == '\r';
	}

	/**
	 * Reads a literal whose opening quote has been read and answers its value without quotes.
	 * A doubled quote right after the opening one starts a triple-quoted literal, which may span
	 * lines; a plain literal ends at its quote or at the end of the line. An unterminated literal
	 * answers what was read; the scanner is left after the closing quote(s).
	 */
	public static String scanLiteral( char quote, ICharacterScanner scanner ) {
		StringBuffer sb = new StringBuffer();
		int c = scanner.read();
		if ( c == quote ) {
			if ( scanner.read() != quote ) {
				scanner.unread();
				return ""; // the empty literal
			}
			// triple-quoted: up to three quotes in a row
			int run = 0;
			while ( run < 3 && ( c = scanner.read() ) != ICharacterScanner.EOF ) {
				if ( c == quote ) run++;
				else {
					for ( ; run > 0; run-- ) sb.append( quote );
					sb.append( (char)c );
				}
			}
			if ( c == ICharacterScanner.EOF ) scanner.unread();
			return sb.toString();
		}
		while ( c != quote ) {
			if ( c == ICharacterScanner.EOF || c == '\n' || c == '\r' ) {
				scanner.unread();
				break;
			}
			sb.append( (char)c );
			c = scanner.read();
		}
		return sb.toString();
	}

	/** Reads a name, with an optional escaping backslash, and answers it (maybe ""). */
	public static String scanName( ICharacterScanner scanner ) {
		StringBuffer sb = new StringBuffer();
		int c = scanner.read();
		if ( c == '\\' ) {
			sb.append( '\\' );
			c = scanner.read();
		}
		while ( isNameChar( c ) ) {
			sb.append( (char)c );
			c = scanner.read();
		}
		scanner.unread();
		return sb.toString();
	}

	/** Skips whitespace and answers how many characters were skipped. */
	public static int skipWhitespace( ICharacterScanner scanner ) {
		int n = 0;
		while ( isWhitespace( scanner.read() ) ) n++;
		scanner.unread();
		return n;
	}

	/** Reads the next character and puts it back. */
	public static int peek( ICharacterScanner scanner ) {
		int c = scanner.read();
		scanner.unread();
		return c;
	}
}
