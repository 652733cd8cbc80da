package com.ralnonor.xmleditor.validate;

import com.ralnonor.xmleditor.XMLConstants;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * Collects the warnings and errors of a JAXP transform as statuses. A fatal error is rethrown
 * after it is recorded, so the processor stops.
 */
public class ErrorCatcher implements ErrorListener {
    private MultiStatus fStatus = new MultiStatus(XMLConstants.PLUGIN_ID, 0, "", null);

    public void warning(TransformerException e) {
        addStatus(IStatus.WARNING, e.getMessageAndLocation(), null);
    }

    public void error(TransformerException e) {
        addStatus(IStatus.ERROR, e.getMessageAndLocation(), null);
    }

    public void fatalError(TransformerException e) throws TransformerException {
        addStatus(IStatus.ERROR, e.getMessageAndLocation(), null);
        throw e;
    }

    public void addStatus(int severity, String message, Throwable exc) {
        fStatus.add(new Status(severity, XMLConstants.PLUGIN_ID, 0, message, exc));
    }

    /** The worst severity added, IStatus.OK when none. */
    public int getSeverity() {
        return fStatus.getSeverity();
    }

    /** The first message, with the count of the others. */
    public String getSummaryMessage() {
        IStatus[] children = fStatus.getChildren();
        if (children.length == 0)
            return "";
        if (children.length == 1)
            return children[0].getMessage();
        return children[0].getMessage() + " (+" + (children.length - 1) + ")";
    }

    public IStatus getStatus() {
        return fStatus;
    }
}
