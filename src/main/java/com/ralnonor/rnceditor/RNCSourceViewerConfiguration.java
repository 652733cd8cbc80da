/*
 * Configures the RNC editor's source viewer from the editor environment, covering every content
 * type in RNCConstants.TYPES. One content assist processor serves the default type and all RNC
 * types. Each RNC type gets its own damager-repairer over the environment's scanner for that type,
 * registered as both damager and repairer. Hovers, double-click selection, auto-indent and
 * annotation hovers come from RNC-specific classes. Indentation prefixes are built from the tab
 * width and reuse a cached string of spaces.
 */
package com.ralnonor.rnceditor;

import com.ralnonor.xmleditor.BaseSourceViewerConfiguration;
import com.ralnonor.xmleditor.IEditorEnvironment;
import com.ralnonor.xmleditor.partition.DamagerRepairer;
import com.ralnonor.xmleditor.partition.SpecialCaseDamagerRepairer;

import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.DefaultUndoManager;
import org.eclipse.jface.text.IAutoIndentStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.moved.HTMLTextPresenter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Shell;

/**
 * RNCSourceViewerConfiguration
 * this class serves to configure the Source Viewer of the RNC editor
 */

public class RNCSourceViewerConfiguration 
	extends BaseSourceViewerConfiguration {
		
	private DefaultUndoManager fUndoManager;	
	
	private DamagerRepairer fDr;
	private SpecialCaseDamagerRepairer fSpecialDr;

	/**
	 * Kept in step with fCacheSpaces, which holds fCacheWidth blanks, so getIndentPrefixes
	 * rebuilds the string only when the tab width changes.
	 */
	private int fCacheWidth = 4;
	private String fCacheSpaces = "    "; // default is four blanks

	/**
	 * Constructor for RNCSourceViewerConfiguration
	 * @param env
	 * @param kind
	 */
	public RNCSourceViewerConfiguration( IEditorEnvironment env, int kind ) {
		super( env, kind );
	}
	/**
	 * @see ISourceViewerConfiguration#getContentAssistant(ISourceViewer)
	 */
	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {


       ContentAssistant assistant = new ContentAssistant();
	
		
       // One processor instance is shared by every registered content type.
       IContentAssistProcessor processor = new RNCContentAssistProcessor();
   		 assistant.setContentAssistProcessor(processor, IDocument.DEFAULT_CONTENT_TYPE);
   		 // Registering each RNC type as well as the default one keeps content assist available in
   		 // whatever partition the caret is.
   		 for (int i = 0; i < RNCConstants.TYPES.length ; i++ ) {
   				assistant.setContentAssistProcessor(processor, RNCConstants.TYPES[i]);
   	    }
    
	    
		assistant.setProposalPopupOrientation(ContentAssistant.PROPOSAL_OVERLAY);
		assistant.setContextInformationPopupOrientation(ContentAssistant.CONTEXT_INFO_ABOVE);
		// The colour is obtained from the environment's colour provider rather than created here.
		assistant.setContextInformationPopupBackground( fEnv.getXMLColorProvider().getColor(new RGB(150, 150, 0)) );
 
		// Proposal details use the cut-down information control, which has no scroll bars.
		assistant.setInformationControlCreator( getInformationControlCreator( sourceViewer ) );

 		// The assistant is stored in the inherited field before resetAssistant is called.
 		this.assistant = assistant;
    	resetAssistant();
		
		return assistant;

	}

	public String getDefaultPrefix( ISourceViewer sourceViewer, String contentType ) {
		// Line comments use "#" only in the default partition. Every other content type gets
		// null.
		return IDocument.DEFAULT_CONTENT_TYPE.equals(contentType) ? "#" : null;
	}

	/**
	 * Method getDoubleClickStrategy.
	 * @param viewer
	 * @param contentType
	 * @return ITextDoubleClickStrategy
	 */
	public ITextDoubleClickStrategy getDoubleClickStrategy(
		ISourceViewer viewer,
		String contentType) 
	{
		// A new selector on each call, whatever the content type.
		return new RNCDoubleClickSelector();
	}
	
	/**
	 * @see ISourceViewerConfiguration#getPresentationReconciler(ISourceViewer)
	 */
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		PresentationReconciler reconciler= new PresentationReconciler();
		int len = RNCConstants.TYPES.length;
		int i = 0;
		String typ;

		// Each RNC type gets its own damager-repairer; the default content type gets none here.
		for (i = 0; i < len ; i++) {		
			typ = RNCConstants.TYPES[i];
			setdr( reconciler, getDamagerRepairer(typ), typ );
		}
		return reconciler;
	}

	/**
	 * Method getDamagerRepairer.
	 * @return DamagerRepairer
	 */
	private DefaultDamagerRepairer getDamagerRepairer(String contentType) {

		DefaultDamagerRepairer dr;
		// The scanner is looked up per content type from the environment, so highlighting follows
		// the environment's scanners.
		dr = new DamagerRepairer(fEnv.getScannerForType(contentType));
		return dr;
	}
	

	/**
	 * Method setdr.
	 * @param reconciler
	 * @param dr
	 * @param contentType
	 */
	private void setdr(
		PresentationReconciler reconciler,
		DefaultDamagerRepairer dr,
		String contentType) 
	{
		// The same object serves as both damager and repairer for the type.
		reconciler.setDamager(dr, contentType);
		reconciler.setRepairer(dr, contentType);
	}

	/**
	 * @see ISourceViewerConfiguration#getTextHover(ISourceViewer, String)
	 */
	public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
		return new RNCTextHover();
	}

	public int getTabWidth( ISourceViewer sv ) {
		// Returns the inherited tab width, which also sets the width of the spaces prefix in
		// getIndentPrefixes.
		return fTabWidth;
	}

	public String[] getIndentPrefixes( ISourceViewer sv, String contentType ) {
		// Example: with tab width 2 the prefixes are a tab, two blanks and the empty string. A
		// width of 4 reuses the cached four blanks without building a new string.
		int cw = getTabWidth( sv );
		String s;
		if ( cw != fCacheWidth ) {
			StringBuffer sb = new StringBuffer();
			for ( int i = 0; i < cw; i++ ) sb.append( ' ' );
			s = fCacheSpaces = sb.toString();
			fCacheWidth = cw;
		} else s = fCacheSpaces;
		return new String[] { "\t", s, "" };
	}

	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
		// defer to the RNC partitioner definition
		return RNCConstants.TYPES;
	}

	public IInformationControlCreator getInformationControlCreator(
		final ISourceViewer sv
	) {
		// The public form always asks for the cut-down control.
		return getInformationControlCreator( sv, true );
	}
	private IInformationControlCreator getInformationControlCreator(
		final ISourceViewer sv,
		final boolean cutDown
	) {
		return new IInformationControlCreator() {
			public IInformationControl createInformationControl( Shell shell ) {
				// Cut-down controls have no scroll bars, while the full form adds vertical and
				// horizontal scrolling. The same flag is passed to HTMLTextPresenter.
				int shellStyle = ( cutDown ) ? SWT.NONE : ( SWT.V_SCROLL | SWT.H_SCROLL );
				return new DefaultInformationControl(
					shell, shellStyle, new HTMLTextPresenter( cutDown )
				);
			}
		};
	}

	public IAutoIndentStrategy getAutoIndentStrategy( ISourceViewer sv, String contentType ) {
		// The content type plays no part; every partition gets what getStrategy returns.
		return RNCAutoIndentStrategy.getStrategy();
	}

	public IAnnotationHover getAnnotationHover( ISourceViewer sv ) {
		return new RNCAnnotationHover();
	}

}
