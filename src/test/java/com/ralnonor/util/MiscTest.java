/*
 * Checks Misc's URL helpers. A relative reference resolves against the base document's URL, ".."
 * moves up a directory, an absolute URL passes through, and a null base returns the reference
 * unchanged. Paths and file URLs also convert both ways.
 */
package com.ralnonor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class MiscTest
{
    @Test
    public void resolvesRelativeUrlsAsCallersExpect()
    {
        assertEquals("file:/d/a.xsd", Misc.getAbsUrl("file:/d/doc.xml", "a.xsd"));
        assertEquals("file:/a.xsd", Misc.getAbsUrl("file:/d/doc.xml", "../a.xsd"));
        assertEquals("http://x/y.dtd", Misc.getAbsUrl("file:/d/doc.xml", "http://x/y.dtd"));
        assertEquals("a.xsd", Misc.getAbsUrl(null, "a.xsd"));
        assertTrue(Misc.isAbsolute("file:/d/a.xsd"));
        // A drive-letter path is not counted as absolute, so a one-letter prefix before the colon
        // does not count as a scheme here.
        assertFalse(Misc.isAbsolute("c:/d/a.xsd"));
        assertFalse(Misc.isAbsolute("a.xsd"));
    }

    @Test
    public void pathsAndFileUrlsRoundTrip()
    {
        // The space in "a dir" checks that converting the path to a URL and back gives the same
        // text.
        String url = Misc.absPathToUrl("/tmp/a dir/doc.xml");
        assertTrue(url.startsWith("file:/"));
        assertEquals("/tmp/a dir/doc.xml", Misc.fileUrlToPath(url));
        assertEquals("doc.xml", Misc.getName(url));
    }
}
