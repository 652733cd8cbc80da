package com.ralnonor.xmleditor;

import java.util.HashMap;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.editors.text.EditorsUI;

/**
 * An editor environment whose scanners colour each partition type in the default colour.
 * Subclasses give the types their colours and rules through createScanner. The scanners are
 * created on first use and dropped when the last editor disconnects.
 */
public class BaseEditorEnvironment implements IEditorEnvironment
{
    private final HashMap fScanners = new HashMap();
    private int fEditors;

    public synchronized void connect(BaseEditor editor)
    {
        fEditors++;
    }

    public synchronized void disconnect(BaseEditor editor)
    {
        if (--fEditors <= 0) {
            fEditors = 0;
            fScanners.clear();
        }
    }

    public IPreferenceStore getStore()
    {
        return XMLPlugin.getDefault().getPreferenceStore();
    }

    public ISharedTextColors getXMLColorProvider()
    {
        return EditorsUI.getSharedTextColors();
    }

    public synchronized RuleBasedScanner getScannerForType(String contentType)
    {
        RuleBasedScanner scanner = (RuleBasedScanner)fScanners.get(contentType);
        if (scanner == null) {
            scanner = createScanner(contentType);
            fScanners.put(contentType, scanner);
        }
        return scanner;
    }

    /** A scanner answering one token, in the default colour, for the whole partition. */
    protected RuleBasedScanner createScanner(String contentType)
    {
        RuleBasedScanner scanner = new RuleBasedScanner();
        scanner.setDefaultReturnToken(new Token(new TextAttribute(null)));
        return scanner;
    }

    /** A token drawn in the given colour. */
    protected IToken token(RGB rgb)
    {
        return new Token(new TextAttribute(getXMLColorProvider().getColor(rgb)));
    }
}
