/*
 * Checks that Local answers the bundle's value for a known key and echoes the key itself for an
 * unknown one, that format fills {0} and turns a doubled apostrophe into one, and that the bundle
 * is reachable directly.
 */
package com.ralnonor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

public class LocalTest
{
    @Test
    public void answersBundleValuesAndTheKeyOtherwise()
    {
        assertEquals("Go to Design", Local.getString("GotoDesign.label"));
        assertEquals("Checking...", Local.getString("Checking..."));
        assertEquals("Can't read a.xml", Local.format("Can''t read {0}", "a.xml"));
        assertNotNull(Local.getBundle().getString("ContentAssistProposal.label"));
    }
}
