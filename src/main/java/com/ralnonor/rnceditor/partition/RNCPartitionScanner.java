package com.ralnonor.rnceditor.partition;

import com.ralnonor.rnceditor.RNCConstants;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IPartitionTokenScanner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * Splits an RNC document into the RNCConstants types: comments, literals, operators, brackets,
 * keywords and names. An opening brace belongs to the partition of its opener ("element foo {"),
 * include and external keep their URI literal, defines keep their assignment operator.
 * Whitespace is left to the default type. Keeps no state between ranges, so one instance serves
 * every document.
 */
public class RNCPartitionScanner implements IPartitionTokenScanner, ICharacterScanner {

	private static final IToken[] TOKENS = new IToken[RNCConstants.TYPES.length];
	static {
		for ( int i = 0; i < TOKENS.length; i++ ) TOKENS[i] = new Token( RNCConstants.TYPES[i] );
	}

	private static final char[][] DELIMITERS = { { '\r', '\n' }, { '\n' }, { '\r' } };

	private IDocument fDocument;
	private int fOffset;
	private int fEnd;
	private int fTokenOffset;

	public void setRange( IDocument document, int offset, int length ) {
		fDocument = document;
		fOffset = fTokenOffset = offset;
		fEnd = offset + length;
	}

	public void setPartialRange( IDocument document, int offset, int length, String contentType, int partitionOffset ) {
		// resumes at the start of the partition the range begins in
		if ( contentType != null && partitionOffset >= 0 && partitionOffset < offset )
			setRange( document, partitionOffset, offset + length - partitionOffset );
		else
			setRange( document, offset, length );
	}

	public int getTokenOffset() {
		return fTokenOffset;
	}

	public int getTokenLength() {
		return fOffset - fTokenOffset;
	}

	public int read() {
		int c = EOF;
		if ( fOffset < fEnd ) {
			try {
				c = fDocument.getChar( fOffset );
			} catch ( BadLocationException e ) {
				// answered as EOF
			}
		}
		fOffset++;
		return c;
	}

	public void unread() {
		fOffset--;
	}

	public int getColumn() {
		try {
			return fOffset - fDocument.getLineOffset( fDocument.getLineOfOffset( fOffset ) );
		} catch ( BadLocationException e ) {
			return -1;
		}
	}

	public char[][] getLegalLineDelimiters() {
		return DELIMITERS;
	}

	private static IToken token( String type ) {
		return TOKENS[RNCConstants.getIntType( type )];
	}

	public IToken nextToken() {
		fTokenOffset = fOffset;
		int c = read();
		if ( c == EOF ) {
			unread();
			return Token.EOF;
		}
		if ( RuleUtils.isWhitespace( c ) ) {
			RuleUtils.skipWhitespace( this );
			return Token.WHITESPACE;
		}
		switch ( c ) {
			case '#':
				boolean doc = RuleUtils.peek( this ) == '#';
				skipToEndOfLine();
				return token( doc ? RNCConstants.RNC_DOC : RNCConstants.RNC_COMMENT );
			case '"':
			case '\'':
				RuleUtils.scanLiteral( (char)c, this );
				return token( RNCConstants.RNC_DATATYPE );
			case '}': return token( RNCConstants.RNC_RBRACE );
			case ',': return token( RNCConstants.RNC_COMMA );
			case '|': return token( RNCConstants.RNC_CHOICE );
			case '&': return token( RNCConstants.RNC_INTERLEAVE );
			case '?': return token( RNCConstants.RNC_OPTIONAL );
			case '*': return token( RNCConstants.RNC_STAR );
			case '+': return token( RNCConstants.RNC_PLUS );
			case '(': return token( RNCConstants.RNC_LPAREN );
			case ')': return token( RNCConstants.RNC_RPAREN );
			case ']': return token( RNCConstants.RNC_RBRACKET );
			case '-': return token( RNCConstants.RNC_EXCEPT );
			case '[':
				// an annotation: its first level up to the next bracket; after a name it is the
				// content of the annotation element of that name
				skipAnnotationText();
				return token( afterName( fTokenOffset ) ? RNCConstants.RNC_ANNOELEMENT : RNCConstants.RNC_ANNO );
			case '>':
				if ( RuleUtils.peek( this ) == '>' ) {
					// follow annotation: ">> name "
					read();
					RuleUtils.skipWhitespace( this );
					if ( RuleUtils.scanName( this ).length() > 0 ) {
						RuleUtils.skipWhitespace( this );
						return token( RNCConstants.RNC_ANNO );
					}
				}
				fOffset = fTokenOffset + 1;
				return token( RNCConstants.RNC_OTHER );
			default:
				if ( c == '\\' || RuleUtils.isNameChar( c ) ) {
					unread();
					return nameToken();
				}
				return token( RNCConstants.RNC_OTHER );
		}
	}

	private void skipToEndOfLine() {
		int c;
		do c = read(); while ( c != EOF && c != '\n' && c != '\r' );
		unread();
	}

	// reads up to the next [ or ], skipping literals and comments
	private void skipAnnotationText() {
		int c;
		while ( ( c = read() ) != EOF && c != '[' && c != ']' ) {
			if ( c == '"' || c == '\'' ) RuleUtils.scanLiteral( (char)c, this );
			else if ( c == '#' ) skipToEndOfLine();
		}
		unread();
	}

