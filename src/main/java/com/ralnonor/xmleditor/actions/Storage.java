package com.ralnonor.xmleditor.actions;

import com.ralnonor.util.Local;
import com.ralnonor.util.Misc;
import com.ralnonor.xmleditor.XMLConstants;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;

/**
 * Read-only in-memory editor input, either characters or bytes. It is its own storage, has no path
 * and does not exist as a file. oldName is where the contents came from (a URL or a file name).
 */
public class Storage implements IStorageEditorInput, IEncodedStorage, IReaderStorage {
    private final String fName, fOldName, fEncoding;
    private final char[] fChars;
    private final byte[] fBytes;

    public Storage(char[] contents, String name, String oldName, String encoding) {
        fChars = contents;
        fBytes = null;
        fName = name;
        fOldName = oldName;
        fEncoding = encoding;
    }

    /**
     * bytes are UTF-8, or in the encoding their XML declaration names.
     */
    public Storage(byte[] bytes, String name, String oldName) {
        fChars = null;
        fBytes = bytes;
        fName = name;
        fOldName = oldName;
        fEncoding = null;
    }

    public String getOldName() {
        return fOldName;
    }

    /**
     * Character contents in the encoding given, each call a fresh stream.
     */
    public InputStream getContents() throws CoreException {
        if (fBytes != null)
            return new ByteArrayInputStream(fBytes);
        try {
            return new ByteArrayInputStream(new String(fChars).getBytes(fEncoding));
        } catch (UnsupportedEncodingException e) {
            throw new CoreException(new Status(IStatus.ERROR, XMLConstants.PLUGIN_ID, 0, e.getMessage(), e));
        }
    }

    public Reader getCharContents() throws CoreException {
        if (fChars != null)
            return new CharArrayReader(fChars);
        try {
            return new InputStreamReader(getContents(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new CoreException(new Status(IStatus.ERROR, XMLConstants.PLUGIN_ID, 0, e.getMessage(), e));
        }
    }

    /**
     * null for bytes: their declaration decides.
     */
    public String getCharset() {
        return fEncoding;
    }

    public IStorage getStorage() {
        return this;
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

    public boolean exists() {
        return false;
    }

    public ImageDescriptor getImageDescriptor() {
        return null;
    }

    public IPersistableElement getPersistable() {
        return null;
    }

    /**
     * The URL read, or the file the contents were generated from.
     */
    public String getToolTipText() {
        return Misc.isAbsolute(fOldName) ? fOldName : Local.format("Generated from {0}", fOldName);
    }

    public <T> T getAdapter(Class<T> adapter) {
        if (adapter.isInstance(this))
            return adapter.cast(this);
        return Platform.getAdapterManager().getAdapter(this, adapter);
    }
}
