/*
 * UI tests that open real XMLEditor instances on files in a workspace project, set up and torn
 * down around each test. They cover colouring and the outline, indenting on Enter, saving in the
 * declared encoding, editor kinds by extension, Open URI, outline-driven selection, background
 * validation with its status texts, and Open Definition across RELAX NG and XML Schema files. The
 * helpers create a file and open it, reach the StyledText widget through the editor's Control
 * adapter, and pump the SWT event loop so that queued work finishes before the assertions.
 */
package com.ralnonor.xmleditor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnonor.util.Local;
import com.ralnonor.xmleditor.partition.XMLNode;
import com.ralnonor.xmleditor.validate.XMLValidationShell;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.IStatusField;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * No jface.text type is named here: the test fragment would import its split packages and hide
 * half of them from the plug-in.
 */
public class XMLEditorUITest
{
    /**
     * The first "note" in XML falls inside the comment, and the root's id value "r1" shows up in
     * the outline label.
     */
    private static final String XML = "<?xml version=\"1.0\"?>\n<!-- note -->\n<root id=\"r1\">\n"
        + "  <child name=\"c\">some text</child>\n</root>\n";
    /**
     * The DTD lets root hold any number of empty child elements, so a doctype document with one
     * child is valid and any other element inside root is an error.
     */
    private static final String DTD = "<!ELEMENT root (child*)>\n<!ELEMENT child EMPTY>\n";

    private IProject fProject;
    private IWorkbenchPage fPage;

