/*
 * Names every RNC partition type as a string constant and fixes each type's int code by its
 * position in TYPES. getIntType turns a type string back into that code with a linear scan of the
 * 35 entries.
 */
package com.ralnonor.rnceditor;

/**
 * The RNC partition types. TYPES[i] has the int type i used by RNCNode. Types are compared with
 * ==, so every user must take these literals.
 */
public class RNCConstants {

	/**
	 * Every value is distinct; two equal literals would leave the later type unreachable through
	 * getIntType.
	 */
	public static final String RNC_COMMENT = "com.ralnonor.rnccomment";
	public static final String RNC_OTHER = "com.ralnonor.rncother";
	public static final String RNC_RBRACE = "com.ralnonor.rncrbrace";
	public static final String RNC_EMPTY = "com.ralnonor.rncempty";
	public static final String RNC_TEXT = "com.ralnonor.rnctext";
	public static final String RNC_ELEMENT = "com.ralnonor.rncelement";
	public static final String RNC_ATTRIBUTE = "com.ralnonor.rncattribute";
	public static final String RNC_COMMA = "com.ralnonor.rnccomma";
	public static final String RNC_CHOICE = "com.ralnonor.rncchoice";
	public static final String RNC_INTERLEAVE = "com.ralnonor.rncinterleave";
	public static final String RNC_OPTIONAL = "com.ralnonor.rncoptional";
	public static final String RNC_STAR = "com.ralnonor.rncstar";
	public static final String RNC_PLUS = "com.ralnonor.rncplus";
	public static final String RNC_LIST = "com.ralnonor.rnclist";
	public static final String RNC_MIXED = "com.ralnonor.rncmixed";
	public static final String RNC_GRAMMAR = "com.ralnonor.rncgrammar";
	public static final String RNC_LPAREN = "com.ralnonor.rnclparen";
	public static final String RNC_RPAREN = "com.ralnonor.rncrparen";
	public static final String RNC_NOTALLOWED = "com.ralnonor.rncnotallowed";
	public static final String RNC_ANNOELEMENT = "com.ralnonor.rncannoelement";
	public static final String RNC_RBRACKET = "com.ralnonor.rncrbracket";
	public static final String RNC_DEFINE = "com.ralnonor.rncdefine";
	public static final String RNC_DATATYPE = "com.ralnonor.rncdatatype";
	public static final String RNC_REF = "com.ralnonor.rncref";
	public static final String RNC_START = "com.ralnonor.rncstart";
	public static final String RNC_INCLUDE = "com.ralnonor.rncinclude";
	public static final String RNC_EXTERNAL = "com.ralnonor.rncexternal";
	public static final String RNC_DIV = "com.ralnonor.rncdiv";
	public static final String RNC_NAMESPACE = "com.ralnonor.rncnamespace";
	public static final String RNC_PARENT = "com.ralnonor.rncparent";
	public static final String RNC_DATATYPES = "com.ralnonor.rncdatatypes";
	public static final String RNC_DOC = "com.ralnonor.rncdoc";
	public static final String RNC_DEFAULTNS = "com.ralnonor.rncdefaultns";
	public static final String RNC_ANNO = "com.ralnonor.rncanno";
	public static final String RNC_EXCEPT = "com.ralnonor.rncexcept";

	/**
	 * Order matters: RNCTree tests raw codes such as 2 for RNC_RBRACE, 16 for RNC_LPAREN, 21 for
	 * RNC_DEFINE, 24 for RNC_START and 33 for RNC_ANNO, so inserting or moving an entry shifts
	 * those codes.
	 */
	public static final String[] TYPES = {
		RNC_COMMENT, RNC_OTHER, RNC_RBRACE, RNC_EMPTY, RNC_TEXT, RNC_ELEMENT, RNC_ATTRIBUTE,
		RNC_COMMA, RNC_CHOICE, RNC_INTERLEAVE, RNC_OPTIONAL, RNC_STAR, RNC_PLUS, RNC_LIST,
		RNC_MIXED, RNC_GRAMMAR, RNC_LPAREN, RNC_RPAREN, RNC_NOTALLOWED, RNC_ANNOELEMENT,
		RNC_RBRACKET, RNC_DEFINE, RNC_DATATYPE, RNC_REF, RNC_START, RNC_INCLUDE, RNC_EXTERNAL,
		RNC_DIV, RNC_NAMESPACE, RNC_PARENT, RNC_DATATYPES, RNC_DOC, RNC_DEFAULTNS, RNC_ANNO,
		RNC_EXCEPT
	};

	/**
	 * The int type of a partition type: its index in TYPES, or -1 for the default and unknown
	 * types.
	 */
	public static int getIntType( String type ) {
		// Scans from index 0 and answers the first match; RNC_DEFINE, for example, answers 21.
		for ( int i = 0; i < TYPES.length; i++ ) {
			if ( TYPES[i] == type ) return i;
		}
		// Also reached for null and for an equal String that is a different object, because no
		// entry is null and the test is by reference.
		return -1;
	}
}
