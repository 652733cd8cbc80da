/*
 * Runs an XSLT transform from the editor. run asks in a modal dialog for the other document's URI,
 * the parameters and the engine, then parses the parameters with makeArguments, passes them to
 * transform and opens what comes back with openResults. The dialog writes its answers into static
 * fields only when OK is pressed, so every instance of the action shares them and they prefill the
 * next dialog. Kind 6 uses the second URI slot and kind 0 the first, so each kind remembers its
 * own URI.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.util.Local;
import com.ralnonor.xmleditor.XMLConstants;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.validate.BuiltinTransformerShell;
import com.ralnonor.xmleditor.validate.ITransformResult;
import com.ralnonor.xmleditor.validate.JavaxTransformerShell;

import java.util.ArrayList;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/**
 * Editor action that runs an XSLT transform on the edited document: an XML document (kind 0) with
 * a stylesheet, or a stylesheet (kind 6) on an input document, the other document named by a URI
 * relative to the edited file. Each result opens in an XML editor.
 */
public class XMLTransformAction implements IEditorActionDelegate {

    /**
     * The editor the action was last given, or null when that editor is not an XMLEditor;
     * isEnabled and run both depend on it.
     */
    private XMLEditor fEditor;

    // The last answers, kept for the next run: the URI for kind 0 and for kind 6, the parameters
    // and the engine.
    private static String[] fUris = { "", "" };
    private static String fParams = "";
    /**
     * False by default, so the built-in engine is used until the check box is ticked and
     * confirmed.
     */
    private static boolean fJavax;

