package com.ralnonor.xmleditor;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.source.ISharedTextColors;

/**
 * What the editors of one kind share: preferences, colours and one colouring scanner per
 * partition type. Editors connect on construction and disconnect on dispose.
 */
public interface IEditorEnvironment
{
    public void connect(BaseEditor editor);

    public void disconnect(BaseEditor editor);

    public IPreferenceStore getStore();

    public ISharedTextColors getXMLColorProvider();

    public RuleBasedScanner getScannerForType(String contentType);
}
