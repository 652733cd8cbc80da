package com.ralnonor.xmleditor.contentassist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnonor.walker.EmptyWalker;
import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.XMLEditor;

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
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + (grammar ? 30000 : 700);
        while (System.currentTimeMillis() < end && !(grammar && !(editor.getWalker() instanceof EmptyWalker))) {
            if (!display.readAndDispatch())
                Thread.sleep(10);
        }
        return editor;
    }

    static ICompletionProposal[] assist(BaseEditor editor, int offset)
    {
        return new XMLContentAssistProcessor(new char[0], new char[0])
            .computeCompletionProposals(editor.getViewer(), offset);
    }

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
        int first = BOOK.indexOf("<title>");
        doc.replace(first, 0, "<");
        assertEquals(List.of("/book", "title"), displays(assist(editor, first + 1)));
        doc.replace(first, 1, "");

        int next = BOOK.indexOf("<chapter");
        doc.replace(next, 0, "<");
        ICompletionProposal[] proposals = assist(editor, next + 1);
        assertEquals(List.of("/book", "chapter"), displays(proposals));
        proposals[1].apply(doc);
        assertTrue(doc.get().startsWith("<chapter></chapter><chapter", next));
        assertEquals(next + "<chapter>".length(), proposals[1].getSelection(doc).x);
    }

    @Test
    public void tagListsAttributesNotYetWrittenAndValueTheEnumeration() throws Exception
    {
        XMLEditor editor = open("attrs.xml", BOOK, true);
        IDocument doc = editor.getDocument();
        assertEquals(List.of("intro", "main"), displays(assist(editor, BOOK.indexOf("kind=\"main") + 6)));

        int tag = BOOK.indexOf(" >c") + 1;
        ICompletionProposal[] proposals = assist(editor, tag);
        assertEquals(List.of("n"), displays(proposals));
        proposals[0].apply(doc);
        assertTrue(doc.get().startsWith("n=\"\">c", tag));
        assertEquals(tag + 3, proposals[0].getSelection(doc).x);
    }

    @Test
    public void withoutGrammarTheEndTagIsOffered() throws Exception
    {
        String text = "<a><b>text</a>\n";
        XMLEditor editor = open("plain.xml", text, false);
        ICompletionProposal[] proposals = assist(editor, text.indexOf("</a>"));
        assertEquals(List.of("/b"), displays(proposals));
        proposals[0].apply(editor.getDocument());
        assertEquals("<a><b>text</b></a>\n", editor.getDocument().get());
    }
}
