package com.ralnonor.xmleditor.design;

import com.ralnonor.xmleditor.XMLEditorEnvironment;

import org.eclipse.swt.graphics.Color;

/**
 * Supplies SWT colors, either from RGB components or from a string spec.
 */
public class ColorProvider
{
	private XMLEditorEnvironment fEnv;
	
	public ColorProvider(XMLEditorEnvironment env)
	{
		throw new Error("Unresolved compilation problems: \n\tThe import com.ralnonor.draw cannot be resolved\n\tIColorProvider cannot be resolved or is not a valid superinterface\n");
	}
	
	/**
	 * SWT colors take each of r, g and b in the range 0 to 255.
	 */
	public Color getColor(int r, int g, int b)
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public Color getColor(String spec)
	{
		throw new Error("Unresolved compilation problem: \n");
	}

}
