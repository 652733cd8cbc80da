package com.ralnonor.draw;

import org.eclipse.swt.graphics.Image;

/**
 * Supplies an image on demand; null when there is none.
 */
public interface IImageProvider
{
	public Image getImage();
}
