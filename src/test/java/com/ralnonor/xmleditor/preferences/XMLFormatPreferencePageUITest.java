/*
 * UI tests for the preference pages, run in a live workbench. Each test gets a fresh format page
 * in its own shell. dispose resets the tab width, outline attribute and schema namespace
 * preferences, closes editors and deletes the "format" project, so no test sees another's state.
 * find is shared with the property page tests to reach controls by type and creation order. The
 * tests check that a changed preference reaches an open editor, the outline or validation.
 */
package com.ralnonor.xmleditor.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.DTDParams;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.validate.XMLValidationShell;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class XMLFormatPreferencePageUITest {
    private Shell shell;
    private XMLFormatPreferencePage page;
    private Text tabWidth;

    @BeforeEach
    public void createPage() {
        shell = new Shell();
        page = new XMLFormatPreferencePage();
        page.init(PlatformUI.getWorkbench());
        page.createControl(shell);
        // The first Text control on the format page is the tab width field.
        tabWidth = (Text)find(page.getControl(), Text.class).get(0);
    }

    /** The controls of the type under c, in creation order. */
    public static List find(Control c, Class type) {
        List found = new ArrayList();
        if (type.isInstance(c))
            found.add(c);
        if (c instanceof Composite) {
            Control[] children = ((Composite)c).getChildren();
            for (int i = 0; i < children.length; i++)
                found.addAll(find(children[i], type));
        }
        return found;
    }

    @AfterEach
    public void dispose() throws Exception {
        shell.dispose();
        XMLPlugin.getDefault().getPreferenceStore().setToDefault("com.ralnonor.xmleditor.tabwidth");
        XMLPlugin.getDefault().getPreferenceStore().setToDefault("com.ralnonor.xmleditor.showattr");
        XMLPlugin.getDefault().getPreferenceStore().setToDefault("com.ralnonor.xmleditor.xsd.nsmap");
        // Closing without saving is needed before the project holding the edited files is deleted.
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("format");
        if (project.exists())
            project.delete(true, null);
    }

    /**
     * Creates the project on first use so a test can add several files to it.
     */
    private static IFile create(String name, String text) throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("format");
        if (!project.exists())
            project.create(null);
        project.open(null);
        IFile file = project.getFile(name);
        file.create(new ByteArrayInputStream(text.getBytes("UTF-8")), true, null);
        return file;
    }

    private static IEditorPart open(IFile file) throws Exception {
        IWorkbenchPage wpage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        return IDE.openEditor(wpage, file, "com.ralnonor.xmleditor.XMLEditor");
    }

    @Test
    public void tabWidthTwoReachesTheOpenEditor() throws Exception {
        IEditorPart editor = open(create("a.xml", "<a>\n\t<b/>\n</a>\n"));

        tabWidth.setText("2");
        assertTrue(page.isValid());
        assertTrue(page.performOk());
        assertEquals(2, XMLPlugin.getDefault().getPreferenceStore().getInt("com.ralnonor.xmleditor.tabwidth"));
        // performOk must push the new width to the already open editor's text widget, not just
        // store it.
        assertEquals(2, ((BaseEditor)editor).getViewer().getTextWidget().getTabs());
    }

    @Test
    public void outOfRangeWidthShowsTheErrorAndDisablesOk() {
        // 1 and 17 lie outside the allowed width, x is not a number and the empty field has none;
        // 16 is still accepted.
        String[] bad = {"1", "17", "x", ""};
        for (int i = 0; i < bad.length; i++) {
            tabWidth.setText(bad[i]);
            assertFalse(page.isValid(), bad[i]);
            assertNotNull(page.getErrorMessage(), bad[i]);
        }
        tabWidth.setText("16");
        assertTrue(page.isValid());
        assertNull(page.getErrorMessage());
    }

    @Test
    public void showingTheFirstAttributeChangesTheOutlineLabels() throws Exception {
        // Set before opening so the outline starts with bare element names.
        XMLPlugin.getDefault().getPreferenceStore().setValue("com.ralnonor.xmleditor.showattr", false);
        IEditorPart editor = open(create("o.xml", "<a id='x1'><b/></a>\n"));
        // Showing the outline view creates the outline page's control, which the next line reads.
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(IPageLayout.ID_OUTLINE);
        Tree tree = (Tree)((IContentOutlinePage)editor.getAdapter(IContentOutlinePage.class)).getControl();
        assertEquals("a", tree.getItem(0).getText());

        XMLOutlinePreferencePage outline = new XMLOutlinePreferencePage();
        outline.init(PlatformUI.getWorkbench());
        outline.createControl(shell);
        // The second Button on the outline page is the show-first-attribute check box.
        Button show = (Button)find(outline.getControl(), Button.class).get(1);
        assertTrue(Arrays.asList(show.getParent().getTabList()).contains(show));
        assertFalse(show.getSelection());
        show.setSelection(true);
        assertTrue(outline.performOk());
        // With the option on, the label adds the first attribute's value after the name.
        assertEquals("a x1", tree.getItem(0).getText());
    }

    /** The XML Schema page's namespace entry is used for a document that names no schema location. */
    @Test
    public void namespaceEntryValidatesWithoutSchemaLocation() throws Exception {
        create("n.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:n'>\n"
            + "<xs:element name='r'><xs:complexType><xs:sequence><xs:element name='a'/></xs:sequence>"
            + "</xs:complexType></xs:element></xs:schema>\n");
        XMLSchemaPreferencePage xsd = new XMLSchemaPreferencePage();
        xsd.init(PlatformUI.getWorkbench());
        xsd.createControl(shell);
        ((Text)find(xsd.getControl(), Text.class).get(1)).setText("urn:n n.xsd");
        assertTrue(xsd.isValid());
        assertTrue(xsd.performOk());

        String text = "<r xmlns='urn:n'>\n<c/>\n</r>\n";
        IFile file = create("n.xml", text);
        XMLValidationShell validation = new XMLValidationShell();
        // Plain DTDParams and no schema location in the document leave the namespace map as the
        // only way to find n.xsd.
        validation.backgroundValidate(0, new DTDParams(), file.getLocationURI().toString(), text, "UTF-8", null, null, null);
        validation.showValidateErrors(null);
        IMarker[] markers = file.findMarkers(XMLValidationShell.MARKER_TYPE, false, 0);
        assertEquals(1, markers.length);
        assertEquals(2, markers[0].getAttribute(IMarker.LINE_NUMBER, -1));
    }
}
