/*
 * Evaluates XPath expressions with XMLXPathAction against a small document opened in the XML
 * editor of a fresh "xpath" project, with the caret inside the second item's text. Each result is
 * a ResultImpl row of type, name and value. The tests cover a number, an attribute list, a
 * prefixed path resolved through the document's own namespace declaration, a path relative to the
 * element at the caret, and a syntax error that comes back as a row.
 */
package com.ralnonor.xmleditor.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.xpath.ResultImpl;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class XMLXPathActionUITest {
    /**
     * DOC is both the file content and the source of caret offsets, so an offset computed in DOC
     * is the same offset in the editor's document.
     */
    private static final String DOC = "<list xmlns:p='urn:p'>\n  <item id='1'>a</item>\n"
        + "  <item id='2'>b</item>\n  <p:note>n</p:note>\n</list>\n";

    private IProject project;
    private IWorkbenchPage page;
    private XMLEditor editor;

    @BeforeEach
    public void open() throws Exception {
        page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        project = ResourcesPlugin.getWorkspace().getRoot().getProject("xpath");
        project.create(null);
        project.open(null);
        project.getFile("doc.xml").create(new ByteArrayInputStream(DOC.getBytes("UTF-8")), true, null);
        editor = (XMLEditor) IDE.openEditor(page, project.getFile("doc.xml"), "com.ralnonor.xmleditor.XMLEditor");
    }

    @AfterEach
    public void delete() throws Exception {
        page.closeAllEditors(false);
        project.delete(true, null);
    }

    /** Evaluated with the caret in the second item's text. */
    private List evaluate(String expression) {
        // indexOf(">b<") + 1 lands on the 'b' inside <item id='2'>, which makes that item the
        // context node.
        return XMLXPathAction.evaluate(editor, expression, DOC.indexOf(">b<") + 1);
    }

    private void assertRow(Object row, int type, String name, String value) {
        ResultImpl r = (ResultImpl) row;
        // Joining type, name and value into one string lets a failure show all three fields at
        // once.
        assertEquals(type + " " + name + " " + value, r.getType() + " " + r.getName() + " " + r.getValue());
    }

    @Test
    public void countGivesTheNumber() {
        List results = evaluate("count(//item)");
        assertEquals(1, results.size());
        // count() gives a single row whose name is the value's type, xsd:integer.
        assertRow(results.get(0), 8, "xsd:integer", "2");
    }

    @Test
    public void attributesAreListed() {
        List results = evaluate("//item/@id");
        assertEquals(2, results.size());
        // Attribute rows come back in document order, id 1 before id 2.
        assertRow(results.get(0), 2, "id", "1");
        assertRow(results.get(1), 2, "id", "2");
    }

    /** The document's prefixes are in scope, and the element at the caret is the context node. */
    @Test
    public void prefixedPathAndContextNode() {
        // The p prefix resolves only because the action takes the prefixes declared in the
        // document.
        List results = evaluate("//p:note");
        assertEquals(1, results.size());
        assertRow(results.get(0), 1, "p:note", "");
        // The relative path "@id" is evaluated against the item under the caret, so it gives 2 and
        // not 1.
        assertRow(evaluate("@id").get(0), 2, "id", "2");
    }

    @Test
    public void syntaxErrorIsReported() {
        // An unclosed predicate is not thrown as an exception; it comes back as a single row.
        List results = evaluate("//item[");
        assertEquals(1, results.size());
        ResultImpl r = (ResultImpl) results.get(0);
        // The error row has type 0 and carries the parser's message in its value.
        assertEquals(0, r.getType());
        assertTrue(r.getValue().contains("syntax error"), r.getValue());
        // Saxon 7.9.1 gives no locator for syntax errors, so the column is unknown (0).
        assertEquals(0, r.getColumn());
    }
}
