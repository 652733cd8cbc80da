/*
 * Preference page with three checkboxes for the outline: synchronize it on edit or selection
 * change, show the value of an element's first attribute, and show the first few words of its
 * text. createContents reads each current value from the page's store and keeps it as the initial
 * snapshot. performOk writes the checkbox states back to the store. performDefaults loads the
 * store defaults into the checkboxes only, and performCancel restores the snapshot. validate never
 * reports an error, so the page is always valid.
 */
package com.ralnonor.xmleditor.preferences;

import com.ralnonor.util.Local;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class XMLOutlinePreferencePage extends ValidatingPreferencePage {
    private boolean fInitialShowText;
    private Button fShowTextButton;
    private Button fSyncButton;
    private Button fShowButton;
    /**
     * The fInitial fields are set in createContents rather than init, and performCancel resets the
     * checkboxes to them.
     */
    private boolean fInitialSync;
    private boolean fInitialShow;

    @Override
    protected Control createContents(Composite parent) {
        IPreferenceStore store = getPreferenceStore();
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginHeight = 5;
        layout.marginWidth = 0;
        composite.setLayout(layout);

        fSyncButton = new Button(composite, SWT.CHECK);
        GridData gd = new GridData();
        gd.horizontalSpan = 2;
        gd.verticalAlignment = GridData.BEGINNING;
        fSyncButton.setLayoutData(gd);
        fSyncButton.setText(Local.getString("pref_Synchronize_outline_on_edit_or_selection_change_1"));
        // Each initial value is read straight from the store as its checkbox is built.
        fInitialSync = store.getBoolean("com.ralnonor.xmleditor.syncoutline");
        fSyncButton.setSelection(fInitialSync);

        ValidatingPreferencePage.insertSpacer(composite, 2);

        fShowButton = new Button(composite, SWT.CHECK);
        gd = new GridData();
        gd.horizontalSpan = 2;
        gd.verticalAlignment = GridData.BEGINNING;
        fShowButton.setLayoutData(gd);
        fShowButton.setText(Local.getString("Show value of first attribute in outline")); //$NON-NLS-1$
        fInitialShow = store.getBoolean("com.ralnonor.xmleditor.showattr");
        fShowButton.setSelection(fInitialShow);

        fShowTextButton = new Button(composite, SWT.CHECK);
        gd = new GridData();
        gd.horizontalSpan = 2;
        gd.verticalAlignment = GridData.BEGINNING;
        fShowTextButton.setLayoutData(gd);
        fShowTextButton.setText(Local.getString("Show first few words of text in outline")); //$NON-NLS-1$
        fInitialShowText = store.getBoolean("com.ralnonor.xmleditor.showtext");
        fShowTextButton.setSelection(fInitialShowText);

        ValidatingPreferencePage.insertSpacer(composite, 2);

        // Tab traversal reaches the three checkboxes in order.
        composite.setTabList(new Control[] { fSyncButton, fShowButton, fShowTextButton });

        return composite;
    }

    /**
     * No input on this page can be invalid, so validation only clears messages.
     */
    @Override
    protected void validate() {
        setMessages(null, null);
    }

    @Override
    public boolean performOk() {
        IPreferenceStore pstore = getPreferenceStore();
        // The store is written only here; the checkbox states count as saved once this runs.
        pstore.setValue("com.ralnonor.xmleditor.syncoutline", fSyncButton.getSelection());
        pstore.setValue("com.ralnonor.xmleditor.showattr", fShowButton.getSelection());
        pstore.setValue("com.ralnonor.xmleditor.showtext", fShowTextButton.getSelection());
        return super.performOk();
    }

    /**
     * With this empty override, Apply stores nothing; only OK saves the checkboxes.
     */
    @Override
    protected void performApply() {
    }

    /**
     * Shows the store defaults in the checkboxes without writing them; they are saved only if OK
     * follows.
     */
    @Override
    protected void performDefaults() {
        IPreferenceStore pstore = getPreferenceStore();
        fSyncButton.setSelection(pstore.getDefaultBoolean("com.ralnonor.xmleditor.syncoutline"));
        fShowButton.setSelection(pstore.getDefaultBoolean("com.ralnonor.xmleditor.showattr"));
        fShowTextButton.setSelection(pstore.getDefaultBoolean("com.ralnonor.xmleditor.showtext"));
        super.performDefaults();
    }

    @Override
    public boolean performCancel() {
        // Restores the values read when the page was built, discarding unsaved changes.
        fSyncButton.setSelection(fInitialSync);
        fShowButton.setSelection(fInitialShow);
        fShowTextButton.setSelection(fInitialShowText);
        return super.performCancel();
    }
}
