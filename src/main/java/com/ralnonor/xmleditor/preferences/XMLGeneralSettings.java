/*
 * Keeps a per-file yes/no flag, stored as the persistent property string "true" or "false", saying
 * whether the schema is primary. An unset property or a read error counts as true, matching
 * isSchemaPrimaryDefault.
 */
package com.ralnonor.xmleditor.preferences;

import com.ralnonor.xmleditor.XMLConstants;
import com.ralnonor.xmleditor.XMLPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class XMLGeneralSettings
{
    public boolean isSchemaPrimary(IFile file)
    {
        String primary;
        try {
            primary = file.getPersistentProperty(XMLConstants.SCHEMA_PRIMARY);
            if (primary == null)
                primary = "true"; //$NON-NLS-1$
        } catch (CoreException e) {
            XMLPlugin.log(e);
            primary = "true"; //$NON-NLS-1$
        }
        // Any stored value other than "true" reads as false.
        return "true".equals(primary); //$NON-NLS-1$
    }

    public void setSchemaPrimary(IFile file, boolean on)
    {
        try {
            file.setPersistentProperty(XMLConstants.SCHEMA_PRIMARY, on ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (CoreException e) {
            XMLPlugin.log(e);
        }
    }

    public boolean isSchemaPrimaryDefault()
    {
        return true;
    }
}
