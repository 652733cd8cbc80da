package com.ralnonor.xmleditor;

import com.ralnonor.util.Local;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.editors.text.TextEditorActionContributor;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorExtension;
import org.eclipse.ui.texteditor.RetargetTextEditorAction;
import org.eclipse.ui.texteditor.StatusLineContributionItem;

/**
 * Action bar contributor of the editors: the Open Definition action, bound to the command of the
 * same id and retargeted to the active editor's action, and the status fields that show the
 * "Parsing" and "Validating" states.
 */
public class XMLActionContributor extends TextEditorActionContributor
{
    private static final String OPEN_DEFINITION = "com.ralnonor.xmleditor.open.editor";
    private static final String[] FIELDS = { "Parsing", "Validating" };

    private RetargetTextEditorAction fOpenDeclaration;
    private StatusLineContributionItem[] fStatusFields;
    private IEditorPart fActivePart;

    public XMLActionContributor()
    {
        fOpenDeclaration = new RetargetTextEditorAction(Local.getBundle(), "OpenDefinition.");
        fOpenDeclaration.setText(Local.getString("Open Definition"));
        fOpenDeclaration.setActionDefinitionId(OPEN_DEFINITION);
        fStatusFields = new StatusLineContributionItem[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++)
            fStatusFields[i] = new StatusLineContributionItem(FIELDS[i], true, 12);
    }

    public IAction getOpenDeclarationAction()
    {
        return fOpenDeclaration;
    }

    public void contributeToStatusLine(IStatusLineManager manager)
    {
        super.contributeToStatusLine(manager);
        for (int i = 0; i < fStatusFields.length; i++)
            manager.add(fStatusFields[i]);
    }

    public void setActiveEditor(IEditorPart part)
    {
        super.setActiveEditor(part);
        ITextEditor editor = part instanceof ITextEditor ? (ITextEditor)part : null;
        fOpenDeclaration.setAction(getAction(editor, OPEN_DEFINITION));
        // The fields are shared: the editor that stops being active lets go of them.
        for (int i = 0; i < fStatusFields.length; i++) {
            if (fActivePart instanceof ITextEditorExtension)
                ((ITextEditorExtension)fActivePart).setStatusField(null, FIELDS[i]);
            if (part instanceof ITextEditorExtension)
                ((ITextEditorExtension)part).setStatusField(fStatusFields[i], FIELDS[i]);
        }
        fActivePart = part;
    }

    public void dispose()
    {
        setActiveEditor(null);
        super.dispose();
    }
}
