/*
 * Builds a three-column row of label, schema text and Browse button on the plugin's preference
 * store, taking its keys from an XMLSchemaSettings built from the key prefix. Each edit of the
 * text reruns validate, which sets or clears the page's error through setMessages. performOk
 * stores the trimmed text, and performDefaults reloads the stored default. Subclasses add rows to
 * the composite returned here and chain their checks after this validate.
 */
package com.ralnonor.xmleditor.preferences;

import com.ralnonor.util.Local;
import com.ralnonor.util.Misc;
import com.ralnonor.xmleditor.wizards.WizardUtils;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The default schema of one kind, as XMLSchemaSettings(key) stores it: files that follow the
 * preferences are validated with it. Empty means none; otherwise an absolute URL.
 */
public class XMLBasePreferencePage extends ValidatingPreferencePage {
    /**
     * Supplies the preference keys; shared with subclasses, which store their own settings under
     * its other keys.
     */
    protected final XMLSchemaSettings fSettings;
    protected final String fLabel;
    private Text fSchema;

    public XMLBasePreferencePage(String key, String label) {
        fSettings = new XMLSchemaSettings(key);
        fLabel = label;
    }

    public XMLBasePreferencePage(String key, String label, String title) {
        super(title);
        fSettings = new XMLSchemaSettings(key);
        fLabel = label;
    }

    public XMLBasePreferencePage(String key, String label, String title, ImageDescriptor image) {
        super(title, image);
        fSettings = new XMLSchemaSettings(key);
        fLabel = label;
    }

    protected String getSchemaLabel() {
        return Local.format("Default {0} schema:", fLabel);
    }

    /**
     * Three columns: label, text and Browse.
     */
    protected Control createContents(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        layout.marginHeight = 5;
        layout.marginWidth = 0;
        composite.setLayout(layout);

        new Label(composite, SWT.LEFT).setText(getSchemaLabel());
        fSchema = new Text(composite, SWT.SINGLE | SWT.BORDER);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.widthHint = 250;
        fSchema.setLayoutData(gd);
        fSchema.setText(getPreferenceStore().getString(fSettings.getSchemaKey()));
        Button browse = new Button(composite, SWT.PUSH);
        browse.setText(Local.getString("Browse"));
        browse.addSelectionListener(new WizardUtils.BrowseButtonListener(fSchema, parent.getShell(), true));
        fSchema.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                validate();
            }
        });
        return composite;
    }

    protected void validate() {
        // Trimmed as performOk stores it, so surrounding spaces never cause an error; empty text
        // is accepted and means no schema.
        String schema = fSchema.getText().trim();
        // A valid value clears both messages and marks the page valid, which
        // XMLBaseNRLPreferencePage tests with isValid before its own check.
        if (schema.length() > 0 && !Misc.isAbsolute(schema))
            setMessages(Local.getString("The schema must be an absolute URL"), null);
        else
            setMessages(null, null);
    }

    public boolean performOk() {
        // The trimmed value goes under the schema key, which XMLSchemaSettings.getSchema reads for
        // files set to follow the preferences.
        getPreferenceStore().setValue(fSettings.getSchemaKey(), fSchema.getText().trim());
        return super.performOk();
    }

    protected void performDefaults() {
        // setText fires the modify listener, so the defaults are revalidated.
        fSchema.setText(getPreferenceStore().getDefaultString(fSettings.getSchemaKey()));
        super.performDefaults();
    }
}
