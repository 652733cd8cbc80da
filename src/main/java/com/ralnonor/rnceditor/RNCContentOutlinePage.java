package com.ralnonor.rnceditor;

import com.ralnonor.xmleditor.BaseContentOutlinePage;
import com.ralnonor.xmleditor.partition.XMLNode;

import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * The outline of an RNC document: its grammar components, declarations, elements and
 * attributes, labelled by RNCNode.toString.
 */
public class RNCContentOutlinePage extends BaseContentOutlinePage {

	public RNCContentOutlinePage( IDocumentProvider provider, RNCEditor editor ) {
		super( provider, editor );
	}

	protected boolean isOutlineNode( XMLNode node ) {
		return node instanceof RNCNode && ( (RNCNode)node ).inTree;
	}

	protected String getLabel( XMLNode node ) {
		return node.toString();
	}
}
