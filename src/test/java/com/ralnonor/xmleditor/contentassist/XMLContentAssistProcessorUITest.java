/*
 * Drives XMLContentAssistProcessor over the XML editor's viewer in an "assist-ui" project. Each
 * test writes a file, opens it, and pumps the UI event loop until validation has swapped the
 * editor's EmptyWalker for a grammar walker. Proposals are then asked for at offsets computed from
 * the source text, and their display strings, applied text and caret selection are checked. The
 * grammar comes from an internal DTD, an XML Schema named by xsi:schemaLocation, or a RELAX NG
 * schema set in the plugin preferences, and there is one case with no grammar at all.
 */
package com.ralnonor.xmleditor.contentassist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnonor.walker.EmptyWalker;
import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Content assist through the XML editor's viewer, with the walker validation gives it. */
public class XMLContentAssistProcessorUITest
{
    /**
     * book must hold title and then one or more chapter, and chapter takes kind (intro|main), id
     * and n. The sample chapter already has id and kind, and the space before its '>' leaves a
     * caret position inside the tag.
     */
    private static final String BOOK = "<?xml version=\"1.0\"?>\n<!DOCTYPE book [\n"
        + "<!ELEMENT book (title, chapter+)>\n<!ELEMENT title (#PCDATA)>\n<!ELEMENT chapter (#PCDATA)>\n"
        + "<!ATTLIST chapter kind (intro|main) #IMPLIED id CDATA #IMPLIED n CDATA #IMPLIED>\n]>\n"
        + "<book><title>T</title><chapter id=\"x\" kind=\"main\" >c</chapter></book>\n";

    private IProject fProject;
    private IWorkbenchPage fPage;

