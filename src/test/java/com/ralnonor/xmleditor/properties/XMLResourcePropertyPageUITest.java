/*
 * UI tests for the XML property page of a single file. Each test gets a fresh "props" project
 * holding a.xml and a new shell; afterwards editors are closed and the project is deleted.
 * Controls are found by label through radio or by type through the format page test's find. The
 * tests cover storing a chosen DTD, rejecting empty DTD ids, restoring defaults, and the chosen
 * encoding being used when the file is next opened.
 */
package com.ralnonor.xmleditor.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnonor.util.Local;
import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.preferences.XMLDTDSettings;
import com.ralnonor.xmleditor.preferences.XMLFormatPreferencePageUITest;
import com.ralnonor.xmleditor.preferences.XMLGeneralSettings;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class XMLResourcePropertyPageUITest {
    private Shell shell;
    private IProject project;
    private IFile file;
    private XMLResourcePropertyPage page;

    @BeforeEach
    public void createFile() throws Exception {
        shell = new Shell();
        project = ResourcesPlugin.getWorkspace().getRoot().getProject("props");
        project.create(null);
        project.open(null);
        file = project.getFile("a.xml");
        file.create(new ByteArrayInputStream("<a/>".getBytes("UTF-8")), true, null);
    }

    @AfterEach
    public void dispose() throws Exception {
        shell.dispose();
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
        project.delete(true, null);
    }

    private void openPage() {
        page = new XMLResourcePropertyPage();
        // The element must be set before createControl, which reads the file's stored settings.
        page.setElement(file);
        page.createControl(shell);
    }

    /**
     * Finds the button by its exact label, failing the test with the label if none matches.
     */
    private Button radio(String text) {
        for (Iterator iter = XMLFormatPreferencePageUITest.find(page.getControl(), Button.class).iterator(); iter.hasNext(); ) {
            Button b = (Button)iter.next();
            if (b.getText().equals(text))
                return b;
        }
        throw new AssertionError(text);
    }

    /** Clicks the radio "Use this DTD" and types the ids. */
    private void useThisDtd(String pub, String sys) {
        // setSelection sends no SWT event, so the old radio is cleared by hand and the new one's
        // listeners are called directly.
        radio("Follow DTD preferences (default)").setSelection(false);
        radio("Use this DTD").setSelection(true);
        radio("Use this DTD").notifyListeners(SWT.Selection, null);
        // The first two Text controls are the PUBLIC and SYSTEM id fields.
        List texts = XMLFormatPreferencePageUITest.find(page.getControl(), Text.class);
        ((Text)texts.get(0)).setText(pub);
        ((Text)texts.get(1)).setText(sys);
    }

    @Test
    public void useThisDtdStoresTheSystemIdForTheFile() {
        openPage();
        useThisDtd("", "file:/tmp/other.dtd");
        assertTrue(page.isValid());
        assertTrue(page.performOk());
        XMLDTDSettings.DTDProps props = XMLDTDSettings.getCurrentProperties(file);
        // "this" marks the file as using its own DTD; the test also expects that choice to make
        // the schema primary for the file.
        assertEquals("this", props.fHow);
        assertEquals("file:/tmp/other.dtd", props.fSys);
        assertTrue(new XMLGeneralSettings().isSchemaPrimary(file));
    }

    @Test
    public void bothIdsEmptyIsAnErrorThatBlocksOk() {
        openPage();
        useThisDtd("", "");
        assertEquals("At least one of PUBLIC id or SYSTEM id are required", page.getErrorMessage());
        assertFalse(page.isValid());
        // A PUBLIC id alone is enough to make the page valid again.
        useThisDtd("-//X//DTD Y//EN", "");
        assertTrue(page.isValid());
    }

    @Test
    public void restoreDefaultsBringsBackFollowDtdPreferences() {
        XMLDTDSettings.DTDProps stored = new XMLDTDSettings.DTDProps();
        stored.fHow = "none";
        // Stored before openPage so the page starts on "Don't use a DTD".
        XMLDTDSettings.setCurrentProperties(file, stored);
        openPage();
        assertTrue(radio("Don't use a DTD").getSelection());
        radio("Don't use a DTD").setSelection(false);
        useThisDtd("", "");
        assertFalse(page.isValid());
        page.performDefaults();
        assertTrue(page.isValid());
        assertTrue(radio("Follow DTD preferences (default)").getSelection());
        assertFalse(radio("Don't use a DTD").getSelection());
        page.performOk();
        // performDefaults is not yet stored; only performOk writes "pref" back to the file.
        assertEquals("pref", XMLDTDSettings.getCurrentProperties(file).fHow);
    }

    @Test
    public void encodingTabDecidesHowTheFileIsReadOnTheNextOpen() throws Exception {
        // In ISO-8859-1 the é is one byte that does not form valid UTF-8, so reading the file any
        // other way would change the text.
        file.setContents(new ByteArrayInputStream("<a>\u00e9</a>".getBytes("ISO-8859-1")), true, false, null);
        openPage();
        radio("Use the encoding of the XML declaration").setSelection(false);
        // This radio's label includes the workbench encoding's name, so it is built the same way
        // to match.
        radio(Local.format("Use the workbench encoding ({0})", ResourcesPlugin.getEncoding())).setSelection(false);
        radio("Use this encoding:").setSelection(true);
        radio("Use this encoding:").notifyListeners(SWT.Selection, null);
        ((Combo)XMLFormatPreferencePageUITest.find(page.getControl(), Combo.class).get(0)).setText("ISO-8859-1");
        assertTrue(page.isValid());
        assertTrue(page.performOk());
        IEditorPart editor = IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
                                            file, "com.ralnonor.xmleditor.XMLEditor");
        // The editor is opened only after performOk, so the stored encoding decides how the bytes
        // are read.
        assertEquals("<a>\u00e9</a>", ((BaseEditor)editor).getDocument().get());
    }
}
