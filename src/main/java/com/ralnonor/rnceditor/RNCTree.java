package com.ralnonor.rnceditor;

import com.ralnonor.xmleditor.partition.XMLNode;
import com.ralnonor.xmleditor.partition.XMLNodeTree;

import java.util.ArrayList;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;

/**
 * The tree of an RNC document. A node ending in "{" holds the nodes up to its "}", "(" those up
 * to its ")", an annotation "[" those up to its "]"; a define or start holds its pattern, up to
 * the next grammar component. An annotation element's name node holds the "[" after it. The
 * nodes the outline shows are marked inTree.
 */
public class RNCTree extends XMLNodeTree {

	private static final int BRACE = 1, PAREN = 2, BRACKET = 3, NAMED = 4, COMPONENT = 5;

	public void updateTree( IDocument doc, Position[] positions, int offset ) {
		ArrayList list = new ArrayList( positions.length );
		for ( int i = 0; i < positions.length; i++ ) {
			if ( positions[i] instanceof RNCNode && !positions[i].isDeleted ) list.add( positions[i] );
		}
		RNCNode[] nodes = (RNCNode[])list.toArray( new RNCNode[list.size()] );
		link( nodes );
		fNodes = nodes;
	}

	private static int openerKind( RNCNode[] nodes, int i ) {
		RNCNode x = nodes[i];
		int t = RNCConstants.getIntType( x.getType() );
		String s = x.getContents().trim();
		if ( s.endsWith( "{" ) ) return BRACE;
		if ( t == 16 ) return PAREN;
		if ( t == 19 || t == 33 && s.startsWith( "[" ) ) return BRACKET;
		if ( t == 33 && i + 1 < nodes.length && nodes[i + 1].getType() == RNCConstants.RNC_ANNOELEMENT ) return NAMED;
		if ( t == 21 || t == 24 ) return COMPONENT;
		return 0;
	}

	// a grammar component: define, start, include, div or annotation element
	private static boolean isComponent( RNCNode x, int t ) {
		return t == 21 || t == 24 || t == 25 || t == 27
			|| t == 33 && !x.getContents().startsWith( "[" ) && !x.getContents().startsWith( ">>" );
	}

	private static void link( RNCNode[] nodes ) {
		ArrayList stack = new ArrayList();
		ArrayList kinds = new ArrayList();
		for ( int i = 0; i < nodes.length; i++ ) {
			RNCNode x = nodes[i];
			int t = RNCConstants.getIntType( x.getType() );
			setEnd( x, null );
			x.inTree = t == 5 || t == 6 || t == 15 || t == 21 || t == 24 || t == 25 || t == 26 || t == 27
				|| t == 28 || t == 30 || t == 32;
			RNCNode prev = ( i > 0 ) ? nodes[i - 1] : null;
			RNCNode top = stack.isEmpty() ? null : (RNCNode)stack.get( stack.size() - 1 );
			if ( t == 21 && top != null && top.getType() == RNCConstants.RNC_DATATYPE ) {
				// "name = value" in the braces of a datatype is a parameter, no define
				x.parent = top;
				x.inTree = false;
				continue;
			}
			// a grammar component ends the define or start before it
			if ( isComponent( x, t ) ) {
				while ( !kinds.isEmpty() && last( kinds ) == COMPONENT ) {
					setEnd( (RNCNode)pop( stack, kinds ), prev );
				}
			}
			int closes = ( t == 2 ) ? BRACE : ( t == 17 ) ? PAREN : ( t == 20 ) ? BRACKET : 0;
			if ( closes != 0 ) {
				int m = kinds.lastIndexOf( Integer.valueOf( closes ) );
				if ( m >= 0 ) {
					while ( stack.size() > m + 1 ) {
						RNCNode open = (RNCNode)pop( stack, kinds );
						if ( open.getType() == RNCConstants.RNC_DEFINE || open.getType() == RNCConstants.RNC_START ) setEnd( open, prev );
					}
					RNCNode opener = (RNCNode)pop( stack, kinds );
					setEnd( opener, x );
					x.parent = opener;
					// the "]" of an annotation element also ends its name node
					if ( closes == BRACKET && !kinds.isEmpty() && last( kinds ) == NAMED ) setEnd( (RNCNode)pop( stack, kinds ), x );
					continue;
				}
			}
			x.parent = stack.isEmpty() ? null : (XMLNode)stack.get( stack.size() - 1 );
			int kind = openerKind( nodes, i );
			if ( kind != 0 ) {
				stack.add( x );
				kinds.add( Integer.valueOf( kind ) );
			}
		}
		RNCNode end = ( nodes.length > 0 ) ? nodes[nodes.length - 1] : null;
		while ( !stack.isEmpty() ) {
			RNCNode open = (RNCNode)pop( stack, kinds );
			if ( open.getType() == RNCConstants.RNC_DEFINE || open.getType() == RNCConstants.RNC_START ) setEnd( open, end );
		}
	}

	private static int last( ArrayList kinds ) {
		return ( (Integer)kinds.get( kinds.size() - 1 ) ).intValue();
	}

	private static Object pop( ArrayList stack, ArrayList kinds ) {
		kinds.remove( kinds.size() - 1 );
		return stack.remove( stack.size() - 1 );
	}

	public String getDoctypeContents( boolean full ) {
		return null;
	}

	/** The node containing offset, or else the one ending there (a caret right after a name). */
	public XMLNode findNode( int offset ) {
		XMLNode n = fastFindNode( offset );
		if ( n == null && offset > 0 ) n = fastFindNode( offset - 1 );
		return n;
	}

	/** The first define of name (no datatype parameter), or null; an escaping backslash does not count. */
	public RNCNode findDefinition( String name ) {
		XMLNode[] nodes = fNodes;
		name = unescape( name );
		for ( int i = 0; i < nodes.length; i++ ) {
			if ( nodes[i].getType() == RNCConstants.RNC_DEFINE && ( (RNCNode)nodes[i] ).inTree
				&& unescape( nodes[i].getQName() ).equals( name ) )
				return (RNCNode)nodes[i];
		}
		return null;
	}

	private static String unescape( String name ) {
		return name.startsWith( "\\" ) ? name.substring( 1 ) : name;
	}
}
