/*
 * Runs XSL transforms through XMLTransformAction over a fresh "transform" project that holds a
 * small XML document, a stylesheet whose greeting parameter defaults to 'Hi', and a stylesheet
 * with a broken select expression. Each test opens one of these files in the XML editor and calls
 * transform with the other file's name, the parameters parsed by makeArguments, and the engine
 * flag set both ways. openResults puts the output into an editor, and the broken stylesheet is
 * also fed straight to the internal Saxon7Transform to check where its error is located. Setup
 * builds the project before each test and teardown deletes it, so every test starts from the same
 * three files.
 */
package com.ralnonor.xmleditor.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnonor.xml.LocatorInfo;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.validate.ITransform;
import com.ralnonor.xmleditor.validate.ITransformResult;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class XMLTransformActionUITest {
    private IProject project;
    private IWorkbenchPage page;

    @BeforeEach
    public void createFiles() throws Exception {
        // With JFace's automated mode on, error dialogs are not opened, so a failing transform
        // cannot block the test on a modal dialog.
        ErrorDialog.AUTOMATED_MODE = true;
        page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        project = ResourcesPlugin.getWorkspace().getRoot().getProject("transform");
        // create throws if the project already exists, so this relies on delete() having removed
        // the previous test's project.
        project.create(null);
        project.open(null);
        create("data.xml", "<doc><name>World</name></doc>");
        // With text output and the template concat($greeting, ', ', doc/name), the default gives
        // "Hi, World" and greeting=Hello gives "Hello, World".
        create("style.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:param name='greeting' select=\"'Hi'\"/><xsl:output method='text'/>"
            + "<xsl:template match='/'><xsl:value-of select=\"concat($greeting, ', ', doc/name)\"/>"
            + "</xsl:template></xsl:stylesheet>");
        create("bad.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>\n"
            + "<xsl:template match='/'>\n<xsl:value-of select='concat('/>\n</xsl:template></xsl:stylesheet>");
    }

    @AfterEach
    public void delete() throws Exception {
        page.closeAllEditors(false);
        // Forcing the delete removes the files even if they are out of sync with the file system.
        project.delete(true, null);
    }

    private void create(String name, String text) throws Exception {
        project.getFile(name).create(new ByteArrayInputStream(text.getBytes("UTF-8")), true, null);
    }

    private XMLEditor open(String name) throws Exception {
        // The editor id is given explicitly, so the .xsl file also opens in XMLEditor rather than
        // in whatever editor is the default for its extension.
        return (XMLEditor) IDE.openEditor(page, project.getFile(name), "com.ralnonor.xmleditor.XMLEditor");
    }

    /**
     * The spaces around " greeting=Hello " check that makeArguments tolerates surrounding blanks.
     * Exactly one result is expected, and its bytes are decoded with the platform charset.
     */
    private String output(XMLEditor editor, String uri, boolean javax) {
        ITransformResult[] results = XMLTransformAction.transform(editor,
            XMLTransformAction.makeArguments(uri, " greeting=Hello "), javax);
        assertEquals(1, results.length);
        return new String(results[0].getContents());
    }

    @Test
    public void fromTheXmlDocumentWithEitherEngineAndOpenTheOutput() throws Exception {
        XMLEditor editor = open("data.xml");
        assertEquals(0, editor.getEditorKind());
        // The false and true engine flags must produce identical text from the same inputs.
        assertEquals("Hello, World", output(editor, "style.xsl", false));
        assertEquals("Hello, World", output(editor, "style.xsl", true));

        // Empty parameters leave the stylesheet default in place, so the opened output reads "Hi,
        // World".
        TransformArguments args = XMLTransformAction.makeArguments("style.xsl", "");
        XMLTransformAction.openResults(editor, args, XMLTransformAction.transform(editor, args, false));
        // The output editor's name is built from the input name: data.xml becomes data.out.xml.
        assertEquals("data.out.xml", page.getActiveEditor().getEditorInput().getName());
        assertTrue(page.getActiveEditor() instanceof XMLEditor);
        assertEquals("Hi, World", new String(((XMLEditor) page.getActiveEditor()).getContents()));
    }

    @Test
    public void fromTheStylesheetWithEitherEngine() throws Exception {
        XMLEditor editor = open("style.xsl");
        assertEquals(6, editor.getEditorKind());
        // Opened from the stylesheet, the uri argument names the XML document instead, and the
        // result is the same.
        assertEquals("Hello, World", output(editor, "data.xml", false));
        assertEquals("Hello, World", output(editor, "data.xml", true));
    }

    /** Nothing comes back from either engine; the built-in one reports the error where it is. */
    @Test
    public void brokenStylesheetIsReportedAndGivesNoResult() throws Exception {
        XMLEditor editor = open("data.xml");
        TransformArguments args = XMLTransformAction.makeArguments("bad.xsl", "");
        // A failed transform returns null rather than an empty array, for either engine.
        assertNull(XMLTransformAction.transform(editor, args, true));
        assertNull(XMLTransformAction.transform(editor, args, false));

        List errors = new ArrayList();
        // Loading the internal Saxon7Transform and calling it directly with a handler that
        // collects each locator shows where the error was reported.
        ITransform xform = (ITransform) XMLPlugin.getDefault()
            .loadInternalClass("com.ralnonor.xmleditor.xerces.Saxon7Transform");
        assertNull(xform.transform("bad.xsl", editor.getUrl(), args,
                                   (severity, message, locator) -> errors.add(locator), null));
        LocatorInfo first = (LocatorInfo) errors.get(0);
        assertTrue(first.getSystemId().endsWith("/bad.xsl"), first.getSystemId());
        assertEquals(3, first.getLineNumber());
    }

    @Test
    public void parameterWithoutNameIsRefused() {
        // "b=x=y" still counts as one parameter, so an '=' inside a value is accepted and the
        // count is 2.
        assertEquals(2, XMLTransformAction.makeArguments("s.xsl", "a=1 b=x=y").params.size());
        // "=2" has no name before its '=', and makeArguments throws for it.
        assertThrows(IllegalArgumentException.class, () -> XMLTransformAction.makeArguments("s.xsl", "a=1 =2"));
    }
}
