/*
 * Adapts the XML editor environment's color provider to the drawing package, building colors from
 * RGB parts or a spec string.
 */
package com.ralnonor.xmleditor.design;

import com.ralnonor.draw.IColorProvider;
import com.ralnonor.xmleditor.XMLEditorEnvironment;

import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

public class ColorProvider implements IColorProvider
{
	private XMLEditorEnvironment fEnv;
	
	public ColorProvider(XMLEditorEnvironment env)
	{
		fEnv = env;
	}
	
	public Color getColor(int r, int g, int b)
	{
		return fEnv.getXMLColorProvider().getColor(new RGB(r, g, b));
	}

	public Color getColor(String spec)
	{
		// StringConverter.asRGB parses a "red,green,blue" spec such as "255,0,0".
		return fEnv.getXMLColorProvider().getColor(StringConverter.asRGB(spec));
	}

}
