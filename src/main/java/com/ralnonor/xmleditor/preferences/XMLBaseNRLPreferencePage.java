/*
 * Extends the default-schema page with a multi-line text of namespace-to-schema lines stored under
 * the settings' namespace map key. createContents appends it below the base row, and validate
 * layers a format check on the base check. performOk and performDefaults store or restore the text
 * before deferring to the base page.
 */
package com.ralnonor.xmleditor.preferences;

import com.ralnonor.util.Local;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The schemas of documents by namespace: a line "namespace location [prefix]" each, used when a
 * document names no schema location (a relative location is taken from the document's folder),
 * and the schema of documents without a namespace.
 */
public class XMLBaseNRLPreferencePage extends XMLBasePreferencePage {
    private Text fNamespaces;

    public XMLBaseNRLPreferencePage(String key, String label) {
        super(key, label);
    }

    public XMLBaseNRLPreferencePage(String key, String label, String title) {
        super(key, label, title);
    }

    public XMLBaseNRLPreferencePage(String key, String label, String title, ImageDescriptor image) {
        super(key, label, title, image);
    }

    protected String getSchemaLabel() {
        return Local.getString("Schema without namespace:");
    }

    /**
     * Appends below the base page's three-column row; each edit revalidates the whole page, base
     * field included.
     */
    protected Control createContents(Composite parent) {
        Composite composite = (Composite)super.createContents(parent);
        Label label = new Label(composite, SWT.LEFT);
        label.setText(Local.getString("Schemas by namespace (a line each: namespace, schema location, optional prefix):"));
        GridData gd = new GridData();
        gd.horizontalSpan = 3;
        label.setLayoutData(gd);
        fNamespaces = new Text(composite, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = 3;
        gd.heightHint = 120;
        fNamespaces.setLayoutData(gd);
        fNamespaces.setText(getPreferenceStore().getString(fSettings.getNamespaceMapKey()));
        fNamespaces.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                validate();
            }
        });
        return composite;
    }

    protected void validate() {
        super.validate();
        // Skips the line check when the base check already failed, so its message stays, or before
        // the text exists.
        if (!isValid() || fNamespaces == null)
            return;
        // parseNamespaceMap returns null when a non-blank line has fewer than two or more than
        // three words, e.g. "urn:a a.xsd p q"; blank lines are allowed.
        if (XMLSchemaSettings.parseNamespaceMap(fNamespaces.getText()) == null)
            setMessages(Local.getString("Each line needs a namespace, a schema location and an optional prefix"), null);
    }

    public boolean performOk() {
        // Stored trimmed; the base page then stores its schema field.
        getPreferenceStore().setValue(fSettings.getNamespaceMapKey(), fNamespaces.getText().trim());
        return super.performOk();
    }

    protected void performDefaults() {
        // Setting the text fires its modify listener, so the page revalidates.
        fNamespaces.setText(getPreferenceStore().getDefaultString(fSettings.getNamespaceMapKey()));
        super.performDefaults();
    }
}
