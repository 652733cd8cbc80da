package com.ralnonor.xmleditor.actions;

import com.ralnonor.license.LicenseServer;
import com.ralnonor.util.Local;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The PRO licence prompt.
 */
public class VersionAction {

    /**
     * Asks for a PRO licence key and has the licence server check it; says whether it was
     * accepted. Runs on the UI thread.
     */
    public static void promptForLicense() {
        Shell shell = Display.getCurrent().getActiveShell();
        InputDialog dialog = new InputDialog(shell, Local.getString("PRO License"),
                Local.getString("Enter your PRO license key:"), "", null);
        if (dialog.open() != Window.OK)
            return;
        if (LicenseServer.check(dialog.getValue().trim()))
            MessageDialog.openInformation(shell, Local.getString("PRO License"), Local.getString("The license key was accepted."));
        else
            MessageDialog.openError(shell, Local.getString("PRO License"), Local.getString("The license key was not accepted."));
    }
}
