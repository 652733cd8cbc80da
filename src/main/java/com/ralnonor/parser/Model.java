package com.ralnonor.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a parsed DTD: a declaration, a content-model particle or an attribute definition.
 * Offsets are those of the DTD text. For a particle, offset and length cover the particle without
 * its occurrence character, which (if any) follows at offset + length.
 */
public class Model
{
	public static final int ELEMENT = 1;
	public static final int ELEMENT_REF = 2;
	public static final int SEQUENCE = 3;
	public static final int CHOICE = 4;
	public static final int PCDATA = 5;
	public static final int EMPTY = 6;
	public static final int ANY = 7;
	public static final int ATTLIST = 8;
	public static final int ATTRIBUTE = 9;
	public static final int PENTITY = 10;
	public static final int PENTITY_REF = 11;

	public int kind;
	/** Declared or referenced name; null for groups, #PCDATA, EMPTY and ANY. */
	public String name;
	public int nameOffset;
	public int offset;
	public int length;
	/** '?', '*', '+' or 0. */
	public char occurrence;
	/** For an attribute, its default declaration: #REQUIRED, #IMPLIED, #FIXED "v" or "v". */
	public String defaultValue;
	public int defaultOffset;
	public Model parent;
	public List children = new ArrayList();

	public Model(int kind, int offset)
	{
		this.kind = kind;
		this.offset = offset;
		this.nameOffset = offset;
	}

	/** Offset after the node and its occurrence character. */
	public int end()
	{
		return offset + length + (occurrence != 0 ? 1 : 0);
	}

	public void add(Model child)
	{
		child.parent = this;
		children.add(child);
	}
}
