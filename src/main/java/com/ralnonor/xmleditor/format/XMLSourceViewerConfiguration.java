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

/**
 * Viewer setup for the XML partition types: content assist, coloring, hovers, indent prefixes and
 * auto-indent, chosen per type.
 */
public class XMLSourceViewerConfiguration extends BaseSourceViewerConfiguration {

    private DamagerRepairer fDr;
    private SpecialCaseDamagerRepairer fSpecialDr;
    /**
     * fCacheSpaces always holds exactly fCacheWidth spaces, starting at four.
     */
    private int fCacheWidth = 4;
    private String fCacheSpaces = "    ";
    /**
     * One Java auto-indent strategy is shared by every configuration.
     */
    private static JavaAutoIndentStrategy fJavaStrategy;

    static {
        fJavaStrategy = new JavaAutoIndentStrategy();
    }

    public XMLSourceViewerConfiguration(IEditorEnvironment ienveditor, int i) {
        super(ienveditor, i);
    }

    public IContentAssistant getContentAssistant(ISourceViewer isourceviewer)
    {
        ContentAssistant contentassistant;
        label0:
        {
            // Five processors that differ only in the two character sets they are built with; the
            // loop below maps them to partition types.
            contentassistant = new ContentAssistant();
            XMLContentAssistProcessor xmlcontentassistprocessor = new XMLContentAssistProcessor(new char[] {
                '&', '%', '\'', '"'
            }
            , new char[] {
                '>'
            }
            );
            XMLContentAssistProcessor xmlcontentassistprocessor1 = new XMLContentAssistProcessor(new char[] {
                '&', '%', '/', '\'', '"', ' '
            }
            , new char[] {
                '>'
            }
            );
            XMLContentAssistProcessor xmlcontentassistprocessor2 = new XMLContentAssistProcessor(new char[] {
                '<'
            }
            , new char[0]);
            XMLContentAssistProcessor xmlcontentassistprocessor3 = new XMLContentAssistProcessor(new char[] {
                '(', '|', ','
            }
            , new char[0]);
            XMLContentAssistProcessor xmlcontentassistprocessor4 = new XMLContentAssistProcessor(new char[0], new char[0]);
            // The default partition type gets the first processor, like any type not singled out
            // below.
            contentassistant.setContentAssistProcessor(xmlcontentassistprocessor, "__dftl_partition_content_type");
            int i = 0;
            do
            {
                // Every entry of XMLConstants.TYPES gets a processor; the block is left after the
                // last one.
                if(i >= XMLConstants.TYPES.length)
                    break label0;
                String s = XMLConstants.TYPES[i];
                if(s == "com.ralnonor.xmltext")
                    contentassistant.setContentAssistProcessor(xmlcontentassistprocessor2, s);
                else
                if(s == "com.ralnonor.xmlcomment")
                    contentassistant.setContentAssistProcessor(xmlcontentassistprocessor4, s);
                else
                if(s == "com.ralnonor.xmlelement")
                    contentassistant.setContentAssistProcessor(xmlcontentassistprocessor3, s);
                else
                if(s == "com.ralnonor.xmlstarttag" || s == "com.ralnonor.xmlemptytag")
                    contentassistant.setContentAssistProcessor(xmlcontentassistprocessor1, s);
                else
                    contentassistant.setContentAssistProcessor(xmlcontentassistprocessor, s);
                i++;
            }
            while(true);
        }
        contentassistant.setProposalPopupOrientation(10);
        contentassistant.setContextInformationPopupOrientation(20);
        contentassistant.setContextInformationPopupBackground(fEnv.getXMLColorProvider().getColor(new RGB(150, 150, 0)));
        contentassistant.setInformationControlCreator(getInformationControlCreator(isourceviewer));
        // The assistant is stored in the inherited field before resetAssistant runs.
        assistant = contentassistant;
        resetAssistant();
        return contentassistant;
    }

    public String getDefaultPrefix(ISourceViewer isourceviewer, String s) {
        // Only the default partition type has a prefix; every other type gets null.
        return "__dftl_partition_content_type".equals(s) ? "//" : null;
    }

