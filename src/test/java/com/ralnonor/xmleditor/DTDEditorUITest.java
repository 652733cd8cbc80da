/*
 * Creates a project holding a DTD with one malformed declaration, then opens an XML file so that a
 * real editor site exists. A standalone DTDEditor is initialised on that site inside a new shell.
 * The test pumps the display until validation marks the DTD, then checks the marker's line, the
 * outline's top-level labels and the content-assist names offered inside a content model. The
 * finally block disposes the editor and shell, closes all editors and deletes the project, so a
 * failed assertion still leaves the workspace empty.
 */
package com.ralnonor.xmleditor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralnonor.xmleditor.contentassist.XMLContentAssistProcessor;
import com.ralnonor.xmleditor.validate.XMLValidationShell;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.junit.jupiter.api.Test;

/**
 * The DTD text editor on its own (the design editor around it has no graphic page yet), in a
 * shell of its own and with the site of an open XML editor.
 */
public class DTDEditorUITest
{
    /**
     * The third line, "<!ELEMENT chapter (#PCDATA>", lacks its ")" and is the one syntax error the
     * test expects to be marked.
     */
    private static final String DTD = "<!ELEMENT book (title, chapter+)>\n<!ATTLIST book id CDATA #IMPLIED>\n"
        + "<!ELEMENT chapter (#PCDATA>\n<!ELEMENT title (#PCDATA)>\n";

    @Test
    public void syntaxErrorIsMarkedOnItsLineOutlineListsDeclarations() throws Exception
    {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("dtd-ui");
        project.create(null);
        project.open(null);
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        Shell shell = new Shell();
        DTDEditor editor = new DTDEditor();
        try {
            IFile dtd = project.getFile("book.dtd");
            dtd.create(new ByteArrayInputStream(DTD.getBytes(StandardCharsets.UTF_8)), true, null);
            IFile xml = project.getFile("host.xml");
            xml.create(new ByteArrayInputStream("<x/>".getBytes(StandardCharsets.UTF_8)), true, null);
            // The host editor is opened only so its editor site can be passed to init.
            BaseEditor host = (BaseEditor)IDE.openEditor(page, xml);
            editor.init(host.getEditorSite(), new FileEditorInput(dtd));
            editor.createPartControl(shell);

            Display display = Display.getCurrent();
            // Validation runs outside the test's call, so events are dispatched, with a 10 ms
            // sleep when idle, until a marker appears or 30 s pass.
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end && dtd.findMarkers(XMLValidationShell.MARKER_TYPE, false, 0).length == 0) {
                if (!display.readAndDispatch())
                    Thread.sleep(10);
            }
            IMarker[] markers = dtd.findMarkers(XMLValidationShell.MARKER_TYPE, false, 0);
            assertEquals(1, markers.length);
            // The marker must point at the third line, where the declaration without ")" sits.
            assertEquals(3, markers[0].getAttribute(IMarker.LINE_NUMBER, -1));

            IContentOutlinePage outline = (IContentOutlinePage)editor.getAdapter(IContentOutlinePage.class);
            outline.createControl(shell);
            Tree tree = (Tree)outline.getControl();
            List labels = new ArrayList();
            for (int i = 0; i < tree.getItemCount(); i++)
                labels.add(tree.getItem(i).getText());
            // The outline lists the declarations in document order, each as its keyword and name,
            // with the broken chapter declaration still present.
            assertEquals(List.of("ELEMENT book", "ATTLIST book", "ELEMENT chapter", "ELEMENT title"), labels);

            // In a content model, the declared element names.
            ICompletionProposal[] proposals = new XMLContentAssistProcessor(new char[0], new char[0])
                .computeCompletionProposals(editor.getViewer(), DTD.indexOf("title,"));
            List names = new ArrayList();
            for (int i = 0; i < proposals.length; i++)
                names.add(proposals[i].getDisplayString());
            assertEquals(List.of("book", "chapter", "title"), names);
        }
        finally {
            editor.dispose();
            shell.dispose();
            page.closeAllEditors(false);
            project.delete(true, null);
        }
    }
}
