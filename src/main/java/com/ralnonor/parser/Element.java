package com.ralnonor.parser;

/**
 * An element declaration; its only child is the content model (none if it cannot be parsed).
 */
public class Element extends Model
{
	public Element(int offset)
	{
		super(ELEMENT, offset);
	}

	public Model getContent()
	{
		return children.isEmpty() ? null : (Model)children.get(0);
	}
}
