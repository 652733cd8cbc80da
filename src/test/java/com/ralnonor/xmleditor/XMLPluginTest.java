/*
 * Checks the plug-in preference store's values: tab width 4, encoding UTF-8, the "honor" flag set,
 * and a validation delay above zero. getSyncOutline must return the same boolean as the stored
 * syncoutline key, whatever that value is.
 */
package com.ralnonor.xmleditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.Test;

public class XMLPluginTest
{
    @Test
    public void preferenceDefaultsAreInForce()
    {
        IPreferenceStore store = XMLPlugin.getDefault().getPreferenceStore();
        assertEquals(4, store.getInt("com.ralnonor.xmleditor.tabwidth"));
        assertEquals("UTF-8", store.getString("com.ralnonor.xmleditor.encoding"));
        assertTrue(store.getBoolean("com.ralnonor.xmleditor.honor"));
        assertTrue(store.getInt(XMLConstants.ID_VALIDATE_DELAY) > 0);
        assertEquals(store.getBoolean("com.ralnonor.xmleditor.syncoutline"), XMLPlugin.getDefault().getSyncOutline());
    }
}