    @BeforeEach
    public void setUp() throws Exception
    {
        fProject = ResourcesPlugin.getWorkspace().getRoot().getProject("assist-ui");
        // The project is created only if it is missing, then opened either way, so a leftover
        // project from an aborted run does not make setUp fail.
        if (!fProject.exists())
            fProject.create(null);
        fProject.open(null);
        fPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    @AfterEach
    public void tearDown() throws Exception
    {
        fPage.closeAllEditors(false);
        fProject.delete(true, null);
    }

    /** Opens the file and waits until validation has given the editor its grammar's walker. */
    private XMLEditor open(String name, String text, boolean grammar) throws Exception
    {
        IFile file = fProject.getFile(name);
        file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
        XMLEditor editor = (XMLEditor)IDE.openEditor(fPage, file);
        // Display.getCurrent is non-null only on the UI thread, which is where these tests run and
        // where validation's results are delivered.
        Display display = Display.getCurrent();
        // The deadline is 30 s when a grammar walker is expected and 700 ms when it is not.
        long end = System.currentTimeMillis() + (grammar ? 30000 : 700);
        // With a grammar, the loop stops as soon as the walker is no longer an EmptyWalker.
        // Without one, it just dispatches events until the 700 ms run out. On timeout the editor
        // is returned anyway, and the following assertions fail.
        while (System.currentTimeMillis() < end && !(grammar && !(editor.getWalker() instanceof EmptyWalker))) {
            if (!display.readAndDispatch())
                Thread.sleep(10);
        }
        return editor;
    }

    static ICompletionProposal[] assist(BaseEditor editor, int offset)
    {
        // A fresh processor with no activation characters is enough, because proposals are
        // requested directly rather than through a typed trigger.
        return new XMLContentAssistProcessor(new char[0], new char[0])
            .computeCompletionProposals(editor.getViewer(), offset);
    }

    /**
     * Keeps the proposals' order, so the assertions also check the order they are offered in.
     */
    static List displays(ICompletionProposal[] proposals)
    {
        List list = new ArrayList();
        for (int i = 0; i < proposals.length; i++)
            list.add(proposals[i].getDisplayString());
        return list;
    }

    @Test
    public void ltListsTheChildrenTheContentModelAllowsThere() throws Exception
    {
        XMLEditor editor = open("book.xml", BOOK, true);
        IDocument doc = editor.getDocument();
        // Typing '<' before the first title offers the parent's end tag /book plus the one child
        // the model allows there, title.
        int first = BOOK.indexOf("<title>");
        doc.replace(first, 0, "<");
        assertEquals(List.of("/book", "title"), displays(assist(editor, first + 1)));
        // Removing the inserted '<' keeps the later offsets taken from BOOK valid.
        doc.replace(first, 1, "");

        // After title the model allows only chapter.
        int next = BOOK.indexOf("<chapter");
        doc.replace(next, 0, "<");
        ICompletionProposal[] proposals = assist(editor, next + 1);
        assertEquals(List.of("/book", "chapter"), displays(proposals));
        // Applying the element proposal completes the typed '<' into <chapter></chapter> ahead of
        // the existing chapter.
        proposals[1].apply(doc);
        assertTrue(doc.get().startsWith("<chapter></chapter><chapter", next));
        // The caret lands between the new start and end tags, at next + 9.
        assertEquals(next + "<chapter>".length(), proposals[1].getSelection(doc).x);
    }

    @Test
    public void tagListsAttributesNotYetWrittenAndValueTheEnumeration() throws Exception
    {
        XMLEditor editor = open("attrs.xml", BOOK, true);
        IDocument doc = editor.getDocument();
        // Six characters past the start of kind="main" is just inside the opening quote, so the
        // enumeration values are offered.
        assertEquals(List.of("intro", "main"), displays(assist(editor, BOOK.indexOf("kind=\"main") + 6)));

        // The offset is just after the space before '>'. id and kind are already written, so only
        // n remains.
        int tag = BOOK.indexOf(" >c") + 1;
        ICompletionProposal[] proposals = assist(editor, tag);
        assertEquals(List.of("n"), displays(proposals));
        proposals[0].apply(doc);
        // The applied proposal writes n="" and puts the caret between the quotes, at tag + 3.
        assertTrue(doc.get().startsWith("n=\"\">c", tag));
        assertEquals(tag + 3, proposals[0].getSelection(doc).x);
    }

    @Test
    public void xmlSchemaElementsTakeTheDocumentsPrefix() throws Exception
    {
        // The schema has target namespace urn:lib with qualified elements: lib holds name and then
        // any number of book, and book has attributes id and year.
        fProject.getFile("lib.xsd").create(new ByteArrayInputStream((
            "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:lib\""
            + " elementFormDefault=\"qualified\"><xs:element name=\"lib\"><xs:complexType><xs:sequence>"
            + "<xs:element name=\"name\" type=\"xs:string\"/><xs:element name=\"book\" maxOccurs=\"unbounded\">"
            + "<xs:complexType><xs:attribute name=\"id\"/><xs:attribute name=\"year\"/></xs:complexType>"
            + "</xs:element></xs:sequence></xs:complexType></xs:element></xs:schema>\n").getBytes()), true, null);
        // The instance binds urn:lib to the prefix l and locates lib.xsd relative to itself, next
        // to it in the project.
        String text = "<l:lib xmlns:l=\"urn:lib\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xsi:schemaLocation=\"urn:lib lib.xsd\"><l:name>N</l:name><l:book id=\"b\" /></l:lib>\n";
        XMLEditor editor = open("lib.xml", text, true);
        int at = text.indexOf("<l:book");
        editor.getDocument().replace(at, 0, "<");
        // Proposals use the document's prefix l rather than an unprefixed name.
        assertEquals(List.of("/l:lib", "l:book"), displays(assist(editor, at + 1)));
        editor.getDocument().replace(at, 1, "");
        // book already has id, so only year is offered.
        assertEquals(List.of("year"), displays(assist(editor, text.indexOf(" />") + 1)));
    }

    @Test
    public void relaxNgSchemaOfThePreferencesLeadsAssist() throws Exception
    {
        IFile rng = fProject.getFile("r.rng");
        // r requires n with value one or two, allows an optional m, and contains one a followed by
        // zero or more b.
        rng.create(new ByteArrayInputStream(("<element name=\"r\" xmlns=\"http://relaxng.org/ns/structure/1.0\">"
            + "<attribute name=\"n\"><choice><value>one</value><value>two</value></choice></attribute>"
            + "<optional><attribute name=\"m\"/></optional><element name=\"a\"><empty/></element>"
            + "<zeroOrMore><element name=\"b\"><empty/></element></zeroOrMore></element>\n").getBytes()), true, null);
        String key = "com.ralnonor.xmleditor.rng.schema";
        // The schema is given to the plugin by the location URI of the workspace file. The finally
        // block resets the key so later tests run without it.
        XMLPlugin.getDefault().getPreferenceStore().setValue(key, rng.getLocationURI().toString());
        try
        {
            String text = "<r n=\"one\" ><a/><b/></r>\n";
            XMLEditor editor = open("g.xml", text, true);
            int at = text.indexOf("<a/>");
            editor.getDocument().replace(at, 0, "<");
            assertEquals(List.of("/r", "a"), displays(assist(editor, at + 1)));
            editor.getDocument().replace(at, 1, "");
            // n is written, so only the optional m is offered.
            assertEquals(List.of("m"), displays(assist(editor, text.indexOf(" >") + 1)));
            // indexOf("one") is inside the value quotes, so the choice values are offered in
            // schema order.
            assertEquals(List.of("one", "two"), displays(assist(editor, text.indexOf("one"))));
        }
        finally
        {
            XMLPlugin.getDefault().getPreferenceStore().setToDefault(key);
        }
    }

    @Test
    public void withoutGrammarTheEndTagIsOffered() throws Exception
    {
        // Without a grammar, the unclosed <b> is what the assist has to notice.
        String text = "<a><b>text</a>\n";
        XMLEditor editor = open("plain.xml", text, false);
        ICompletionProposal[] proposals = assist(editor, text.indexOf("</a>"));
        // The only proposal closes the innermost open element, and applying it at "</a>" inserts
        // </b> there.
        assertEquals(List.of("/b"), displays(proposals));
        proposals[0].apply(editor.getDocument());
        assertEquals("<a><b>text</b></a>\n", editor.getDocument().get());
    }
}
