/*
 * Generates a DTD from an XMLEditor's document. The action is also the generator's error handler:
 * error records the message in fError, and run checks it once the generator has walked the tree.
 * run proceeds only for a text selection in an XMLEditor whose input is a workspace file. It
 * writes an XML declaration, a comment naming the source and the DTD into a UTF-8 byte buffer,
 * then opens that as in-memory storage in the DTD editor. run tests the selection that
 * selectionChanged stores, so it depends on selectionChanged having been called first.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.xml.parsers.IErrorHandler;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.generators.XMLDTDGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

/**
 * Generates a DTD from the XML document in the active editor and opens
 * it in a DTD editor.
 */
public class XMLGenerateDTDAction implements IEditorActionDelegate, IErrorHandler {
    
    private XMLEditor fEditor;
    private ISelection fSelection;
    private XMLDTDGenerator fGenerator;
    private String fError;

    
    private static final String DTD_EXTENSION = ".dtd";

    public XMLGenerateDTDAction(){}

    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        if (targetEditor instanceof XMLEditor)
            fEditor = (XMLEditor)targetEditor;
        else
            fEditor = null;
    }

    public void run(IAction action) {
        if (! (fSelection instanceof ITextSelection)) return;
        if (fEditor == null) return;
        if (! (fEditor.getEditorInput() instanceof IFileEditorInput)) return;
        IFileEditorInput finput = (IFileEditorInput)fEditor.getEditorInput();
        IFile file = finput.getFile();
        // The target name swaps the last extension for .dtd, so doc.xml gives doc.dtd. A name with
        // no dot, or whose dot is at index 0 such as .cfg, gets .dtd appended.
        String targetName = "", sourceName = file.getName();
        int lastdot = sourceName.lastIndexOf('.');
        if (lastdot > 0)
            targetName = sourceName.substring(0, lastdot) + DTD_EXTENSION;
        else
            targetName = sourceName + DTD_EXTENSION;
        fGenerator = new XMLDTDGenerator(this);
        try {
            // Cleared before each run so that an earlier failure does not block this one.
            fError = null;
            fGenerator.run(fEditor.getXMLTree().getHead());
            if (fError == null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    Writer stream = new OutputStreamWriter(baos, "UTF-8");
                    stream.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                    String[] delimiters = fEditor.getDocument().getLegalLineDelimiters();
                    // The document's last legal line delimiter ends every line written.
                    String endOfLine = delimiters[delimiters.length - 1];
                    stream.write(endOfLine);
                    stream.write("<!-- Generated from " + sourceName + " by XMLBuddy -->" + endOfLine);
                    if (fGenerator.printDTD(stream, endOfLine)) {
                        // Closing flushes the encoder into baos before the bytes are taken.
                        stream.close();
                        byte dtdBytes[] = baos.toByteArray();
                        Storage storage = new Storage(dtdBytes, targetName, sourceName);
                        IWorkbenchWindow window = XMLPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
                        IWorkbenchPage page = window.getActivePage();
                        // Nothing opens when the window has no active page.
                        if (page != null) {
                            try {
                                page.openEditor(storage, "com.ralnonor.xmleditor.XMLEditor.dtd");
                            } catch (PartInitException e) {
                                XMLPlugin.log(e);
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    XMLPlugin.log(e);
                } catch (IOException e) {
                    XMLPlugin.log(e);
                }
            }
        }
        finally {
            // The generator reference is dropped after each run, whether it succeeded or not.
            fGenerator = null;
        }
    }

    public void selectionChanged(IAction action, ISelection thisSelection) {
        fSelection = thisSelection;
        boolean enabled = false;
        if (fSelection instanceof ITextSelection) {
            if (fEditor != null) {
                // Enabled only for a text selection in an XMLEditor of kind 0 that holds XML.
                enabled = fEditor.getEditorKind() == 0 && fEditor.isXml();
            }
        }
        action.setEnabled(enabled);
    }
    
    /**
     * Records the message for run to check and returns false to the generator.
     */
    public boolean error(String msg) {
        fError = msg;
        return false;
    }

    private static XMLGenerateDTDAction fDelegate;
    
    /**
     * Creates one shared instance on the first call and returns that same instance on later calls.
     */
    public static XMLGenerateDTDAction getDelegate() {
        if (fDelegate == null)
            fDelegate = new XMLGenerateDTDAction();
        return fDelegate;
    }
    
}
