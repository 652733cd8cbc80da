/*
 * Builds the schema from an XMLEditor whose input is a workspace file. The action is the
 * generator's error handler: error stores the message, and run continues only if nothing was
 * stored while parseRoot walked the document root. The text returned by parseRoot goes to
 * printRncSchema, which writes after a header comment into a UTF-8 byte buffer. The bytes are
 * wrapped in the nested Storage, which serves as both storage and editor input. run tests the
 * selection that selectionChanged keeps.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.util.Local;
import com.ralnonor.xml.parsers.IErrorHandler;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.generators.XMLDTDGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

/**
 * Generates a RELAX NG compact schema from the XML document in the active
 * editor and opens it in an RNC editor.
 */
public class XMLGenerateRncAction implements IEditorActionDelegate, IErrorHandler {
    
    private XMLEditor fEditor;
    private ISelection fSelection;
    private String fError;
    private static final String RNC_EXTENSION = ".rnc";

    public XMLGenerateRncAction(){}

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
        String targetName = "", sourceName = file.getName();
        // doc.xml gives doc.rnc; a name with no dot, or with only a leading dot, gets .rnc
        // appended.
        int lastdot = sourceName.lastIndexOf('.');
        if (lastdot > 0)
            targetName = sourceName.substring(0, lastdot) + RNC_EXTENSION;
        else
            targetName = sourceName + RNC_EXTENSION;
        XMLDTDGenerator generator = new XMLDTDGenerator(this);
        // Reset before parsing so that only errors from this run stop it.
        fError = null;
        // The root's schema text from parseRoot is handed to printRncSchema below.
        String rootSchema = generator.parseRoot(fEditor.getXMLTree().getRoot());
        if (fError == null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                Writer stream = new OutputStreamWriter(baos, "UTF-8");
                String[] delimiters = fEditor.getDocument().getLegalLineDelimiters();
                String endOfLine = delimiters[delimiters.length - 1];
                // The header is a comment line, since # starts a comment in the compact syntax;
                // the last legal line delimiter ends each line.
                stream.write("# Generated from " + sourceName + " by XMLBuddy" + endOfLine);
                if (generator.printRncSchema(stream, endOfLine, rootSchema)) {
                    // Closing flushes the encoder into baos before the bytes are read.
                    stream.close();
                    byte rncBytes[] = baos.toByteArray();
                    Storage storage = new Storage(rncBytes, targetName, sourceName);
                    IWorkbenchWindow window = XMLPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
                    IWorkbenchPage page = window.getActivePage();
                    // Nothing opens when the window has no active page.
                    if (page != null) {
                        try {
                            page.openEditor(storage, "com.ralnonor.rnceditor.RNCEditor");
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

    public void selectionChanged(IAction action, ISelection thisSelection) {
        fSelection = thisSelection;
        // Enabled only for a text selection in an XMLEditor of kind 0 that holds XML.
        action.setEnabled(fSelection instanceof ITextSelection && fEditor != null
                && (fEditor.getEditorKind() == 0 && fEditor.isXml()));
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
     * Creates on the first call, and returns afterwards, an XMLGenerateDTDAction held in this
     * class's own static field, separate from the instance that XMLGenerateDTDAction.getDelegate
     * keeps.
     */
    public static XMLGenerateDTDAction getDelegate() {
        if (fDelegate == null)
            fDelegate = new XMLGenerateDTDAction();
        return fDelegate;
    }
    
    /**
     * An in-memory, read-only input over a fixed byte array. It is its own storage, has no
     * workspace path, adapts to nothing, and gives the workbench nothing to save for restoring the
     * editor later.
     */
    private static class Storage implements IStorage, IStorageEditorInput {

        private String fName, fOldName;
        private byte[] fBytes;
        
        public Storage(byte[] bytes, String name, String oldName) {
            fBytes = bytes;
            fName = name;
            fOldName = oldName;
        }
        
        /**
         * Returns a fresh stream over the same bytes on each call, so the contents can be read
         * more than once.
         */
        public InputStream getContents() throws CoreException {
            return new ByteArrayInputStream(fBytes);
        }

        public IPath getFullPath() {
            return null;
        }

        public String getName() {
            return fName;
        }

        public boolean isReadOnly() {
            return true;
        }

        public Object getAdapter(Class adapter) {
            return null;
        }

        /**
         * Reports that it does not exist, since the bytes live only in memory.
         */
        public boolean exists() {
            return false;
        }

        public ImageDescriptor getImageDescriptor() {
            return null;
        }

        public IPersistableElement getPersistable() {
            return null;
        }

        public String getToolTipText() {
            // The tooltip names the source file the output was generated from.
            return Local.format("Generated from {0}", fOldName);
        }

        public IStorage getStorage() throws CoreException {
            return this;
        }

    } 

}
