package com.ralnonor.xmleditor.actions;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * A message with a single OK button, over the active shell. Must be made on the UI thread.
 */
public class OkDialog extends MessageDialog {
    public OkDialog(String title, String message) {
        super(Display.getCurrent().getActiveShell(), title, null, message, INFORMATION,
                new String[] { IDialogConstants.OK_LABEL }, 0);
    }
}
