/*
 * Stand-in for org.eclipse.moved.XMLAnnotationHover, which no registry serves: the ruler hover
 * showing the messages of the annotations on a line. It hands on to jface.text's
 * DefaultAnnotationHover.
 */
package org.eclipse.moved;

import org.eclipse.jface.text.source.DefaultAnnotationHover;

public class XMLAnnotationHover extends DefaultAnnotationHover
{
}
