package com.ralnonor.draw;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;

/**
 * Draws trees of Items on a canvas: the roots one below the other, each tree from left to right
 * with its children stacked to the right of their parent and joined to it by lines. Keeps the
 * selected items, painted in the selection colors.
 */
public class Graph
{
	private static final int PAD = 4;
	private static final int HGAP = 24;
	private static final int VGAP = 6;
	private static final int MARGIN = 10;

	private Canvas fCanvas;
	private IColorProvider fColors;
	private List fRoots = new ArrayList();
	private List fSelection = new ArrayList();
	private Point fSize = new Point(0, 0);

	public Graph(Canvas canvas, IColorProvider colors)
	{
		fCanvas = canvas;
		fColors = colors;
		canvas.addPaintListener(new PaintListener()
		{
			public void paintControl(PaintEvent e)
			{
				paint(e.gc);
			}
		});
	}

	/** A new item, last child of parent, or a new last root when parent is null. */
	public Item add(Item parent, String text, String color)
	{
		Item item = new Item(parent, text, color);
		if(parent == null)
			fRoots.add(item);
		return item;
	}

	public List getRoots()
	{
		return fRoots;
	}

	public void clear()
	{
		fRoots.clear();
		fSelection.clear();
	}

	/** Sets the bounds of every item; answers the size the canvas needs. */
	public Point layout()
	{
		GC gc = new GC(fCanvas);
		try
		{
			fSize = new Point(0, MARGIN);
			for(Iterator i = fRoots.iterator(); i.hasNext();)
				fSize.y += layout(gc, (Item)i.next(), MARGIN, fSize.y) + 2 * VGAP;
			fSize.y += MARGIN;
		}
		finally
		{
			gc.dispose();
		}
		return fSize;
	}

	/** Lays out the tree of item at x, y; answers its height. A parent is centred on its children. */
	private int layout(GC gc, Item item, int x, int y)
	{
		Point extent = gc.textExtent(item.getText());
		int width = extent.x + 2 * PAD;
		int height = extent.y + 2 * PAD;
		int total = -VGAP;
		for(Iterator i = item.getChildren().iterator(); i.hasNext();)
			total += layout(gc, (Item)i.next(), x + width + HGAP, y + total + VGAP) + VGAP;
		total = Math.max(total, height);
		item.fBounds = new Rectangle(x, y + (total - height) / 2, width, height);
		fSize.x = Math.max(fSize.x, x + width + MARGIN);
		return total;
	}

	private void paint(GC gc)
	{
		for(Iterator i = fRoots.iterator(); i.hasNext();)
			paint(gc, (Item)i.next());
	}

	private void paint(GC gc, Item item)
	{
		Rectangle b = item.fBounds;
		int x = b.x + b.width + HGAP / 2;
		gc.setForeground(fColors.getColor(128, 128, 128));
		for(Iterator i = item.getChildren().iterator(); i.hasNext();)
		{
			Rectangle c = ((Item)i.next()).fBounds;
			gc.drawPolyline(new int[] {b.x + b.width, b.y + b.height / 2, x, b.y + b.height / 2, x, c.y + c.height / 2, c.x, c.y + c.height / 2});
		}
		for(Iterator i = item.getChildren().iterator(); i.hasNext();)
			paint(gc, (Item)i.next());
		boolean selected = fSelection.contains(item);
		Color black = fColors.getColor(0, 0, 0);
		gc.setBackground(selected ? fColors.getColor(0, 96, 192) : fColors.getColor(item.getColor()));
		gc.fillRectangle(b);
		gc.setForeground(black);
		gc.drawRectangle(b.x, b.y, b.width - 1, b.height - 1);
		gc.setForeground(selected ? fColors.getColor(255, 255, 255) : black);
		gc.drawText(item.getText(), b.x + PAD, b.y + PAD, true);
	}

	/** The item whose box holds the point, or null. */
	public Item itemAt(int x, int y)
	{
		return itemAt(fRoots, x, y);
	}

	private Item itemAt(List items, int x, int y)
	{
		for(Iterator i = items.iterator(); i.hasNext();)
		{
			Item item = (Item)i.next();
			if(item.fBounds.contains(x, y))
				return item;
			Item child = itemAt(item.getChildren(), x, y);
			if(child != null)
				return child;
		}
		return null;
	}

	public Item[] getSelection()
	{
		return (Item[])fSelection.toArray(new Item[fSelection.size()]);
	}

	public void setSelection(Item[] items)
	{
		fSelection = new ArrayList(Arrays.asList(items));
		fCanvas.redraw();
	}
}
