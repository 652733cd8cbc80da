/*
 * Opens a workspace book.dtd in DTDDesignEditor and drives the design page only through its SWT
 * widgets. Helpers find controls by recursive search, switch to the Design tab, type into the show
 * field, and send key and menu events straight to listeners with notifyListeners. Input dialogs
 * are answered by a runnable queued before the dialog opens. Selection is read back from the
 * graphic editor's memento items as a name@position path, and the text page's content shows what
 * each design edit wrote. showDesign must run before show, keys or menu, because it sets the
 * canvas they use.
 */
package com.ralnonor.xmleditor.design;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnonor.xmleditor.XMLConstants;
import com.ralnonor.xmleditor.partition.IAbstractDocument;
import com.ralnonor.xmleditor.partition.XMLNode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INavigationLocation;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The design editor of a workspace .dtd, driven through its widgets: the Design tab, the show
 * field, arrow keys and the context menu.
 */
public class DTDDesignEditorUITest
{
    /**
     * book holds title and then chapter+, chapter holds title and then para*, and book also has a
     * required ID attribute. The edits below are checked against this exact text.
     */
    private static final String DTD = "<!ELEMENT book (title, chapter+)>\n<!ATTLIST book id ID #REQUIRED>\n"
        + "<!ELEMENT chapter (title, para*)>\n<!ELEMENT title (#PCDATA)>\n<!ELEMENT para (#PCDATA)>\n";

    private IProject fProject;
    private IWorkbenchPage fPage;
    private DTDDesignEditor fEditor;
    private Canvas fCanvas;

    @BeforeEach
    public void setUp() throws Exception
    {
        fProject = ResourcesPlugin.getWorkspace().getRoot().getProject("design-ui");
        // create throws if the project exists; tearDown's delete ensures it does not.
        fProject.create(null);
        fProject.open(null);
        IFile file = fProject.getFile("book.dtd");
        file.create(new ByteArrayInputStream(DTD.getBytes(StandardCharsets.UTF_8)), true, null);
        fPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        // Opened with the default editor for .dtd, which the cast requires to be DTDDesignEditor.
        fEditor = (DTDDesignEditor)IDE.openEditor(fPage, file);
    }

    @AfterEach
    public void tearDown() throws Exception
    {
        fPage.closeAllEditors(false);
        fProject.delete(true, null);
    }

