/*
 * Configures a source viewer for XML editing by mapping each partition content type in
 * XMLConstants.TYPES to its helpers: content assist processors, damager/repairers for colouring,
 * auto indent strategies, hovers and double-click selection. Scanners and colours come from the
 * editor environment handed to the base class. Content assist uses a separate processor per
 * partition kind, each built with its own character arrays, and the finished assistant is stored
 * in the inherited assistant field before resetAssistant runs. Indent prefixes are derived from
 * the tab width, with the spaces string cached between calls.
 */
package com.ralnonor.xmleditor.format;

import com.ralnonor.xmleditor.BaseSourceViewerConfiguration;
import com.ralnonor.xmleditor.IEditorEnvironment;
import com.ralnonor.xmleditor.XMLConstants;
import com.ralnonor.xmleditor.XMLDoubleClickSelector;
import com.ralnonor.xmleditor.contentassist.XMLContentAssistProcessor;
import com.ralnonor.xmleditor.partition.DamagerRepairer;
import com.ralnonor.xmleditor.partition.SpecialCaseDamagerRepairer;
import com.ralnonor.xmleditor.rewrite.XMLTextHover;

import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IAutoIndentStrategy;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.moved.HTMLTextPresenter;
import org.eclipse.moved.XMLAnnotationHover;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.examples.javaeditor.java.JavaAutoIndentStrategy;

public class XMLSourceViewerConfiguration extends BaseSourceViewerConfiguration {

    private DamagerRepairer fDr;
    private SpecialCaseDamagerRepairer fSpecialDr;
    /**
     * Seeded as a matching pair so a tab width of 4 needs no rebuild; fCacheSpaces must stay a run
     * of fCacheWidth spaces.
     */
    private int fCacheWidth = 4;
    private String fCacheSpaces = "    ";
    /**
     * One static strategy is shared by all configurations for the com.ralnonor.xmljasp partition
     * type.
     */
    private static JavaAutoIndentStrategy fJavaStrategy;

    static {
        fJavaStrategy = new JavaAutoIndentStrategy();
    }

    public XMLSourceViewerConfiguration(IEditorEnvironment env, int tabWidth) {
        super(env, tabWidth);
    }

