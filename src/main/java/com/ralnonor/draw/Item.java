package com.ralnonor.draw;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Rectangle;

/**
 * A box of a Graph: a label on a background color, with a parent and ordered children. Graph.layout
 * sets its bounds.
 */
public class Item
{
	private Item fParent;
	private List fChildren = new ArrayList();
	private String fText;
	private String fColor;
	Rectangle fBounds = new Rectangle(0, 0, 0, 0);

	Item(Item parent, String text, String color)
	{
		fParent = parent;
		fText = text;
		fColor = color;
		if(parent != null)
			parent.fChildren.add(this);
	}

	public Item getParent()
	{
		return fParent;
	}

	public List getChildren()
	{
		return fChildren;
	}

	public String getText()
	{
		return fText;
	}

	public String getColor()
	{
		return fColor;
	}

	public Rectangle getBounds()
	{
		return new Rectangle(fBounds.x, fBounds.y, fBounds.width, fBounds.height);
	}
}