    public ITextDoubleClickStrategy getDoubleClickStrategy(ISourceViewer iSourceviewer, String s) {
        return new XMLDoubleClickSelector();
    }

    public IPresentationReconciler getPresentationReconciler(ISourceViewer isourceviewer) {
        PresentationReconciler presentationreconciler = new PresentationReconciler();
        int i = XMLConstants.TYPES.length;
        // Each configured type gets its own damager-repairer, built anew on every call.
        for(int j = 0; j < i; j++) {
            String s = XMLConstants.TYPES[j];
            setdr(presentationreconciler, getDamagerRepairer(s), s);
        }

        return presentationreconciler;
    }

    private DefaultDamagerRepairer getDamagerRepairer(String s) {
        RuleBasedScanner rulebasedscanner = fEnv.getScannerForType(s);
        Object repairer;
        // Comment and text partitions use the special-case repairer; all other types use the plain
        // one.
        if(s == "com.ralnonor.xmlcomment" || s == "com.ralnonor.xmltext")
            repairer = new SpecialCaseDamagerRepairer(rulebasedscanner);
        else {
            repairer = new DamagerRepairer(rulebasedscanner);
        }
        return ((DefaultDamagerRepairer) (repairer));
    }

    private void setdr(PresentationReconciler presentationreconciler,
                       DefaultDamagerRepairer defaultdamagerrepairer, String s) {
        // The same object serves as both damager and repairer for a type.
        presentationreconciler.setDamager(defaultdamagerrepairer, s);
        presentationreconciler.setRepairer(defaultdamagerrepairer, s);
    }

    public ITextHover getTextHover(ISourceViewer isourceviewer, String s) {
        return new XMLTextHover();
    }

    public int getTabWidth(ISourceViewer isourceviewer) {
        return fTabWidth;
    }

    /**
     * Three prefixes in order: a tab, tab-width spaces, then an empty string. With width 4 that is
     * "\t", "    ", "".
     */
    public String[] getIndentPrefixes(ISourceViewer isourceviewer, String s) {
        int i = getTabWidth(isourceviewer);
        String prefixes[] = new String[3];
        prefixes[0] = "\t";
        String s1;
        // The space string is rebuilt only when the width differs from the cached one; a width of
        // 2 rebuilds and caches "  ".
        if(i != fCacheWidth) {
            StringBuffer stringbuffer = new StringBuffer();
            for(int j = 0; j < i; j++)
                stringbuffer.append(' ');

            s1 = fCacheSpaces = stringbuffer.toString();
            fCacheWidth = i;
        } else {
            s1 = fCacheSpaces;
        }
        prefixes[1] = s1;
        prefixes[2] = "";
        return prefixes;
    }

    public String[] getConfiguredContentTypes(ISourceViewer isourceviewer) {
        return XMLConstants.TYPES;
    }

    public IInformationControlCreator getInformationControlCreator(ISourceViewer isourceviewer) {
        // The public creator always uses the cut-down form.
        return getInformationControlCreator(isourceviewer, true);
    }

    private IInformationControlCreator getInformationControlCreator(ISourceViewer isourceviewer, final boolean cutDown) {
        return new IInformationControlCreator() {
      public IInformationControl createInformationControl(Shell parent) {
        // The cut-down form has no scroll bars; the full form scrolls both ways.
        int style = cutDown ? SWT.NONE : (SWT.V_SCROLL | SWT.H_SCROLL);
        return new DefaultInformationControl(parent, style, new HTMLTextPresenter(cutDown));
      }
        };
    }

    public IAutoIndentStrategy getAutoIndentStrategy(ISourceViewer isourceviewer, String s) {
        // Embedded Java partitions get the Java strategy; every other type gets the shared XML
        // strategy.
        if(s == "com.ralnonor.xmljasp")
            return fJavaStrategy;
        else
            return XMLAutoIndentStrategy.getStrategy();
    }

    public IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer) {
        return new XMLAnnotationHover();
    }

}
