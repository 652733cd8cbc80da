/*
 * Helpers for actions: opening a file-system file in an editor, and building statuses for dialogs.
 * openFile wraps the file in a private editor input, which the workbench compares by file when it
 * decides whether an editor is already open. Every status built here carries the plugin id.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.xmleditor.XMLConstants;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.validate.ErrorCollector;

import java.io.File;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.editors.text.ILocationProvider;

/**
 * Opening files outside the workspace, and statuses for error dialogs.
 */
public class ActionUtils {

    /**
     * Opens (or brings up) the editor editorId on the file at the file system path. The input is
     * an ILocationProvider, so the file is read in the encoding its XML declaration names.
     */
    public static IEditorPart openFile(String path, String editorId) throws CoreException {
        // Needs the UI thread, where the active window and page exist.
        IWorkbenchPage page = XMLPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
        // Made absolute so that relative and absolute spellings of one path give equal inputs.
        File file = new File(path).getAbsoluteFile();
        // A directory counts as missing, as does a path that does not exist.
        if (!file.isFile())
            throw new CoreException(makeErrorStatus(0, path + " does not exist"));
        // The workbench brings up an open editor whose input equals this one instead of opening a
        // second.
        return page.openEditor(new LocalFileInput(file), editorId);
    }

    /**
     * One child per error: IStatus elements as they are, collected problems with their severity,
     * anything else as an error with its text.
     */
    public static IStatus errorsToStatus(int code, String msg, List errors) {
        MultiStatus status = new MultiStatus(XMLConstants.PLUGIN_ID, code, msg, null);
        for (Iterator iter = errors.iterator(); iter.hasNext(); ) {
            Object error = iter.next();
            int severity = IStatus.ERROR;
            if (error instanceof ErrorCollector.Problem) {
                int level = ((ErrorCollector.Problem)error).severity;
                // Problem levels map as follows: 0 or less to INFO, 1 to WARNING, 2 or more to
                // ERROR. Other elements stay ERROR.
                severity = level <= 0 ? IStatus.INFO : level == 1 ? IStatus.WARNING : IStatus.ERROR;
            }
            // A null element becomes a status with the text "null". The MultiStatus takes the
            // highest severity among its children.
            status.add(error instanceof IStatus ? (IStatus)error
                : new Status(severity, XMLConstants.PLUGIN_ID, code, String.valueOf(error), null));
        }
        return status;
    }

    public static IStatus errorsToStatus(int code, String msg, ErrorCollector reporter) {
        return errorsToStatus(code, msg, reporter.getErrors());
    }

    public static IStatus makeErrorStatus(int code, String msg) {
        return makeErrorStatus(code, msg, null);
    }

    public static IStatus makeErrorStatus(int code, String msg, Throwable e) {
        return new Status(IStatus.ERROR, XMLConstants.PLUGIN_ID, code, msg, e);
    }

    /**
     * Editor input for a file outside the workspace, equal to any other input on the same File.
     */
    private static class LocalFileInput extends PlatformObject implements IURIEditorInput, ILocationProvider {
        private final File fFile;

        LocalFileInput(File file) {
            fFile = file;
        }

        public URI getURI() {
            return fFile.toURI();
        }

        public IPath getPath(Object element) {
            // The element argument is ignored; the path is always this input's file.
            return new Path(fFile.getPath());
        }

        public boolean exists() {
            return fFile.exists();
        }

        public ImageDescriptor getImageDescriptor() {
            return null;
        }

        public String getName() {
            return fFile.getName();
        }

        public IPersistableElement getPersistable() {
            // With no persistable element, the editor is not restored in a later session.
            return null;
        }

        public String getToolTipText() {
            return fFile.getPath();
        }

        public boolean equals(Object o) {
            return o instanceof LocalFileInput && fFile.equals(((LocalFileInput)o).fFile);
        }

        public int hashCode() {
            return fFile.hashCode();
        }
    }
}
