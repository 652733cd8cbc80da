/*
 * UI tests for the XML menu's Convert To items and Generate RELAX NG Compact Schema, chosen
 * through the workbench menu bar on files created in a fresh project before each test. Items are
 * found by label and fired with a Selection event, and run dispatches events until a condition
 * holds or a timeout passes. A closer timer that reschedules itself records and closes each open
 * dialog, so error and licence dialogs never block a test. ErrorDialog.AUTOMATED_MODE is turned
 * off during each test and restored afterwards.
 */
package com.ralnonor.xmleditor.actions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnonor.rnceditor.RNCEditor;
import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.design.DTDDesignEditor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The XML menu's Convert To items and Generate RELAX NG Compact Schema, chosen from the workbench
 * window's menu bar.
 */
public class XMLConvertToActionUITest {
    /**
     * Declaring note globally and referencing it from memo with maxOccurs unbounded lets the tests
     * check that conversions declare note once and turn the reference into note+.
     */
    private static final String DTD = "<!ELEMENT list (item*)>\n<!ELEMENT item (#PCDATA)>\n"
        + "<!ATTLIST item id CDATA #IMPLIED>\n";
    private static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>\n"
        + "<xs:element name='note' type='xs:string'/>\n<xs:element name='memo'>\n<xs:complexType><xs:sequence>"
        + "<xs:element ref='note' maxOccurs='unbounded'/><xs:element name='body' type='xs:string'/>"
        + "</xs:sequence></xs:complexType></xs:element>\n</xs:schema>\n";
    private static final String XML = "<?xml version='1.0'?>\n<shelf><book title='a'/><book title='b'/></shelf>\n";

    private IProject project;
    private IWorkbenchPage page;
    private final List<String> dialogs = new ArrayList<>();
    /**
     * Holds the ErrorDialog.AUTOMATED_MODE value found before each test so delete can put it back.
     */
    private boolean automated;

    @BeforeEach
    public void createFiles() throws Exception {
        automated = ErrorDialog.AUTOMATED_MODE;
        // With automated mode off, error dialogs really open, so the closer can read their titles
        // and details.
        ErrorDialog.AUTOMATED_MODE = false;
        // The closer's first run comes 100 ms after each test's setup, and delete cancels it with
        // a negative delay.
        Display.getCurrent().timerExec(100, closer);
        page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        project = ResourcesPlugin.getWorkspace().getRoot().getProject("convert");
        project.create(null);
        project.open(null);
        create("list.dtd", DTD);
        create("notes.xsd", XSD);
        create("shelf.xml", XML);
        create("style.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'/>\n");
        create("grammar.rng", "<element name='a' xmlns='http://relaxng.org/ns/structure/1.0'><empty/></element>\n");
        // bad.dtd lacks ")" on its second line, which the failed-conversion test expects to see
        // reported as "bad.dtd:2".
        create("bad.dtd", "<!ELEMENT list (item*)>\n<!ELEMENT item (#PCDATA>\n");
    }

    @AfterEach
    public void delete() throws Exception {
        Display.getCurrent().timerExec(-1, closer);
        ErrorDialog.AUTOMATED_MODE = automated;
        page.closeAllEditors(false);
        project.delete(true, null);
    }

    private void create(String name, String text) throws Exception {
        project.getFile(name).create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
    }

    private IEditorPart open(String name) throws Exception {
        IEditorPart editor = IDE.openEditor(page, project.getFile(name));
        // A condition that is always false makes run simply dispatch events for the full 300 ms.
        run(() -> false, 300);
        return editor;
    }

    /** The item at the end of labels (no mnemonics) in the window's menu bar, each menu shown on the way. */
    private static MenuItem item(String... labels) {
        // The walk starts at the menu bar. Before each later label it takes the found item's
        // submenu and sends SWT.Show so that menus filled on show get their items. The result is
        // null when the last label is not found.
        Menu menu = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getMenuBar();
        MenuItem found = null;
        for (String label : labels) {
            if (found != null) {
                menu = found.getMenu();
                menu.notifyListeners(SWT.Show, new Event());
            }
            found = null;
            for (MenuItem item : menu.getItems())
                if (item.getText().replace("&", "").split("\t")[0].equals(label))
                    found = item;
        }
        return found;
    }

    private static MenuItem convertTo(String label) {
        return item("XML", "Convert To", label);
    }

