/*
 * Builds completions for the name being typed. It walks back from the caret over name characters
 * to get the prefix. It then gathers the keywords and the names of outline-visible defines into
 * one sorted set and proposes each one that starts with the prefix. The remaining hooks answer
 * null, so nothing auto-activates and no context information appears.
 */
package com.ralnonor.rnceditor;

import com.ralnonor.rnceditor.partition.RuleUtils;
import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.partition.XMLNode;
import com.ralnonor.xmleditor.partition.XMLNodeTree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;

/**
 * Proposes the RNC keywords and the names defined in the schema that start with the name typed
 * before the caret.
 */
public class RNCContentAssistProcessor implements IContentAssistProcessor {

	private static final String[] KEYWORDS = {
		"attribute", "datatypes", "default", "div", "element", "empty", "external", "grammar",
		"include", "inherit", "list", "mixed", "namespace", "notAllowed", "parent", "start",
		"string", "text", "token"
	};

	public ICompletionProposal[] computeCompletionProposals( ITextViewer viewer, int offset ) {
		IDocument doc = viewer.getDocument();
		int start = offset;
		String prefix;
		try {
			while ( start > 0 && RuleUtils.isNameChar( doc.getChar( start - 1 ) ) ) start--;
			// At the document start, or after a non-name character, the prefix is empty and every
			// collected name is proposed.
			prefix = doc.get( start, offset - start );
		} catch ( BadLocationException e ) {
			return null;
		}
		// The TreeSet drops a define that repeats a keyword or another define, and it orders the
		// proposals alphabetically.
		final TreeSet names = new TreeSet();
		for ( int i = 0; i < KEYWORDS.length; i++ ) names.add( KEYWORDS[i] );
		BaseEditor editor = BaseEditor.findEditor( doc );
		if ( editor instanceof RNCEditor ) {
			( (RNCEditor)editor ).getRNCTree().visit( new XMLNodeTree.Visitor() {
				public void visit( XMLNode node ) {
					// The inTree test leaves out the "name = value" parameters inside datatype
					// braces, which RNCTree types as defines but does not mark inTree.
					if ( node.getType() == RNCConstants.RNC_DEFINE && ( (RNCNode)node ).inTree ) names.add( node.getQName() );
				}
			} );
		}
		ArrayList result = new ArrayList();
		for ( Iterator it = names.iterator(); it.hasNext(); ) {
			String name = (String)it.next();
			if ( name.startsWith( prefix ) )
				result.add( new CompletionProposal( name, start, prefix.length(), name.length() ) );
		}
		return (ICompletionProposal[])result.toArray( new ICompletionProposal[result.size()] );
	}

	public IContextInformation[] computeContextInformation( ITextViewer viewer, int offset ) {
		return null;
	}

	public char[] getCompletionProposalAutoActivationCharacters() {
		return null;
	}

	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	public String getErrorMessage() {
		return null;
	}

	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}
}
