/*
 * Preference page for the editor's formatting options: tab width, spaces instead of tabs, wrap
 * margin and automatic formatting of long lines. init must run before createContents. It points
 * the page at the plugin's store and snapshots the four current values. initControls copies that
 * snapshot into the widgets both when the page opens and on cancel. Edits to either text field
 * rerun validate, which reports problems through setMessages and so marks the page invalid. Values
 * reach the store only in performOk; performDefaults just refills the widgets from the store's
 * defaults.
 */
package com.ralnonor.xmleditor.preferences;

import com.ralnonor.util.Local;
import com.ralnonor.xmleditor.XMLPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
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
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class XMLFormatPreferencePage extends PreferencePage implements
        IWorkbenchPreferencePage {
    private Button fFlowLong;
    private Button fSpacesForTabs;
    private Text fTabWidth;
    private Text fWrapMargin;
    /**
     * The fInitial fields hold the snapshot taken in init; cancel restores the widgets from them,
     * not from the store.
     */
    private int fInitialWidth;
    private boolean fInitialSpacesForTabs;
    private int fInitialMargin;
    private boolean fInitialFlowLong;

    public XMLFormatPreferencePage() {
    }

    public XMLFormatPreferencePage(String title) {
        super(title);
    }

    public XMLFormatPreferencePage(String title, ImageDescriptor image) {
        super(title, image);
    }

    @Override
    protected Control createContents(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginHeight = 5;
        layout.marginWidth = 0;
        composite.setLayout(layout);

        Label label = new Label(composite, SWT.LEFT);
        label.setText(Local.getString("Tab width:")); //$NON-NLS-1$

        GridData gd = new GridData();
        gd.verticalAlignment = GridData.CENTER;
        gd.horizontalAlignment = GridData.HORIZONTAL_ALIGN_BEGINNING;
        label.setLayoutData(gd);

        fTabWidth = new Text(composite, SWT.LEFT | SWT.BORDER | SWT.SINGLE);
        gd = new GridData();
        gd.horizontalAlignment = GridData.BEGINNING;
        gd.widthHint = 25;
        fTabWidth.setLayoutData(gd);

        fSpacesForTabs = new Button(composite, SWT.LEFT | SWT.CHECK);
        fSpacesForTabs.setText(Local.getString("Use spaces for tabs"));
        gd = new GridData();
        gd.horizontalAlignment = GridData.BEGINNING;
        fSpacesForTabs.setLayoutData(gd);

        ValidatingPreferencePage.insertSpacer(composite, 2);

        label = new Label(composite, SWT.LEFT);
        label.setText(Local.getString("Wrap margin:")); //$NON-NLS-1$

        gd = new GridData();
        gd.verticalAlignment = GridData.CENTER;
        gd.horizontalAlignment = GridData.HORIZONTAL_ALIGN_BEGINNING;
        label.setLayoutData(gd);

        fWrapMargin = new Text(composite, SWT.LEFT | SWT.BORDER | SWT.SINGLE);
        gd = new GridData();
        gd.horizontalAlignment = GridData.BEGINNING;
        gd.widthHint = 25;
        fWrapMargin.setLayoutData(gd);

        fFlowLong = new Button(composite, SWT.LEFT | SWT.CHECK);
        fFlowLong.setText(Local.getString("Automatically format long lines")); //$NON-NLS-1$
        gd = new GridData();
        gd.horizontalAlignment = GridData.BEGINNING;
        fFlowLong.setLayoutData(gd);

        WidthListener wl = new WidthListener();
        // Tab traversal visits the four inputs in order and skips the labels.
        composite.setTabList(new Control[] { fTabWidth, fSpacesForTabs, fWrapMargin, fFlowLong });

        // The controls are filled before the modify listeners are attached, so setting their
        // initial text does not fire validate; validate then runs once explicitly.
        initControls();
        fTabWidth.addModifyListener(wl);
        fWrapMargin.addModifyListener(wl);

        validate();
        // Clearing the messages after validate means the page opens with no message shown and
        // marked valid; the first edit to either field runs validate again.
        setMessages(null, null);
        return composite;
    }

    /**
     * A non-null error marks the page invalid; the warning is shown as the normal message and does
     * not change validity.
     */
    public void setMessages(String error, String warning) {
        setErrorMessage(error);
        setMessage(warning);
        setValid(error == null);
    }

    /**
     * Reruns the whole validation on every change to either text field.
     */
    private class WidthListener implements ModifyListener {

        WidthListener() {
        }

        public void modifyText(ModifyEvent e) {
            validate();
        }
    }

    /**
     * Starts from a valid state and checks tab width first; the wrap margin is checked only if
     * that passed, so at most one error shows. Example: "1" fails the 2..16 range, and "017"
     * parses as 17 and fails too.
     */
    private void validate() {
        setMessages(null, null);

        String txt = fTabWidth.getText();
        if ((txt == null) || (txt.length() == 0))
            setMessages(Local.getString("Must specify tab width"), null); //$NON-NLS-1$
        else {
            // number?
            boolean numeric = true;
            int len = txt.length();
            for (int i = 0; i < len; ++i) {
                char c = txt.charAt(i);
                if (c < '0' || c > '9') {
                    numeric = false;
                    break;
                }
            }
            if (numeric == false)
                setMessages(Local.getString("Only numbers between 2 and 16 allowed"), null); //$NON-NLS-1$
            else {
                // legal range?
                int tabsize = 0;
                // Digit strings that overflow int leave tabsize at 0, so they fail the range
                // check, for example "99999999999".
                try {
                    tabsize = Integer.parseInt(txt);
                } catch (NumberFormatException ex) {
                }
                if (tabsize < 2 || tabsize > 16) {
                    setMessages(Local.getString("Only numbers between 2 and 16 allowed"), null); //$NON-NLS-1$
                    return;
                }
            }
        }

        // isValid is false here exactly when a tab width error was set above.
        if (isValid()) {
            txt = fWrapMargin.getText();
            if ((txt == null) || (txt.length() == 0)) {
                setMessages(Local.getString("Must specify wrap margin"), null); //$NON-NLS-1$
                return;
            }

            // number?
            boolean numeric = true;
            int len = txt.length();
            for (int i = 0; i < len; ++i) {
                char c = txt.charAt(i);
                if (c < '0' || c > '9') {
                    numeric = false;
                    break;
                }
            }
            if (numeric == false) {
                setMessages(Local.getString("Only digits allowed (0=unlimited)"), null); //$NON-NLS-1$
                return;
            }

            // Digits alone can still overflow int: "3000000000" passes the digit loop, but
            // parseInt throws and the too-large message is shown. Zero is accepted.
            numeric = true;
            try {
                Integer.parseInt(txt);
            } catch (NumberFormatException ex) {
                numeric = false;
            }

            if (numeric == false)
                setMessages(Local.getString("Number too large (0=unlimited)"), null); //$NON-NLS-1$
        }
    }

    private void initControls() {
        fTabWidth.setText(Integer.toString(fInitialWidth));
        // Selecting the whole text lets a typed value replace it at once.
        fTabWidth.setSelection(0, fTabWidth.getText().length());

        fSpacesForTabs.setSelection(fInitialSpacesForTabs);

        fWrapMargin.setText(Integer.toString(fInitialMargin));
        fWrapMargin.setSelection(0, fWrapMargin.getText().length());

        fFlowLong.setSelection(fInitialFlowLong);
    }

    /**
     * Reads the store's defaults, not its current values, and writes nothing to the store.
     */
    private void defaultControls() {
        IPreferenceStore store = getPreferenceStore();

        int width = store.getDefaultInt("com.ralnonor.xmleditor.tabwidth");
        fTabWidth.setText(Integer.toString(width));
        fTabWidth.setSelection(0, fTabWidth.getText().length());

        fSpacesForTabs.setSelection(store.getDefaultBoolean("com.ralnonor.xmleditor.spaces"));

        int max = store.getDefaultInt("com.ralnonor.xmleditor.wrapmax");
        fWrapMargin.setText(Integer.toString(max));
        fWrapMargin.setSelection(0, fWrapMargin.getText().length());

        fFlowLong.setSelection(store.getDefaultBoolean("com.ralnonor.xmleditor.flowlong"));
    }

    public void init(IWorkbench workbench) {
        setPreferenceStore(XMLPlugin.getDefault().getPreferenceStore());
        IPreferenceStore store = getPreferenceStore();

        fInitialWidth = store.getInt("com.ralnonor.xmleditor.tabwidth");
        fInitialSpacesForTabs = store.getBoolean("com.ralnonor.xmleditor.spaces");
        fInitialMargin = store.getInt("com.ralnonor.xmleditor.wrapmax");
        fInitialFlowLong = store.getBoolean("com.ralnonor.xmleditor.flowlong");
    }

    public boolean performOk() {
        IPreferenceStore pstore = getPreferenceStore();
        // setValid(false) from validate disables OK in the preference dialog, so parseInt here
        // sees text that passed validation.
        pstore.setValue("com.ralnonor.xmleditor.tabwidth", Integer.parseInt(fTabWidth.getText()));
        pstore.setValue("com.ralnonor.xmleditor.spaces", fSpacesForTabs.getSelection());
        pstore.setValue("com.ralnonor.xmleditor.wrapmax", Integer.parseInt(fWrapMargin.getText()));
        pstore.setValue("com.ralnonor.xmleditor.flowlong", fFlowLong.getSelection());
        return super.performOk();
    }

    /**
     * With this empty override, Apply stores nothing; only performOk writes values.
     */
    protected void performApply() {
    }

    protected void performDefaults() {
        defaultControls();
        super.performDefaults();
    }

    /**
     * Restores the widgets from the init snapshot, discarding unsaved edits.
     */
    public boolean performCancel() {
        initControls();
        return super.performCancel();
    }
}
