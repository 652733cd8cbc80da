package com.ralnonor.draw;

import org.eclipse.swt.graphics.Color;

/**
 * Colors for a graph; the provider owns and disposes them.
 */
public interface IColorProvider
{
	/** Each of r, g and b from 0 to 255. */
	public Color getColor(int r, int g, int b);

	/** A spec "r,g,b". */
	public Color getColor(String spec);
}
