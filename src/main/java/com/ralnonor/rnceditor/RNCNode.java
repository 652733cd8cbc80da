/*
 * Outline node for RNC text that derives its label from its content type and its text. getQName
 * maps the type through RNCConstants.getIntType to a label: fixed symbols or keywords for most
 * types, the leading identifier for the name-bearing types, and, for one type, the last identifier
 * of the parent annotation. toString adds, for three types, the identifier that follows the
 * leading one; for all other types it uses getQName.
 */
package com.ralnonor.rnceditor;

import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.partition.IAbstractDocument;
import com.ralnonor.xmleditor.partition.XMLNode;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;

public class RNCNode extends XMLNode {

	public boolean inTree = false;

	public RNCNode(int offset, int length, String type, IDocument document) {
		super(offset, length, type, document);
	}
	public RNCNode(int offset, int length, String type, IAbstractDocument document) {
		super(offset, length, type, document);
	}

	public RNCNode(ITypedRegion region) {
		super(region);
	}

	public String getQName() {
		int intType = RNCConstants.getIntType( getType() ); 
		String content = getContents();
		String qName;

		switch ( intType ) {
			case 21:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 32:
				{
					// leading identifier, with an optional escaping backslash
					int ic = 0;
					int len = content.length();
					// A single leading backslash is kept in the name. When the backslash alone, or
					// nothing, forms the identifier, the name becomes "?". Example: "\foo = x"
					// gives "\foo", while "\ = x" gives "?".
					if ( ic < len && content.charAt( ic ) == '\\' ) ic++;
					for ( ; ic < len; ic++ ) {
						char ch = content.charAt( ic );
						if ( !XMLCharacter.isIDPart( ch ) ) break;
					}
					if ( ic == 0 || ic == 1 && content.charAt( 0 ) == '\\' ) qName = "?";
					else qName = content.substring( 0, ic );
					break;
				}
			case 22:
				{
					// A leading identifier run becomes the name, and a quoted literal keeps the
					// whole contents including its quotes. Anything else gives an empty name.
					char ch0 = content.charAt( 0 );
					if ( XMLCharacter.isIDPart( ch0 ) ) {
						int ic;
						for ( ic = 0; ic < content.length(); ic++ ) {
							if ( !XMLCharacter.isIDPart( content.charAt( ic ) ) ) break;
						}
						qName = content.substring( 0, ic );
					} else if ( ch0 == '\'' || ch0 == '"' ) {
						qName = content;
					} else qName = "";
					break;
				}
			case 0:
				qName = "#";
				break;
			case 1:
				qName = "";
				break;
			case 2:
				qName = "}";
				break;
			case 3:
				qName = "empty";
				break;
			case 4:
				qName = "text";
				break;
			case 5:
				qName = "element";
				break;
			case 6:
				qName = "attribute";
				break;
			case 7:
				qName = ",";
				break;
			case 8:
				qName = "|";
				break;
			case 9:
				qName = "&";
				break;
			case 10:
				qName = "?";
				break;
			case 11:
				qName = "*";
				break;
			case 12:
				qName = "+";
				break;
			case 13:
				qName = "list";
				break;
			case 14:
				qName = "mixed";
				break;
			case 15:
				qName = "grammar";
				break;
			case 16:
				qName = "(";
				break;
			case 17:
				qName = ")";
				break;
			case 18:
				qName = "notAllowed";
				break;
			case 20:
				qName = "]";
				break;
			case 31:
				qName = "##";
				break;
			case 33:
				qName = "";
				break;
			case 34:
				qName = "-";
				break;
			case 19:
				{
					// the name is the last identifier of the parent annotation
					RNCNode prn = (RNCNode)getParent();
					String dsc = ( prn != null && prn.getType() == "com.ralnonor.rncanno" ) ?
						prn.getContents() : null;
					qName = "";
					if ( dsc != null ) {
						int dsl = dsc.length(),
						di = dsl - 1;
						while ( di >= 0 && XMLCharacter.isWhitespace( dsc.charAt( di ) ) ) di--;
						int he = di + 1;
						while ( di >= 0 && XMLCharacter.isIDPart( dsc.charAt( di ) ) ) di--;
						// True only when at least one identifier character was found before the
						// whitespace.
						if ( di < he - 1 ) {
							qName = dsc.substring( di + 1, he );
						}
					}

					break;
				}
			default:
				qName = "";
		}
		return qName;
	}

	private int scanLiteral(char qChar, String buf, int ip) {
		int len = buf.length();
		if (ip < len) {
			if (buf.charAt(ip++) == qChar) {
				if (ip == len) return ip - 1;
				if (buf.charAt(ip++) == qChar) {
					// triple-quoted literal: scan to the closing pair of quotes
					while (true) {
						while (ip < len && buf.charAt(ip) != qChar)
							ip++;
						if (ip < len && buf.charAt(ip) == qChar
						&& ++ip < len && buf.charAt(ip) == qChar
						|| ip == len)
							break;
						ip++;
					}
				}
			} else {
				for (; ip < len; ip++) {
					if (buf.charAt(ip) == qChar)
						break;
				}
			}
		}
		if (ip == len) return ip - 1;
		return ip;
	}

	public String toString() {
		String name;
		
		switch ( RNCConstants.getIntType( getType() ) ) {
			case 5:
			case 6:
			case 29:
			{
				String content = getContents();
				int ic;
				int len = content.length();
				StringBuffer qName = new StringBuffer();
				// Builds "keyword name": the leading identifier, then, after any whitespace, the
				// next identifier joined by one space. Example: "element foo { ... }" gives
				// "element foo". If no second identifier follows, only the first is shown.
				for ( ic = 0; ic < len; ic++ ) {
					char ch = content.charAt( ic );
					if ( XMLCharacter.isIDPart( ch ) ) qName.append( ch );
					else break;
				}

				for ( ; ic < len; ic++ ) {
					if ( !XMLCharacter.isWhitespace( content.charAt( ic ) ) ) break;
				}
				int qs = ic;

				for ( ; ic < len; ic++ ) {
					char ch = content.charAt( ic );
					if ( XMLCharacter.isIDPart( ch ) ) {
						// The space is added only before the first character of the second
						// identifier, so no separator appears when that identifier is absent.
						if ( ic == qs ) qName.append( ' ' );
						qName.append( ch );
					} else {
						break;
					}
				}
				name = qName.toString();
				break;
			}
			default:
				name = getQName();
		}
		
		return name;
	}

}