    /**
     * Builds five processors that differ only in the two character arrays passed to them, then
     * assigns one to every configured partition type.
     */
    public IContentAssistant getContentAssistant(ISourceViewer sourceViewer)
    {
        ContentAssistant contentAssistant;
        label0:
        {
            contentAssistant = new ContentAssistant();
            XMLContentAssistProcessor defaultProcessor = new XMLContentAssistProcessor(new char[] {
                '&', '%', '\'', '"'
            }
            , new char[] {
                '>'
            }
            );
            XMLContentAssistProcessor tagProcessor = new XMLContentAssistProcessor(new char[] {
                '&', '%', '/', '\'', '"', ' '
            }
            , new char[] {
                '>'
            }
            );
            XMLContentAssistProcessor textProcessor = new XMLContentAssistProcessor(new char[] {
                '<'
            }
            , new char[0]);
            XMLContentAssistProcessor elementDeclProcessor = new XMLContentAssistProcessor(new char[] {
                '(', '|', ','
            }
            , new char[0]);
            XMLContentAssistProcessor commentProcessor = new XMLContentAssistProcessor(new char[0], new char[0]);
            // The default partition type gets the default processor as well as the types walked
            // below.
            contentAssistant.setContentAssistProcessor(defaultProcessor, "__dftl_partition_content_type");
            int i = 0;
            // Walks XMLConstants.TYPES giving text, comment, element and tag partitions their own
            // processor and every other type the default one; the labelled block is left once the
            // index reaches the array length.
            do
            {
                if(i >= XMLConstants.TYPES.length)
                    break label0;
                String contentType = XMLConstants.TYPES[i];
                if(contentType == "com.ralnonor.xmltext")
                    contentAssistant.setContentAssistProcessor(textProcessor, contentType);
                else
                if(contentType == "com.ralnonor.xmlcomment")
                    contentAssistant.setContentAssistProcessor(commentProcessor, contentType);
                else
                if(contentType == "com.ralnonor.xmlelement")
                    contentAssistant.setContentAssistProcessor(elementDeclProcessor, contentType);
                else
                if(contentType == "com.ralnonor.xmlstarttag" || contentType == "com.ralnonor.xmlemptytag")
                    contentAssistant.setContentAssistProcessor(tagProcessor, contentType);
                else
                    contentAssistant.setContentAssistProcessor(defaultProcessor, contentType);
                i++;
            }
            while(true);
        }
        contentAssistant.setProposalPopupOrientation(ContentAssistant.PROPOSAL_OVERLAY);
        contentAssistant.setContextInformationPopupOrientation(ContentAssistant.CONTEXT_INFO_ABOVE);
        // Context information popups get an RGB 150,150,0 background taken from the environment's
        // colour provider.
        contentAssistant.setContextInformationPopupBackground(fEnv.getXMLColorProvider().getColor(new RGB(150, 150, 0)));
        contentAssistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));
        // Stored in the inherited field before resetAssistant is called on it.
        assistant = contentAssistant;
        resetAssistant();
        return contentAssistant;
    }

    /**
     * Only the default partition type gets a prefix, "//"; every other type yields null.
     */
    public String getDefaultPrefix(ISourceViewer sourceViewer, String contentType) {
        return "__dftl_partition_content_type".equals(contentType) ? "//" : null;
    }

    /**
     * A new selector is created on each call, regardless of content type.
     */
    public ITextDoubleClickStrategy getDoubleClickStrategy(ISourceViewer sourceViewer, String contentType) {
        return new XMLDoubleClickSelector();
    }

    /**
     * Each XML content type gets one object serving as both damager and repairer, built by
     * getDamagerRepairer.
     */
    public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
        PresentationReconciler reconciler = new PresentationReconciler();
        int i = XMLConstants.TYPES.length;
        for(int j = 0; j < i; j++) {
            String contentType = XMLConstants.TYPES[j];
            setdr(reconciler, getDamagerRepairer(contentType), contentType);
        }

        return reconciler;
    }

    /**
     * Comment and text partitions use SpecialCaseDamagerRepairer, all other types DamagerRepairer;
     * both wrap the scanner the environment provides for that type.
     */
    private DefaultDamagerRepairer getDamagerRepairer(String contentType) {
        RuleBasedScanner scanner = fEnv.getScannerForType(contentType);
        DefaultDamagerRepairer repairer;
        if(contentType == "com.ralnonor.xmlcomment" || contentType == "com.ralnonor.xmltext")
            repairer = new SpecialCaseDamagerRepairer(scanner);
        else {
            repairer = new DamagerRepairer(scanner);
        }
        return repairer;
    }

    /**
     * The same instance fills both roles so damage and repair of a partition go through one
     * scanner.
     */
    private void setdr(PresentationReconciler reconciler,
                       DefaultDamagerRepairer dr, String contentType) {
        reconciler.setDamager(dr, contentType);
        reconciler.setRepairer(dr, contentType);
    }

    /**
     * A new hover is created on each call, whatever the content type.
     */
    public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
        return new XMLTextHover();
    }

    public int getTabWidth(ISourceViewer sourceViewer) {
        return fTabWidth;
    }

    /**
     * Returns three prefixes in order: a tab, a run of spaces as wide as the tab width, and the
     * empty string.
     */
    public String[] getIndentPrefixes(ISourceViewer sourceViewer, String contentType) {
        int tabWidth = getTabWidth(sourceViewer);
        String prefixes[] = new String[3];
        prefixes[0] = "\t";
        String spaces;
        // The spaces string is rebuilt only when the width differs from the cached one; from the
        // cached 4, a width of 2 builds two spaces and caches width 2, and a later call with 2
        // reuses them.
        if(tabWidth != fCacheWidth) {
            StringBuffer buffer = new StringBuffer();
            for(int j = 0; j < tabWidth; j++)
                buffer.append(' ');

            spaces = fCacheSpaces = buffer.toString();
            fCacheWidth = tabWidth;
        } else {
            spaces = fCacheSpaces;
        }
        prefixes[1] = spaces;
        prefixes[2] = "";
        return prefixes;
    }

    public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
        return XMLConstants.TYPES;
    }

    /**
     * The public creator uses the cut-down form, passing true on to the private factory.
     */
    public IInformationControlCreator getInformationControlCreator(ISourceViewer sourceViewer) {
        return getInformationControlCreator(sourceViewer, true);
    }

    private IInformationControlCreator getInformationControlCreator(ISourceViewer sourceViewer, final boolean cutDown) {
        return new IInformationControlCreator() {
      public IInformationControl createInformationControl(Shell parent) {
        // Scroll bars are added only for the full form (cutDown false); the HTML presenter
        // receives the same flag.
        int style = cutDown ? SWT.NONE : (SWT.V_SCROLL | SWT.H_SCROLL);
        return new DefaultInformationControl(parent, style, new HTMLTextPresenter(cutDown));
      }
        };
    }

    /**
     * Partitions of type com.ralnonor.xmljasp indent with the shared Java strategy; every other
     * type uses the single XMLAutoIndentStrategy instance.
     */
    public IAutoIndentStrategy getAutoIndentStrategy(ISourceViewer sourceViewer, String contentType) {
        if(contentType == "com.ralnonor.xmljasp")
            return fJavaStrategy;
        else
            return XMLAutoIndentStrategy.getStrategy();
    }

    /**
     * A new annotation hover is created on each call.
     */
    public IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer) {
        return new XMLAnnotationHover();
    }

}