	// is the last non-blank character before offset part of a name?
	private boolean afterName( int offset ) {
		try {
			int i = offset - 1;
			while ( i >= 0 && RuleUtils.isWhitespace( fDocument.getChar( i ) ) ) i--;
			return i >= 0 && RuleUtils.isNameChar( fDocument.getChar( i ) );
		} catch ( BadLocationException e ) {
			return false;
		}
	}

	// skips whitespace, then reads ch if it comes next
	private boolean expect( char ch ) {
		int mark = fOffset;
		RuleUtils.skipWhitespace( this );
		if ( read() == ch ) return true;
		fOffset = mark;
		return false;
	}

	// skips whitespace, then reads a literal if one comes next
	private boolean expectLiteral() {
		int mark = fOffset;
		RuleUtils.skipWhitespace( this );
		int c = read();
		if ( c == '"' || c == '\'' ) {
			RuleUtils.scanLiteral( (char)c, this );
			return true;
		}
		fOffset = mark;
		return false;
	}

	// skips whitespace, then reads a name (or the given one) if one comes next
	private String expectName( String name ) {
		int mark = fOffset;
		RuleUtils.skipWhitespace( this );
		String s = RuleUtils.scanName( this );
		if ( s.length() > 0 && ( name == null || name.equals( s ) ) ) return s;
		fOffset = mark;
		return null;
	}

	private IToken nameToken() {
		String name = RuleUtils.scanName( this );
		int afterName = fOffset;
		RuleUtils.skipWhitespace( this );
		int c = read();
		if ( c == '=' || ( c == '|' || c == '&' ) && read() == '=' )
			return token( name.equals( "start" ) ? RNCConstants.RNC_START : RNCConstants.RNC_DEFINE );
		if ( c == '[' ) {
			// the name of an annotation element, with the whitespace up to its [
			unread();
			return token( RNCConstants.RNC_ANNO );
		}
		fOffset = afterName;
		if ( name.startsWith( "\\" ) ) return token( RNCConstants.RNC_REF );
		if ( name.equals( "element" ) || name.equals( "attribute" ) ) {
			skipNameClass();
			return token( name.equals( "element" ) ? RNCConstants.RNC_ELEMENT : RNCConstants.RNC_ATTRIBUTE );
		}
		if ( name.equals( "list" ) || name.equals( "mixed" ) || name.equals( "grammar" ) || name.equals( "div" ) ) {
			expect( '{' );
			return token( name.equals( "list" ) ? RNCConstants.RNC_LIST : name.equals( "mixed" ) ?
				RNCConstants.RNC_MIXED : name.equals( "grammar" ) ? RNCConstants.RNC_GRAMMAR : RNCConstants.RNC_DIV );
		}
		if ( name.equals( "empty" ) ) return token( RNCConstants.RNC_EMPTY );
		if ( name.equals( "text" ) ) return token( RNCConstants.RNC_TEXT );
		if ( name.equals( "notAllowed" ) ) return token( RNCConstants.RNC_NOTALLOWED );
		if ( name.equals( "include" ) || name.equals( "external" ) ) {
			// keyword literal [inherit = prefix] [{]
			if ( expectLiteral() ) {
				int mark = fOffset;
				if ( !( expectName( "inherit" ) != null && expect( '=' ) && expectName( null ) != null ) ) fOffset = mark;
				if ( name.equals( "include" ) ) {
					expect( '{' );
					return token( RNCConstants.RNC_INCLUDE );
				}
			}
			return token( name.equals( "include" ) ? RNCConstants.RNC_INCLUDE : RNCConstants.RNC_EXTERNAL );
		}
		if ( name.equals( "namespace" ) || name.equals( "datatypes" ) ) {
			// keyword prefix = literal
			if ( expectName( null ) != null && expect( '=' ) ) expectLiteral();
			return token( name.equals( "namespace" ) ? RNCConstants.RNC_NAMESPACE : RNCConstants.RNC_DATATYPES );
		}
		if ( name.equals( "default" ) ) {
			// default namespace [prefix] = literal
			if ( expectName( "namespace" ) != null ) {
				int mark = fOffset;
				if ( !expect( '=' ) ) {
					fOffset = mark;
					if ( expectName( null ) != null && !expect( '=' ) ) return token( RNCConstants.RNC_DEFAULTNS );
				}
				expectLiteral();
			}
			return token( RNCConstants.RNC_DEFAULTNS );
		}
		if ( name.equals( "parent" ) ) {
			expectName( null );
			return token( RNCConstants.RNC_PARENT );
		}
		if ( name.equals( "string" ) || name.equals( "token" ) || name.indexOf( ':' ) > 0 ) {
			// a datatype name, with the brace of its parameters
			expect( '{' );
			return token( RNCConstants.RNC_DATATYPE );
		}
		return token( RNCConstants.RNC_REF );
	}

	// reads a name class up to and including its {, stopping before anything a name class
	// cannot hold
	private void skipNameClass() {
		int last = fOffset;
		int c;
		while ( ( c = read() ) != '{' ) {
			if ( c == EOF || "=},&?+\"'#>]".indexOf( c ) >= 0 ) {
				fOffset = last;
				return;
			}
			if ( c == '[' ) {
				// an annotation inside the name class
				int depth = 1;
				while ( depth > 0 && ( c = read() ) != EOF ) {
					if ( c == '[' ) depth++;
					else if ( c == ']' ) depth--;
					else if ( c == '"' || c == '\'' ) RuleUtils.scanLiteral( (char)c, this );
				}
				if ( c == EOF ) unread();
			}
			if ( !RuleUtils.isWhitespace( c ) ) last = fOffset;
		}
	}
}