    private static boolean[] enabled() {
        // The order here, DTD, RELAX NG, RELAX NG Compact, XML Schema, is the order of the boolean
        // arrays the tests expect.
        String[] labels = { "DTD", "RELAX NG", "RELAX NG Compact", "XML Schema" };
        boolean[] result = new boolean[labels.length];
        for (int i = 0; i < labels.length; i++)
            result[i] = convertTo(labels[i]).getEnabled();
        return result;
    }

    private void choose(MenuItem item) {
        // A disabled item fails the test, with its text as the message, instead of being silently
        // selected.
        assertTrue(item.getEnabled(), item.getText());
        item.notifyListeners(SWT.Selection, new Event());
        // Waiting 300 ms after the selection gives the converted file's editor time to open.
        run(() -> false, 300);
    }

    private static Control find(Control control, Predicate<Control> test) {
        // Depth-first search that returns the first control passing the test, or null when none
        // does.
        if (test.test(control))
            return control;
        if (control instanceof Composite)
            for (Control child : ((Composite) control).getChildren()) {
                Control found = find(child, test);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Closes every dialog that is open, keeping its title (and for an error dialog the lines of its
     * details) in dialogs; runs again every 100 ms, inside the dialogs' own event loops too.
     */
    private final Runnable closer = new Runnable() {
        public void run() {
            Display display = Display.getCurrent();
            for (Shell shell : display.getShells())
                if (shell.getData() instanceof Dialog) {
                    dialogs.add(shell.getText());
                    if (shell.getData() instanceof ErrorDialog) {
                        // Pressing the button whose data is DETAILS_ID shows the details list, and
                        // each line of that list is kept after the dialog's title.
                        find(shell, c -> Integer.valueOf(IDialogConstants.DETAILS_ID).equals(c.getData()))
                            .notifyListeners(SWT.Selection, new Event());
                        dialogs.addAll(Arrays.asList(((org.eclipse.swt.widgets.List) find(shell,
                            c -> c instanceof org.eclipse.swt.widgets.List)).getItems()));
                    }
                    ((Dialog) shell.getData()).close();
                }
            // SWT timers also fire inside a modal dialog's own event loop, so rescheduling every
            // 100 ms closes dialogs even while their open call is blocking.
            display.timerExec(100, this);
        }
    };

    /** Dispatches events until done or timeout. */
    private void run(BooleanSupplier done, long timeout) {
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + timeout;
        // display.sleep waits for the next event, and the closer's timer keeps waking it.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
            if (!display.readAndDispatch())
                display.sleep();
    }

    private static String text(IEditorPart editor) {
        // The DTD design editor holds its text in an inner text editor, while every other editor
        // here is read as a BaseEditor.
        if (editor instanceof DTDDesignEditor)
            return ((DTDDesignEditor) editor).getTextEditor().getText();
        return ((BaseEditor) editor).getText();
    }

    private IEditorPart active(String name) {
        IEditorPart editor = page.getActiveEditor();
        assertEquals(name, editor.getEditorInput().getName());
        return editor;
    }

    /** The RNC editor is a PRO feature: it shows the licence reminder and prompt, then closes. */
    private void licenceReminderCloses(IEditorPart editor) {
        dialogs.clear();
        // The RNC editor is given up to 10 s to close itself. The first dialog must be the
        // reminder, with a "PRO License" dialog among those that follow.
        run(() -> page.findEditor(editor.getEditorInput()) == null, 10000);
        assertEquals("License Reminder", dialogs.get(0));
        assertTrue(dialogs.contains("PRO License"));
        assertNull(page.findEditor(editor.getEditorInput()));
    }

    @Test
    public void dtdToXmlSchemaAndRelaxNgOpenReadOnly() throws Exception {
        open("list.dtd");
        choose(convertTo("XML Schema"));
        IEditorPart xsd = active("list.xsd");
        assertTrue(xsd instanceof XMLEditor);
        // The converted schema opens in an XMLEditor that cannot be edited.
        assertFalse(((XMLEditor) xsd).isEditable());
        String text = text(xsd);
        assertTrue(text.contains("<xs:element name=\"list\">"), text);
        assertTrue(text.contains("<xs:element name=\"item\">"), text);
        assertTrue(text.contains("<xs:attribute name=\"id\""), text);

        open("list.dtd");
        choose(convertTo("RELAX NG"));
        text = text(active("list.rng"));
        assertTrue(text.contains("<element name=\"list\">"), text);
        assertTrue(text.contains("<element name=\"item\">"), text);
    }

    @Test
    public void xmlSchemaToDtdThroughItsRelaxNgDumpAndToThatDump() throws Exception {
        open("notes.xsd");
        choose(convertTo("DTD"));
        IEditorPart dtd = active("notes.dtd");
        assertTrue(dtd instanceof DTDDesignEditor);
        String text = text(dtd);
        // Splitting with limit -1 keeps empty pieces, so pieces minus one counts the matches. For
        // example, "x<!ELEMENT note y" gives 2 pieces, which means exactly one declaration of
        // note.
        assertEquals(1, text.split("<!ELEMENT note", -1).length - 1, text);
        assertTrue(text.contains("<!ELEMENT note (#PCDATA)>"), text);
        // maxOccurs unbounded with the default minimum of 1 becomes "+".
        assertTrue(text.contains("<!ELEMENT memo (note+,body)>"), text);

        open("notes.xsd");
        choose(convertTo("RELAX NG"));
        text = text(active("notes.rng"));
        assertEquals(1, text.split(">note</name>", -1).length - 1, text);
        assertTrue(text.contains("memo"), text);
    }

    @Test
    public void xmlInstanceToInferredDtd() throws Exception {
        open("shelf.xml");
        choose(convertTo("DTD"));
        String text = text(active("shelf.dtd"));
        assertTrue(text.contains("<!ELEMENT shelf"), text);
        assertTrue(text.contains("<!ELEMENT book"), text);
        assertTrue(text.contains("title"), text);
    }

    @Test
    public void itemOfTheEditorsOwnKindAndEveryItemInAStylesheetAreDisabled() throws Exception {
        open("notes.xsd");
        // Each schema editor disables the item for its own kind: XML Schema for the .xsd and DTD
        // for the .dtd. The stylesheet disables all four.
        assertArrayEquals(new boolean[] { true, true, true, false }, enabled());
        open("list.dtd");
        assertArrayEquals(new boolean[] { false, true, true, true }, enabled());
        open("style.xsl");
        assertArrayEquals(new boolean[] { false, false, false, false }, enabled());
    }

    @Test
    public void toRelaxNgCompactOpensTheProEditorWhichCloses() throws Exception {
        open("list.dtd");
        choose(convertTo("RELAX NG Compact"));
        IEditorPart rnc = active("list.rnc");
        assertTrue(rnc instanceof RNCEditor);
        assertTrue(text(rnc).contains("element list"), text(rnc));
        licenceReminderCloses(rnc);
    }

    @Test
    public void syntaxErrorShowsConvertFailedAndOpensNothing() throws Exception {
        IEditorPart bad = open("bad.dtd");
        dialogs.clear();
        choose(convertTo("XML Schema"));
        // After a failed conversion, bad.dtd is still the only editor and stays active. The
        // dialogs list holds the "Convert Failed" title, then the detail line with file, line and
        // message.
        assertSame(bad, page.getActiveEditor());
        assertEquals(1, page.getEditorReferences().length);
        assertEquals("Convert Failed", dialogs.get(0));
        assertEquals("bad.dtd:2: Error: syntax error", dialogs.get(1));
    }

    @Test
    public void generateRelaxNgCompactFromAnXmlDocumentOnly() throws Exception {
        open("shelf.xml");
        // The generate item is enabled only for a plain XML document and disabled in the schema,
        // grammar and stylesheet editors.
        assertTrue(item("XML", "Generate RELAX NG Compact Schema").getEnabled());
        for (String name : new String[] { "notes.xsd", "grammar.rng", "style.xsl" }) {
            open(name);
            assertFalse(item("XML", "Generate RELAX NG Compact Schema").getEnabled(), name);
        }
        open("shelf.xml");
        choose(item("XML", "Generate RELAX NG Compact Schema"));
        IEditorPart rnc = active("shelf.rnc");
        assertTrue(rnc instanceof RNCEditor);
        String text = text(rnc);
        // The generated schema starts with a comment naming its source file and holds names from
        // the document: shelf, book and title.
        assertTrue(text.startsWith("# Generated from shelf.xml"), text);
        assertTrue(text.contains("shelf") && text.contains("book") && text.contains("title"), text);
        licenceReminderCloses(rnc);
    }
}