    @BeforeEach
    public void setUp() throws Exception
    {
        fProject = ResourcesPlugin.getWorkspace().getRoot().getProject("xmleditor-ui");
        // The project is created only when it is absent, because creating an existing project
        // throws.
        if (!fProject.exists())
            fProject.create(null);
        fProject.open(null);
        fPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    @AfterEach
    public void tearDown() throws Exception
    {
        fPage.closeAllEditors(false);
        // Closing without saving before deleting the project keeps leftover dirty editors from
        // prompting or holding files.
        fProject.delete(true, null);
    }

    private XMLEditor open(String name, byte[] contents) throws Exception
    {
        IFile file = fProject.getFile(name);
        file.create(new ByteArrayInputStream(contents), true, null);
        XMLEditor editor = (XMLEditor)IDE.openEditor(fPage, file);
        // Flushing lets the work queued by opening run before the caller looks at the widget or
        // the outline.
        flush();
        return editor;
    }

    private static String doctype(String systemId)
    {
        // The result has three lines: the declaration, the DOCTYPE naming systemId, and root
        // holding one child.
        return "<?xml version=\"1.0\"?>\n<!DOCTYPE root SYSTEM \"" + systemId + "\">\n<root><child/></root>\n";
    }

    private static StyledText widget(XMLEditor editor)
    {
        return (StyledText)editor.getAdapter(Control.class);
    }

    private static void flush() throws InterruptedException
    {
        Display display = Display.getCurrent();
        // The loop always runs the full 700 ms, sleeping 10 ms whenever no event is waiting, so
        // work scheduled a little later still gets to run.
        long end = System.currentTimeMillis() + 700;
        while (System.currentTimeMillis() < end) {
            if (!display.readAndDispatch())
                Thread.sleep(10);
        }
    }

    @Test
    public void opensColouredWithOutline() throws Exception
    {
        XMLEditor editor = open("a.xml", XML.getBytes(StandardCharsets.UTF_8));
        // Kind 0 is what a .xml file gets, while schemaAndStylesheetKinds expects 4, 2 and 6 for
        // .xsd, .rng and .xsl.
        assertEquals(0, editor.getEditorKind());
        StyledText text = widget(editor);
        // Tags and comments are drawn in colours of their own.
        assertNotNull(text.getStyleRangeAtOffset(XML.indexOf("<root")));
        // The tag and the comment text must both be styled, and in different foreground colours.
        assertNotNull(text.getStyleRangeAtOffset(XML.indexOf("note")));
        assertNotEquals(text.getStyleRangeAtOffset(XML.indexOf("<root")).foreground,
            text.getStyleRangeAtOffset(XML.indexOf("note")).foreground);

        fPage.showView("org.eclipse.ui.views.ContentOutline");
        flush();
        IContentOutlinePage page = (IContentOutlinePage)editor.getAdapter(IContentOutlinePage.class);
        Tree tree = (Tree)page.getControl();
        // The outline shows one top-level item, labelled with the element name followed by its id
        // value.
        assertEquals(1, tree.getItemCount());
        assertEquals("root r1", tree.getItem(0).getText());

        // Moving the caret into the child's start tag selects the child in the outline.
        text.setCaretOffset(XML.indexOf("name="));
        // Setting the caret in code sends no key event, so a KeyUp for the right arrow is sent to
        // make the editor react as if the user had moved the caret.
        Event key = new Event();
        key.keyCode = SWT.ARROW_RIGHT;
        text.notifyListeners(SWT.KeyUp, key);
        flush();
        Object node = ((IStructuredSelection)page.getSelection()).getFirstElement();
        assertEquals("child", ((XMLNode)node).getQName());
    }

    @Test
    public void enterAfterStartTagIndents() throws Exception
    {
        String xml = "<root>\n  <item>\n</root>\n";
        XMLEditor editor = open("b.xml", xml.getBytes(StandardCharsets.UTF_8));
        StyledText text = widget(editor);
        // The caret sits at the end of "  <item>", just before the newline that precedes
        // "</root>".
        text.setCaretOffset(xml.indexOf("\n</root>"));
        Event key = new Event();
        key.character = SWT.CR;
        key.keyCode = SWT.CR;
        text.notifyListeners(SWT.KeyDown, key);
        // The new third line must hold the item's two-space indent plus the indent unit that
        // addTab adds.
        assertEquals(editor.addTab("  "), text.getLine(2));
    }

    @Test
    public void saveKeepsDeclaredEncoding() throws Exception
    {
        Charset latin = StandardCharsets.ISO_8859_1;
        String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<a>caf\u00e9</a>\n";
        XMLEditor editor = open("latin.xml", xml.getBytes(latin));
        // The text equals the decoded string only if the file was read as ISO-8859-1, as its
        // declaration says, and not in the UTF-8 default encoding preference.
        assertEquals(xml, editor.getText());
        assertEquals("ISO-8859-1", editor.getEncoding());
        // ü exists in ISO-8859-1 as a single byte, so the saved bytes can match the editor text
        // encoded in that charset byte for byte.
        widget(editor).replaceTextRange(xml.indexOf("</a>"), 0, "\u00fc");
        editor.doSave(new NullProgressMonitor());
        try (InputStream in = fProject.getFile("latin.xml").getContents()) {
            assertArrayEquals(editor.getText().getBytes(latin), in.readAllBytes());
        }
        assertTrue(editor.getText().contains("caf\u00e9\u00fc"));
    }

    @Test
    public void schemaAndStylesheetKinds() throws Exception
    {
        byte[] xml = "<?xml version=\"1.0\"?>\n<x/>\n".getBytes(StandardCharsets.UTF_8);
        assertEquals(4, open("s.xsd", xml).getEditorKind());
        assertEquals(2, open("s.rng", xml).getEditorKind());
        assertEquals(6, open("s.xsl", xml).getEditorKind());
        // Each open call casts the editor it gets to XMLEditor, so all three extensions must open
        // in XMLEditor, and the last one is the active editor.
        assertTrue(fPage.getActiveEditor() instanceof XMLEditor);
    }

    @Test
    public void openUriOnSystemIdOpensItsFileAndIgnoresMissingOne() throws Exception
    {
        fProject.getFile("d.dtd").create(new ByteArrayInputStream(DTD.getBytes(StandardCharsets.UTF_8)), true, null);
        String xml = doctype("d.dtd");
        XMLEditor editor = open("u.xml", xml.getBytes(StandardCharsets.UTF_8));
        // Two characters into the system id places the caret inside the quoted literal that Open
        // URI acts on.
        widget(editor).setSelection(xml.indexOf("d.dtd") + 2);
        editor.getOpenUriAction().run();
        flush();
        // d.dtd is resolved relative to u.xml, and its editor becomes the active one.
        assertEquals("d.dtd", fPage.getActiveEditor().getEditorInput().getName());

        xml = doctype("missing.dtd");
        editor = open("v.xml", xml.getBytes(StandardCharsets.UTF_8));
        widget(editor).setSelection(xml.indexOf("missing.dtd") + 2);
        editor.getOpenUriAction().run();
        flush();
        // When the target is missing, nothing new opens: the same editor stays open on its input
        // with its text unchanged.
        assertEquals(editor, fPage.findEditor(editor.getEditorInput()));
        assertEquals(xml, editor.getText());
    }

    @Test
    public void outlineSelectionSelectsElementName() throws Exception
    {
        XMLEditor editor = open("o.xml", XML.getBytes(StandardCharsets.UTF_8));
        fPage.showView("org.eclipse.ui.views.ContentOutline");
        flush();
        IContentOutlinePage page = (IContentOutlinePage)editor.getAdapter(IContentOutlinePage.class);
        page.getControl().setFocus();
        int child = XML.indexOf("<child");
        // findExactNode at "<child" yields the child element node, and selecting it in the outline
        // must select only its name: it starts one past "<" and is 5 characters long.
        page.setSelection(new StructuredSelection(editor.getXMLTree().findExactNode(child)));
        flush();
        assertEquals(new Point(child + 1, "child".length()), widget(editor).getSelectionRange());
    }

    @Test
    public void typedErrorIsMarkedWhileStatusShowsCheckingThenCheckedAndGrammar() throws Exception
    {
        fProject.getFile("d.dtd").create(new ByteArrayInputStream(DTD.getBytes(StandardCharsets.UTF_8)), true, null);
        String xml = doctype("d.dtd");
        XMLEditor editor = open("c.xml", xml.getBytes(StandardCharsets.UTF_8));
        IFile file = fProject.getFile("c.xml");
        // The validation started by opening has to end before the recorders are installed, so the
        // texts they record all come from the edit below.
        while (editor.isValidateInProgress())
            flush();
        flush();
        final List validating = new ArrayList();
        final List parsing = new ArrayList();
        editor.setStatusField(recorder(validating), "Validating");
        editor.setStatusField(recorder(parsing), "Parsing");
        // Clearing after installation keeps in the list only the texts set from the edit onward.
        validating.clear();
        assertEquals(0, file.findMarkers(XMLValidationShell.MARKER_TYPE, false, 0).length);
        // Root may only hold child, so inserting <bad/> on the third line makes the document
        // invalid there.
        widget(editor).replaceTextRange(xml.indexOf("<child/>"), 0, "<bad/>");
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && file.findMarkers(XMLValidationShell.MARKER_TYPE, false, 0).length == 0)
            flush();
        flush();
        IMarker[] markers = file.findMarkers(XMLValidationShell.MARKER_TYPE, false, 0);
        assertTrue(markers.length > 0);
        assertEquals(3, markers[0].getAttribute(IMarker.LINE_NUMBER, -1));
        // The Validating field must first show "Checking..." and end with "Checked", and the
        // Parsing field must end with the grammar kind "DTD", all read through the bundle.
        assertEquals(Local.getString("Checking..."), validating.get(0));
        assertEquals(Local.getString("Checked"), validating.get(validating.size() - 1));
        assertEquals(Local.getString("DTD"), parsing.get(parsing.size() - 1));
    }