    /**
     * Enablement is recomputed as soon as the editor changes, so the action is greyed out for
     * editors that are not XML editors and for other document kinds.
     */
    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        fEditor = targetEditor instanceof XMLEditor ? (XMLEditor) targetEditor : null;
        action.setEnabled(isEnabled());
    }

    /**
     * Enablement depends only on the editor and not on the selection, so this only refreshes it.
     */
    public void selectionChanged(IAction action, ISelection selection) {
        action.setEnabled(isEnabled());
    }

    /**
     * Only kinds 0 and 6 can be transformed; run maps kind 6 to URI slot 1 and kind 0 to slot 0.
     */
    private boolean isEnabled() {
        return fEditor != null && (fEditor.getEditorKind() == 0 || fEditor.getEditorKind() == 6);
    }

    public void run(IAction action) {
        // Checked again because fEditor may be null or of another kind by the time run is reached.
        if (!isEnabled())
            return;
        Shell shell = fEditor.getSite().getShell();
        // Index into fUris and the choice of field label: 1 when a stylesheet is edited, where the
        // field asks for the input document, and 0 when an XML document is edited, where it asks
        // for the stylesheet.
        int which = fEditor.getEditorKind() == 6 ? 1 : 0;
        // Cancelling leaves the remembered answers unchanged, since only okPressed stores them.
        if (new ArgumentsDialog(shell, which).open() != Window.OK)
            return;
        TransformArguments args;
        try {
            // Reads the values okPressed just stored, because a JFace dialog's widgets are
            // disposed once it closes.
            args = makeArguments(fUris[which], fParams);
        }
        catch (IllegalArgumentException e) {
            // A malformed parameter stops the run before any transform starts, and the exception
            // message names the offending pair.
            MessageDialog.openError(shell, Local.getString("Transform problems"), e.getMessage());
            return;
        }
        ITransformResult[] results = transform(fEditor, args, fJavax);
        // A null result and an empty array both count as no output.
        if (results != null && results.length > 0)
            openResults(fEditor, args, results);
        else if (!fJavax)
            // The JAXP engine shows its problems itself.
            MessageDialog.openError(shell, Local.getString("Transform problems"),
                                    Local.getString("The transform produced no output."));
    }

    /**
     * params holds name=value pairs separated by white space. Throws IllegalArgumentException
     * for a pair without a name.
     */
    public static TransformArguments makeArguments(String uri, String params) {
        TransformArguments args = new TransformArguments();
        // The URI is only trimmed; an empty one is passed on as it is.
        args.inputUri = uri.trim();
        // Splitting blank text gives one empty element, which the loop skips. For example, " a=1
        // b=x=y " gives "a=1" and "b=x=y", which become (a, 1) and (b, x=y), because only the
        // first '=' separates name from value.
        String[] pairs = params.trim().split("\\s+");
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].length() == 0)
                continue;
            int eq = pairs[i].indexOf('=');
            // eq is -1 for "abc" and 0 for "=abc", and both are rejected; a pair such as "a=" is
            // accepted with an empty value.
            if (eq <= 0)
                throw new IllegalArgumentException(Local.format("Not a name=value parameter: {0}", pairs[i]));
            // params stays null when no pair is given, so anything reading args.params must allow
            // null.
            if (args.params == null)
                args.params = new ArrayList();
            args.params.add(new TransformArguments.Param(pairs[i].substring(0, eq),
                                                         pairs[i].substring(eq + 1)));
        }
        return args;
    }

    /** Runs the JAXP engine when javax is true, else the built-in one. May return null. */
    public static ITransformResult[] transform(XMLEditor editor, TransformArguments args,
                                               boolean javax) {
        if (javax)
            return new JavaxTransformerShell().transform(editor, args, editor.getResourceWatcherCallback());
        return new BuiltinTransformerShell().transform(editor, args, editor.getResourceWatcherCallback());
    }

    /**
     * Opens each result in an XML editor, named after the transformed document with the
     * extension "out.xml", or after its own system id when it has one.
     */
    public static void openResults(XMLEditor editor, TransformArguments args,
                                   ITransformResult[] results) {
        // For a stylesheet, the transformed document is the input URI typed in the dialog; for an
        // XML document, it is the edited file itself.
        String input = editor.getEditorKind() == 6 ? args.inputUri : editor.getUrl();
        IWorkbenchPage page = editor.getSite().getPage();
        for (int i = 0; i < results.length; i++) {
            String id = results[i].getSystemId();
            // Results without a system id all derive their name from the same input, so several of
            // them get the same name.
            String name = XMLConvertToAction.getName(id != null ? id : XMLConvertToAction.deriveUri(input, "out.xml"));
            // The same name fills both name arguments of Storage, and UTF-8 is passed as the
            // encoding.
            Storage s = new Storage(results[i].getContents(), name, name, "UTF-8");
            try {
                // Each result opens with the editor id for kind 0; if one fails to open, the
                // failure is logged and the loop goes on to the next.
                page.openEditor(s, XMLConstants.kindToId(0));
            }
            catch (PartInitException e) {
                XMLPlugin.log(e);
            }
        }
    }

    /**
     * Reads the static answers to prefill its widgets and writes them back only in okPressed.
     */
    private static class ArgumentsDialog extends Dialog {
        /**
         * 0 or 1; it selects both the fUris slot and the URI label.
         */
        private int fWhich;
        private Text fUriText;
        private Text fParamsText;
        private Button fJavaxButton;

        ArgumentsDialog(Shell shell, int which) {
            super(shell);
            fWhich = which;
        }

        protected void configureShell(Shell shell) {
            super.configureShell(shell);
            shell.setText(Local.getString("Transform"));
        }

        protected Control createDialogArea(Composite parent) {
            // The area returned by the parent uses a GridLayout, so setting two columns puts each
            // label beside its text field.
            Composite c = (Composite) super.createDialogArea(parent);
            ((GridLayout) c.getLayout()).numColumns = 2;
            fUriText = field(c, fWhich == 1 ? "Input document:" : "Stylesheet:", fUris[fWhich]);
            fParamsText = field(c, "Parameters (name=value ...):", fParams);
            fJavaxButton = new Button(c, SWT.CHECK);
            fJavaxButton.setText(Local.getString("Use the JAXP transformer instead of the built-in one"));
            fJavaxButton.setSelection(fJavax);
            GridData gd = new GridData();
            // The check box spans both columns so that it sits on its own row below the fields.
            gd.horizontalSpan = 2;
            fJavaxButton.setLayoutData(gd);
            return c;
        }

        /**
         * Adds one label and one text field as a row of the two-column grid; the label is
         * localized, the value is not.
         */
        private Text field(Composite c, String label, String value) {
            new Label(c, SWT.NONE).setText(Local.getString(label));
            Text text = new Text(c, SWT.BORDER);
            text.setText(value);
            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            // Preferred width in pixels; FILL_HORIZONTAL lets the field grow with the dialog.
            gd.widthHint = 300;
            text.setLayoutData(gd);
            return text;
        }

        protected void okPressed() {
            // Read here, before super.okPressed closes the dialog and its widgets are disposed.
            fUris[fWhich] = fUriText.getText();
            fParams = fParamsText.getText();
            fJavax = fJavaxButton.getSelection();
            super.okPressed();
        }
    }
}
