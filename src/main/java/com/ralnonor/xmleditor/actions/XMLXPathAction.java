/*
 * Evaluates an XPath expression the user types. run asks for the expression with an input dialog;
 * evaluate loads one evaluator object that serves as both checker and runner; ResultsDialog lists
 * the returned rows in a table. The expression is kept in a static field, so the next dialog in
 * any editor starts with it. The context node is the start or empty tag that encloses the caret,
 * found through the editor's XML tree.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.util.Local;
import com.ralnonor.xmleditor.XMLConstants;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.partition.XMLNode;
import com.ralnonor.xmleditor.partition.XMLTree;
import com.ralnonor.xmleditor.xpath.ResultImpl;
import com.ralnonor.xmleditor.xpath.XPathChecker;
import com.ralnonor.xmleditor.xpath.XPathRunner;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

/**
 * Editor action that evaluates an XPath expression over the edited XML document, with the
 * element at the caret as the context node and its namespace prefixes in scope, and lists the
 * results or the error.
 */
public class XMLXPathAction implements IEditorActionDelegate {

    /**
     * Class name handed to the plugin's loadInternalClass; the loaded object is cast to both
     * XPathChecker and XPathRunner, so it has to implement both.
     */
    private static final String SAXON7_EVALUATOR =
        "com.ralnonor.xmleditor.xerces.Saxon7Evaluator";

    // Indexed by ResultImpl type.
    private static final String[] KINDS = { "Error", "Element", "Attribute", "Text",
        "Processing instruction", "Comment", "Document", "Namespace", "Value", "Node" };

    private XMLEditor fEditor;
    /**
     * Last expression entered; empty before the first run.
     */
    private static String fExpression = "";

    /**
     * Enablement is recomputed as soon as the editor changes, so the action is greyed out when the
     * editor is not an XMLEditor.
     */
    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        fEditor = targetEditor instanceof XMLEditor ? (XMLEditor) targetEditor : null;
        action.setEnabled(isEnabled());
    }

    public void selectionChanged(IAction action, ISelection selection) {
        action.setEnabled(isEnabled());
    }

    /** Any XML syntax document; not a DTD. */
    private boolean isEnabled() {
        // Every kind except 1 enables the action, provided there is an editor.
        return fEditor != null && fEditor.getEditorKind() != 1;
    }

    public void run(IAction action) {
        if (!isEnabled())
            return;
        Shell shell = fEditor.getSite().getShell();
        // The null validator accepts any text, including an empty expression.
        InputDialog dialog = new InputDialog(shell, Local.getString("XPath"),
                                             Local.getString("Expression:"), fExpression, null);
        if (dialog.open() != Window.OK)
            return;
        // Saved before evaluating, so an expression that fails is still offered next time.
        fExpression = dialog.getValue();
        // Casts the editor's selection to a text selection; its offset is the caret, or the start
        // of the selected range.
        int offset = ((ITextSelection) fEditor.getSelectionProvider().getSelection()).getOffset();
        new ResultsDialog(shell, evaluate(fEditor, fExpression, offset)).open();
    }

    /**
     * Checks the expression against the namespaces in scope at offset, then evaluates it with the
     * element there as the context node. Returns the ResultImpl rows: the results, or the error.
     */
    public static List evaluate(XMLEditor editor, String expression, int offset) {
        Object evaluator = XMLPlugin.getDefault().loadInternalClass(SAXON7_EVALUATOR);
        XMLNode current = contextNode(editor, offset);
        // The namespace check needs a context element. When there is none, because the document is
        // empty or the caret is outside the root, the expression goes straight to the runner with
        // a null context.
        if (current != null) {
            List errors = ((XPathChecker) evaluator).check(expression, current);
            // Error rows have the same ResultImpl form as results, so the dialog shows them the
            // same way.
            if (!errors.isEmpty())
                return errors;
        }
        return ((XPathRunner) evaluator).evaluate(expression, editor, current);
    }

    /** The start tag of the element whose tag or content holds offset, or null outside the root. */
    private static XMLNode contextNode(XMLEditor editor, int offset) {
        XMLTree tree = editor.getXMLTree();
        int length = editor.getDocument().getLength();
        // Null when no tree is available or the document is empty.
        if (tree == null || length == 0)
            return null;
        // Clamped to the last character so that a caret at the very end of the text still finds a
        // node; length - 1 is at least 0 here.
        XMLNode node = tree.findExactNode(Math.min(offset, length - 1));
        // Walks up from whatever node lies there until it meets a start or empty tag; the walk
        // ends in null when no such tag encloses the offset.
        while (node != null && node.getType() != XMLConstants.XML_START_TAG
               && node.getType() != XMLConstants.XML_EMPTY_TAG)
            node = node.getParent();
        return node;
    }

    /**
     * Read-only table of the evaluation rows, with a single OK button.
     */
    private static class ResultsDialog extends Dialog {
        private List fResults;

        ResultsDialog(Shell shell, List results) {
            super(shell);
            fResults = results;
            // RESIZE is added to the default style so that long values can be read by enlarging
            // the window.
            setShellStyle(getShellStyle() | SWT.RESIZE);
        }

        protected void configureShell(Shell shell) {
            super.configureShell(shell);
            shell.setText(Local.getString("XPath results"));
        }

        protected Control createDialogArea(Composite parent) {
            Composite c = (Composite) super.createDialogArea(parent);
            Table table = new Table(c, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
            table.setHeaderVisible(true);
            GridData gd = new GridData(GridData.FILL_BOTH);
            gd.heightHint = 250;
            gd.widthHint = 500;
            table.setLayoutData(gd);
            String[] headers = { "Kind", "Name", "Value" };
            for (int i = 0; i < headers.length; i++)
                new TableColumn(table, SWT.LEFT).setText(Local.getString(headers[i]));
            for (Iterator it = fResults.iterator(); it.hasNext(); ) {
                ResultImpl r = (ResultImpl) it.next();
                // Type 0 is an error row, so the Name column shows the error's column number
                // instead of a name.
                String name = r.getType() == 0
                    ? Local.format("Column {0}", String.valueOf(r.getColumn())) : r.getName();
                // The type indexes KINDS directly, so it must lie in 0..9.
                new TableItem(table, SWT.NONE).setText(new String[] {
                    Local.getString(KINDS[r.getType()]), name, r.getValue() });
            }
            // Columns are packed after the rows are added, so each one fits its widest entry.
            for (int i = 0; i < headers.length; i++)
                table.getColumn(i).pack();
            return c;
        }

        protected void createButtonsForButtonBar(Composite parent) {
            // Overridden so that the button bar has only an OK button instead of the default OK
            // and Cancel.
            createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        }
    }
}