    /**
     * Searches depth first, testing a control before its children, and returns the first match or
     * null when there is none.
     */
    private static Control find(Control control, Predicate<Control> test)
    {
        if (test.test(control))
            return control;
        if (control instanceof Composite)
            for (Control child : ((Composite)control).getChildren()) {
                Control found = find(child, test);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Clicks the Design tab; answers the design page. */
    private Control showDesign()
    {
        // The folder is identified by having exactly two tabs with the second labelled "Design".
        CTabFolder folder = (CTabFolder)find(fEditor.getSite().getShell(),
            c -> c instanceof CTabFolder && ((CTabFolder)c).getItemCount() == 2 && ((CTabFolder)c).getItem(1).getText().equals("Design"));
        // SWT's setSelection does not send a selection event, so one is sent by hand for the
        // editor to switch its active page.
        folder.setSelection(1);
        Event event = new Event();
        event.item = folder.getItem(1);
        folder.notifyListeners(SWT.Selection, event);
        // The canvas is cached for keys and menu, so those only work after this call.
        fCanvas = (Canvas)find(folder.getItem(1).getControl(), c -> c instanceof Canvas);
        return folder.getItem(1).getControl();
    }

    /**
     * The show field is the Text under the canvas's grandparent. Setting its text selects the
     * matching element, so "chap" selects chapter.
     */
    private void show(String name)
    {
        ((Text)find(fCanvas.getParent().getParent(), c -> c instanceof Text)).setText(name);
    }

    /**
     * Each code becomes a KeyDown event sent to the canvas's listeners, with no real keyboard
     * input.
     */
    private void keys(int... codes)
    {
        for (int code : codes) {
            Event event = new Event();
            event.keyCode = code;
            fCanvas.notifyListeners(SWT.KeyDown, event);
        }
    }

    private void menu(String... labels)
    {
        Menu menu = fCanvas.getMenu();
        for (String label : labels) {
            // Sending Show first lets the menu rebuild or re-enable its items before they are
            // searched. The last item with the label wins, a label with a submenu descends into
            // it, and any other item must be enabled and is then selected. A missing label gives a
            // NullPointerException.
            menu.notifyListeners(SWT.Show, new Event());
            MenuItem found = null;
            for (MenuItem item : menu.getItems())
                if (item.getText().equals(label))
                    found = item;
            if (found.getMenu() != null)
                menu = found.getMenu();
            else {
                assertTrue(found.getEnabled(), label);
                found.notifyListeners(SWT.Selection, new Event());
            }
        }
    }

    /** Answers the next input dialog with value. */
    private static void answer(String value)
    {
        // Must be called before the action that opens the dialog. The dialog's modal event loop
        // runs the queued runnable, which fills the text of any open InputDialog shell and presses
        // the button whose data is OK_ID.
        Display display = Display.getCurrent();
        display.asyncExec(() -> {
            for (Shell shell : display.getShells())
                if (shell.getData() instanceof InputDialog) {
                    ((Text)find(shell, c -> c instanceof Text)).setText(value);
                    find(shell, c -> c instanceof Button && Integer.valueOf(IDialogConstants.OK_ID).equals(c.getData()))
                        .notifyListeners(SWT.Selection, new Event());
                }
        });
    }

    /** The selected item's path: name@position for each level. */
    private String selection()
    {
        // The group levels have no name, so they show as "null", e.g. chapter@1/null@0/para@1.
        List<String> path = new ArrayList<>();
        for (DTDGraphicEditor.MementoItem item : fEditor.getGraphicEditor().getMementoSelection())
            path.add(item.name + "@" + item.position);
        return String.join("/", path);
    }

    private String text()
    {
        return fEditor.getTextEditor().getText();
    }

    @Test
    public void opensOnTextThenDrawsAndNavigatesTheDesign() throws Exception
    {
        // The editor opens on its text page, and showDesign makes the design page the selected
        // one.
        assertSame(fEditor.getTextEditor(), fEditor.getSelectedPage());
        assertSame(showDesign(), fEditor.getSelectedPage());
        // The scrollable height must exceed seven lines of the canvas font, i.e. the diagram has
        // been laid out.
        assertTrue(((ScrolledComposite)fCanvas.getParent()).getMinHeight() > 7 * fCanvas.getFont().getFontData()[0].getHeight());
        show("chap");
        assertEquals("chapter@1", selection());
        // From chapter, Right moves into its content, and Down reaches the second member, para@1.
        keys(SWT.ARROW_RIGHT, SWT.ARROW_RIGHT, SWT.ARROW_DOWN);
        assertEquals("chapter@1/null@0/para@1", selection());
        // Left goes back up one level, to the group.
        keys(SWT.ARROW_LEFT);
        assertEquals("chapter@1/null@0", selection());

        // The location the navigation history keeps, saved as when its editor closes, brings the
        // selection back.
        INavigationLocation location = fEditor.createNavigationLocation();
        // The location is saved to a memento and the selection is moved to book, so restoring has
        // to move it back.
        XMLMemento memento = XMLMemento.createWriteRoot("location");
        location.saveState(memento);
        show("book");
        // A fresh empty location filled from the memento restores the earlier path.
        INavigationLocation back = fEditor.createEmptyNavigationLocation();
        back.restoreState(memento);
        back.restoreLocation();
        assertEquals("chapter@1/null@0", selection());
    }

    @Test
    public void menuEditsChangeTheTextAndUndo() throws Exception
    {
        showDesign();
        show("book");
        // Two Right presses from book reach title@0 inside book's sequence.
        keys(SWT.ARROW_RIGHT, SWT.ARROW_RIGHT);
        menu("Make Optional");
        assertTrue(text().startsWith("<!ELEMENT book (title?, chapter+)>"), text());
        // After the edit, the selection is still on the edited title.
        assertEquals("book@0/null@0/title@0", selection());
        // Undo brings back the exact original text, and Redo applies the change again.
        menu("Undo");
        assertEquals(DTD, text());
        menu("Redo");
        assertTrue(text().startsWith("<!ELEMENT book (title?, chapter+)>"), text());

        show("title");
        // The answer is queued before Rename opens its dialog.
        answer("heading");
        menu("Rename");
        // Renaming changes the declaration and every reference to title. book's title stays
        // optional from the redone edit.
        String renamed = DTD.replace("title", "heading").replace("(heading, chapter+)", "(heading?, chapter+)");
        assertEquals(renamed, text());

        // Delete book's reference to chapter; append an element to chapter's sequence.
        show("book");
        // This path reaches book's chapter+ reference, which Delete removes, leaving "(heading?)".
        keys(SWT.ARROW_RIGHT, SWT.ARROW_RIGHT, SWT.ARROW_DOWN);
        menu("Delete");
        show("chapter");
        // One Right from chapter selects its sequence, so Append > Element adds note at its end.
        keys(SWT.ARROW_RIGHT);
        answer("note");
        menu("Append", "Element");
        assertEquals(renamed.replace("(heading?, chapter+)", "(heading?)").replace("para*)", "para*, note)"), text());
    }

    @Test
    public void gotoDesignSelectsTheNameInTheContentModel() throws Exception
    {
        // The length runs from the start of chapter's declaration through its closing '>'.
        int start = DTD.indexOf("<!ELEMENT chapter");
        int length = DTD.indexOf('>', start) + 1 - start;
        // The node reads its text through an IAbstractDocument backed by DTD, so its offsets are
        // offsets into DTD.
        XMLNode node = new XMLNode(start, length, XMLConstants.XML_ELEMENT_DECL, new IAbstractDocument() {
            public int getLength()
            {
                return DTD.length();
            }

            public char getChar(int offset)
            {
                return DTD.charAt(offset);
            }

            public String get(int offset, int count)
            {
                return DTD.substring(offset, offset + count);
            }
        });
        // The offset is relative to the node's start and points at para*.
        int offset = DTD.indexOf("para*") - start;
        // gotoDesign switches to the design page, which is a Composite and not the text editor,
        // and selects para within chapter's model.
        assertTrue(fEditor.canGotoDesign(node, offset, 0));
        fEditor.gotoDesign(node, offset, 0);
        assertTrue(fEditor.getSelectedPage() instanceof Composite);
        assertEquals("chapter@1/null@0/para@1", selection());
    }
}
