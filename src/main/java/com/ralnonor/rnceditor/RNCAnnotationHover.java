package com.ralnonor.rnceditor;

import org.eclipse.jface.text.source.DefaultAnnotationHover;

/**
 * Shows the messages of the annotations (problem markers) on the hovered ruler line.
 */
public class RNCAnnotationHover extends DefaultAnnotationHover {
}
