package com.ralnonor.xmleditor.preferences;

import com.ralnonor.xmleditor.XMLPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * A page on the plugin's preference store that checks its fields: validate reports through
 * setMessages, and an error keeps the page from being OKed. It runs once the controls exist.
 */
public abstract class ValidatingPreferencePage extends PreferencePage implements
        IWorkbenchPreferencePage {

    public ValidatingPreferencePage() {
    }

    public ValidatingPreferencePage(String title) {
        super(title);
    }

    public ValidatingPreferencePage(String title, ImageDescriptor image) {
        super(title, image);
    }

    public void init(IWorkbench workbench) {
    }

    protected IPreferenceStore doGetPreferenceStore() {
        return XMLPlugin.getDefault().getPreferenceStore();
    }

    public void createControl(Composite parent) {
        super.createControl(parent);
        validate();
    }

    protected abstract void validate();

    /**
     * An error marks the page invalid. A warning alone does not.
     */
    public void setMessages(String error, String warning) {
        setErrorMessage(error);
        setMessage(warning);
        setValid(error == null);
    }

    /**
     * An empty row spanning span columns of a GridLayout.
     */
    public static void insertSpacer(Composite parent, int span) {
        Label spacer = new Label(parent, SWT.NONE);
        GridData gd = new GridData();
        gd.horizontalSpan = span;
        gd.heightHint = 5;
        spacer.setLayoutData(gd);
    }
}
