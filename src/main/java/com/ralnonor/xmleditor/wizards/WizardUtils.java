package com.ralnonor.xmleditor.wizards;

import com.ralnonor.util.Misc;
import com.ralnonor.xmleditor.XMLConstants;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.PlatformUI;

public class WizardUtils {
    private static final String[] EXTENSIONS = {"xml", "dtd", "rng", "rnc", "xsd", "xsl", "xslt"};
    private static final int[] KINDS = {0, 1, 2, 3, 4, 6, 6};

    /**
     * The editor for a file name or URI: this plug-in's editor for its extensions, else the
     * workbench's default editor for the name, else null.
     */
    public static String getEditorId(String fileName) {
        String name = Misc.getName(fileName.replaceFirst("[?#].*", ""));
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        for (int i = 0; i < EXTENSIONS.length; i++) {
            if (EXTENSIONS[i].equals(ext))
                return XMLConstants.kindToId(KINDS[i]);
        }
        IEditorDescriptor desc = PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor(name);
        return desc == null ? null : desc.getId();
    }

    /**
     * Browse button: a file chosen in a file dialog goes into the text, as a file URL when asUrl
     * is set (a SYSTEM id), else as a path.
     */
    public static class BrowseButtonListener implements SelectionListener {
        private final Text fText;
        private final Shell fShell;
        private final boolean fAsUrl;

        public BrowseButtonListener(Text text, Shell shell, boolean asUrl) {
            fText = text;
            fShell = shell;
            fAsUrl = asUrl;
        }

        public void widgetSelected(SelectionEvent e) {
            FileDialog dialog = new FileDialog(fShell, SWT.OPEN);
            String path = dialog.open();
            if (path != null)
                fText.setText(fAsUrl ? Misc.absPathToUrl(path) : path);
        }

        public void widgetDefaultSelected(SelectionEvent e) {
            widgetSelected(e);
        }
    }
}