    @Test
    public void openDefinitionSelectsDefinesAndTopLevelComponentsHereOrInReachedFiles() throws Exception
    {
        // The grammar includes common.rng, references card from start and defines card. Inside
        // card it references note, which only common.rng defines, and nothing, which no file
        // defines.
        String rng = "<grammar xmlns=\"http://relaxng.org/ns/structure/1.0\">\n<include href=\"common.rng\"/>\n"
            + "<start><ref name=\"card\"/></start>\n<define name=\"card\"><element name=\"card\">"
            + "<ref name=\"note\"/><ref name=\"nothing\"/></element></define>\n</grammar>\n";
        String common = "<grammar xmlns=\"http://relaxng.org/ns/structure/1.0\">\n<define name=\"note\">"
            + "<element name=\"note\"><text/></element></define>\n</grammar>\n";
        // The element addressType and the complexType addressType share a name, so a type
        // reference must pick the complexType. The local note of type xs:int must lose to the
        // top-level note for a ref. cityType is only in the included types.xsd.
        String xsd = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"urn:t\" targetNamespace=\"urn:t\">\n"
            + "<xs:include schemaLocation=\"types.xsd\"/>\n<xs:element name=\"addressType\" type=\"xs:string\"/>\n"
            + "<xs:complexType name=\"addressType\"><xs:sequence><xs:element name=\"note\" type=\"xs:int\"/>"
            + "</xs:sequence></xs:complexType>\n<xs:element name=\"note\" type=\"xs:string\"/>\n"
            + "<xs:element name=\"address\" type=\"tns:addressType\"/>\n<xs:element name=\"city\" type=\"tns:cityType\"/>\n"
            + "<xs:group name=\"g\"><xs:sequence><xs:element ref=\"note\"/></xs:sequence></xs:group>\n</xs:schema>\n";
        String types = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
            + "<xs:simpleType name=\"cityType\"><xs:restriction base=\"xs:string\"/></xs:simpleType>\n</xs:schema>\n";
        fProject.getFile("common.rng").create(new ByteArrayInputStream(common.getBytes(StandardCharsets.UTF_8)), true, null);
        fProject.getFile("types.xsd").create(new ByteArrayInputStream(types.getBytes(StandardCharsets.UTF_8)), true, null);

        XMLEditor editor = open("g.rng", rng.getBytes(StandardCharsets.UTF_8));
        // The first "card" is the ref inside start. Its definition is the define's name, 4
        // characters long, in the same file.
        assertEquals(new Point(rng.indexOf("card\"><element"), 4), openDefinition(editor, rng.indexOf("card") + 1));
        // The first "note" is a ref whose define lives in common.rng, so that file opens and the
        // name is selected there.
        assertEquals(new Point(common.indexOf("note"), 4), openDefinition(editor, rng.indexOf("note") + 1));
        assertEquals("common.rng", fPage.getActiveEditor().getEditorInput().getName());
        // The previous lookup left common.rng active, so the grammar editor is brought back before
        // the next lookup.
        fPage.activate(editor);
        // An undefined name changes nothing: the caret stays where it was with an empty selection,
        // and the same editor stays active.
        assertEquals(new Point(rng.indexOf("nothing") + 2, 0), openDefinition(editor, rng.indexOf("nothing") + 2));
        assertEquals(editor, fPage.getActiveEditor());

        editor = open("schema.xsd", xsd.getBytes(StandardCharsets.UTF_8));
        int type = xsd.indexOf("addressType\"><xs:sequence");
        // "tns:" is 4 characters, so +5 lands inside "addressType". The answer is the
        // complexType's name, 11 characters long, not the element of the same name.
        assertEquals(new Point(type, 11), openDefinition(editor, xsd.indexOf("tns:addressType") + 5));
        // `ref="` is 5 characters, so +6 lands inside "note". The match is the top-level note of
        // type xs:string, not the local one of type xs:int.
        assertEquals(new Point(xsd.indexOf("note\" type=\"xs:string"), 4), openDefinition(editor, xsd.indexOf("ref=\"note") + 6));
        // cityType is reached through xs:include, so types.xsd becomes active with the 8-character
        // name selected.
        assertEquals(new Point(types.indexOf("cityType"), 8), openDefinition(editor, xsd.indexOf("tns:cityType")));
        assertEquals("types.xsd", fPage.getActiveEditor().getEditorInput().getName());
    }

    // Puts the caret at offset, runs Open Definition as Alt+D does, and answers the selection of the editor then active.
    private Point openDefinition(XMLEditor editor, int offset) throws Exception
    {
        widget(editor).setSelection(offset);
        // The command is run through the handler service, as its key binding would run it. The
        // result is read from whichever editor is active afterwards, which may be a different
        // file.
        PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.ralnonor.xmleditor.open.editor", null);
        flush();
        return widget((XMLEditor)fPage.getActiveEditor()).getSelectionRange();
    }

    private static IStatusField recorder(final List texts)
    {
        // The recorder keeps every text in order and ignores images.
        return new IStatusField()
        {
            public void setText(String text)
            {
                texts.add(text);
            }

            public void setImage(Image image)
            {
            }
        };
    }
}
