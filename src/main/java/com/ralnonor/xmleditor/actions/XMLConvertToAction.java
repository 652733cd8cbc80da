/*
 * Converts the grammar open in the active editor into the target kind that a subclass fixes, and
 * opens each resulting file in an editor for that kind. setActiveEditor adapts the editor part to
 * BaseEditor and enables the action only when the editor's kind is among the source bits computed
 * at construction. selectionChanged re-checks the same test. run hands off to convert, which gets
 * the source text from a kind-4 pre-pass, from storage for non-file inputs, or by rereading the
 * file's URL, and then runs SchemaTranslatorShell into in-memory files. Failures are reported in a
 * blocking error dialog over the editor's shell.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.memio.MemFiles;
import com.ralnonor.util.Local;
import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.io.DefaultDocumentReaderFactory;
import com.ralnonor.xml.schema.impl.ExternalEntity;
import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.XMLConstants;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.validate.ErrorCollector;
import com.ralnonor.xmleditor.validate.SchemaTranslatorShell;
import com.ralnonor.xmleditor.validate.XMLSchemaReaderShell;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

public class XMLConvertToAction implements IEditorActionDelegate {

    /**
     * The adapted editor, or null when the active part does not adapt to BaseEditor; convert uses
     * it without a check, so it runs only while isEnabled holds.
     */
    BaseEditor editor = null;
    private int toKind;
    private int fromBits;
    
    /**
     * Class objects are looked up by name on first use and cached in static fields shared by every
     * instance.
     */
    static Class editorClass;
    static Class storageClass;
    
    protected XMLConvertToAction(int kind) {
        // The source kinds are the low five bits with the target kind's own bit cleared, so the
        // action stays disabled in an editor that is already of the target kind.
        fromBits = 0x1f & ~XMLConstants.kindToBit(kind);
        toKind = kind;
    }
    
    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        if (targetEditor instanceof IAdaptable) {
            // A failed lookup is rethrown as NoClassDefFoundError instead of a checked exception.
            if (editorClass == null) {
                try {
                    editorClass = Class.forName("com.ralnonor.xmleditor.BaseEditor");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
            }
            // getAdapter may return null, which leaves the action disabled below.
            editor = (BaseEditor)targetEditor.getAdapter(editorClass);
        }
        else
            editor = null;
        action.setEnabled(isEnabled());
    }

    private boolean isEnabled() {
        // True only when an editor is set and its kind's bit is one of the source bits.
        return editor != null && (XMLConstants.kindToBit(editor.getEditorKind()) & fromBits) != 0;
    }

    /**
     * Reads the editor's XML Schema through XMLSchemaReaderShell and dumps the walker into a
     * character buffer. If the walker collected any errors, it shows them and returns null so that
     * convert stops.
     */
    private CharArrayWriter convertFromXsd() {
        XMLSchemaReaderShell shell = new XMLSchemaReaderShell();
        IWalker walker = shell.getWalkerForXsd(editor.getUrl(), editor.getResourceWatcherCallback());
        List errors = walker.getErrors();
        if (errors != null && errors.size() > 0) {
            showErrorDialog(ActionUtils.errorsToStatus(1, Local.getString("Translation from XML Schema to internal format failed"), errors));
            return null;
        }
        return shell.dumpWalker(walker, null, true, 10);
    }    
    
    public void run(IAction action) {
        convert();
    }

    /**
     * Translates the editor's grammar into the target kind and opens
     * each resulting file in its own editor.
     */
    private void convert() {
        int ekind = editor.getEditorKind();
        MemFiles.AuxFile [] nfs = null;
        String uri = null;
        // A kind-4 source first goes through convertFromXsd, and the buffer is held as a single
        // in-memory file named with the rng extension, so dir/a.xsd yields a.rng.
        if (ekind == 4) {
            CharArrayWriter caw = convertFromXsd();
            if (caw == null)
                return;
            MemFiles mf = new MemFiles();
            uri = deriveUri(editor.getUrl(), "rng");
            mf.addFile(getName(uri), caw, "UTF-8");
            nfs = mf.getFiles();
        }
        Reader reader;
        String editorUrl;
        // When the source was kind 4 and the target is kind 2, the pre-pass output is already the
        // result and the translator is skipped; every other case runs the translator below.
        if (nfs == null || toKind != 2) {
            if (nfs != null) {
                MemFiles.AuxFile p = nfs[0];
                char chars[] = p.getWriter().toCharArray();
                reader = new CharArrayReader(chars);
                // The pre-pass output reaches the translator as kind 2 under the derived rng URI,
                // not as the editor's own kind and URL.
                ekind = 2;
                editorUrl = uri;
            }
            else {
                // An input that is not a workspace file must adapt to IStorage; if it does not,
                // the conversion ends with an error dialog.
                if (!(editor.getEditorInput() instanceof IFileEditorInput)) {
                    IEditorInput ei = editor.getEditorInput();
                    if (storageClass == null) {
                        try {
                            storageClass = Class.forName("org.eclipse.core.resources.IStorage");
                        } catch (ClassNotFoundException e) {
                            throw new NoClassDefFoundError(e.getMessage());                            
                        }
                    }
                    IStorage storage = (IStorage)ei.getAdapter(storageClass);
                    if (storage == null) {
                        showErrorDialog(ActionUtils.makeErrorStatus(1, 
                            Local.format("Unknown storage format for {0}", editor.getEditorInput().getName())));
                        return;
                    }
                    // The memory: prefix marks a URL that has no file behind it; deriveUri strips
                    // it again.
                    editorUrl = "memory:" + editor.getEditorInput().getName();
                    try {
                        // IReaderStorage supplies characters directly. Other storage gives bytes
                        // decoded with the editor's encoding, falling back to the platform default
                        // when that encoding is unsupported.
                        if (storage instanceof IReaderStorage)
                            reader = ((IReaderStorage)storage).getCharContents();
                        else {
                            InputStream is = storage.getContents();
                            String encoding = editor.getEncoding();
                            try {
                                reader = new InputStreamReader(is, encoding);
                            } catch (UnsupportedEncodingException e) {
                                reader = new InputStreamReader(is);
                            }
                        }
                    } catch (CoreException e) {
                        showErrorDialog(ActionUtils.makeErrorStatus(1, 
                            Local.format("Can''t make a reader for {0}", editorUrl), e));
                        return;
                    }
                }
                else {
                    editorUrl = editor.getUrl();
                    // File inputs are reread from their URL, not taken from the editor's buffer.
                    ExternalEntity entity = new ExternalEntity(null, null, editorUrl, DefaultDocumentReaderFactory.getFactory());
                    char chars[];
                    try {
                        chars = entity.getContents();
                    } catch (IOException e) {
                        showErrorDialog(ActionUtils.makeErrorStatus(1, 
                                Local.format("Can''t read {0}", editorUrl), e));
                        return;                    
                    }
                    reader = new CharArrayReader(chars);
                    String encoding = editor.getEncoding();
                }
            }
            SchemaTranslatorShell shell = new SchemaTranslatorShell();
            // The output URL keeps the source's base name and takes the target kind's extension.
            String myUrl = deriveUri(editorUrl, XMLConstants.kindToExtension(toKind));
            ErrorCollector reporter = new ErrorCollector();
            MemFiles mf = new MemFiles();
            shell.translate(reader, editorUrl, ekind, myUrl, toKind, reporter, mf);
            int maxLevel = reporter.getMaxSeverity();
            // Errors and warnings are shown, but conversion goes on, and whatever files the
            // translator produced are still opened. A highest severity of 1 or below titles the
            // dialog as a warning.
            if (reporter.getErrors().size() > 0) {
                showErrorDialog(ActionUtils.errorsToStatus(1, 
                        maxLevel <= 1 ? Local.getString("Translation warning") : Local.getString("Translation failed"), 
						reporter));
            }
            nfs = mf.getFiles();
        }
        // Files are opened from last to first, so nfs[0] is the last editor opened.
        for (int i = nfs.length - 1; i >= 0; i--) {
            MemFiles.AuxFile p = nfs[i];
            CharArrayWriter writer = p.getWriter();
            String name = getName(p.getUri());
            String encoding = p.getEncoding();
            // Each output is wrapped as in-memory storage under its bare file name, with that
            // file's own encoding.
            Storage s = new Storage(writer.toCharArray(), name, name, encoding);
            IWorkbenchWindow window = XMLPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
            IWorkbenchPage page = window.getActivePage();
            // Nothing is opened when the window has no active page.
            if (page != null) {
                try {
                    page.openEditor(s, XMLConstants.kindToId(toKind));
                } catch (PartInitException e) {
                    XMLPlugin.log(e);
                }
            }
        }
    }

    private void showErrorDialog(IStatus status) {
        // The dialog blocks until it is closed; the mask lets the status's info, warning and error
        // entries all show.
        ErrorDialog dialog = new ErrorDialog(editor.getSite().getShell(), Local.getString("Convert Failed"), null, status, 
                IStatus.INFO | IStatus.WARNING | IStatus.ERROR);
        dialog.setBlockOnOpen(true);
        dialog.open();
    }
    
    private String getOutputName() {
        return getName(getOutputUri());
    }

    private String getOutputUri() {
        return deriveUri(editor.getUrl(), XMLConstants.kindToExtension(toKind));
    }

    /**
     * Returns the text after the last slash, or the whole string when there is none: a/b/c.rng
     * gives c.rng.
     */
    public static String getName(String s) {
        int i = s.lastIndexOf('/');
        if (i < 0)
            return s;
        return s.substring(i + 1);
    }	
    
    /**
     * Replaces the extension after the last dot of the final path segment and drops a leading
     * memory: prefix, so (memory:a.dtd, rng) gives a.rng. In dir.v1/file the dot comes before the
     * slash, so the result is dir.v1/file.rng. A dot at index 0 is not an extension, so .x gives
     * .x.rng.
     */
    public static String deriveUri(String uri, String extension) {
        String prefix = "memory:";
        if (uri.startsWith(prefix)) {
            uri = uri.substring(prefix.length());
        }
        int lastSlash = uri.lastIndexOf('/');
        int lastdot = uri.lastIndexOf('.');
        if (lastdot > 0 && lastdot > lastSlash)
            return uri.substring(0, lastdot + 1) + extension;
        return uri + '.' + extension;
    }

    public void selectionChanged(IAction action, ISelection theSelection) {
        action.setEnabled(isEnabled());        
    }

    /**
     * Each subclass fixes the target kind passed to the constructor.
     */
    public static class ToDtd extends XMLConvertToAction {
        public ToDtd() { super(1); }
    }

    public static class ToRng extends XMLConvertToAction {
        public ToRng() { super(2); }
    }

    public static class ToRnc extends XMLConvertToAction {
        public ToRnc() { super(3); }
    }

    public static class ToXsd extends XMLConvertToAction {
        public ToXsd() { super(4); }
    }

}
