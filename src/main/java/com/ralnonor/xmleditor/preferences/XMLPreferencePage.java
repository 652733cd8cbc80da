/*
 * Top-level page that shows only an empty two-column composite with the same margins as the other
 * pages. validate just clears any message, so the page is always valid and saves nothing.
 */
package com.ralnonor.xmleditor.preferences;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class XMLPreferencePage extends ValidatingPreferencePage {
    @Override
    protected Control createContents(Composite parent) {
        IPreferenceStore store = getPreferenceStore();
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginHeight = 5;
        layout.marginWidth = 0;
        composite.setLayout(layout);
        return composite;
    }

    @Override
    protected void validate() {
        setMessages(null, null);
    }
}
