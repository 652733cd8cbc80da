/*
 * Checks how XMLEncodingHandler picks a file's encoding. setUp makes the handler trust the XML
 * declaration and not fall back to the workbench default. encodingOf stores each sample as a
 * workspace file with US-ASCII as its own property, so a different answer comes from the bytes. A
 * second test checks Encoding.getStandardEquivalent, which maps spellings of one encoding to a
 * single name.
 */
package com.ralnonor.xmleditor.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ralnonor.xml.io.Encoding;
import com.ralnonor.xmleditor.XMLPlugin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.part.FileEditorInput;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XMLEncodingHandlerTest
{
    /**
     * One project is shared by all tests; each sample uses its own file name, since encodingOf
     * creates the file.
     */
    static IProject project;

    @BeforeAll
    static void setUp() throws Exception
    {
        project = ResourcesPlugin.getWorkspace().getRoot().getProject("encodingTest");
        if (!project.exists())
            project.create(null);
        project.open(null);
        XMLEncodingHandler handler = XMLPlugin.getEncodingHandler();
        // These handler settings are global to the plugin and stay as set here for the whole
        // class.
        handler.setHonorXmlDecl(true);
        handler.setUseWorkBenchDefault(false);
    }

    @AfterAll
    static void tearDown() throws Exception
    {
        project.delete(true, null);
    }

    /** The encoding of a closed workspace file, as an editor opening it asks; the file's own property is US-ASCII. */
    private static String encodingOf(String name, byte[] bytes) throws Exception
    {
        IFile file = project.getFile(name);
        file.create(new ByteArrayInputStream(bytes), true, null);
        XMLEncodingHandler handler = XMLPlugin.getEncodingHandler();
        // Setting the property after creation means only detection from the bytes can give
        // anything other than US-ASCII.
        handler.setEncodingProperty(file, "US-ASCII");
        return handler.getEncoding(new FileEditorInput(file), null);
    }

    private static byte[] concat(byte[] a, byte[] b)
    {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    void detectsEncodingFromBytes() throws Exception
    {
        // The three bytes are the UTF-8 byte order mark.
        byte[] bom = {(byte)0xEF, (byte)0xBB, (byte)0xBF};
        assertEquals("UTF-8", encodingOf("bom.xml", concat(bom, "<a>\u00e9</a>".getBytes(StandardCharsets.UTF_8))));
        assertEquals("UTF-8", encodingOf("decl.xml",
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><a>\u00e9</a>".getBytes(StandardCharsets.UTF_8)));
        // Java's UTF-16 encoder writes a byte order mark first, so the answer comes from the mark
        // and not the declaration.
        assertEquals("UTF-16", encodingOf("utf16.xml", "<?xml version='1.0'?><a/>".getBytes(StandardCharsets.UTF_16)));
        // Spaces around '=', single quotes and a lowercase name must still give the standard
        // upper-case name.
        assertEquals("ISO-8859-1", encodingOf("latin1.xml",
            "<?xml version=\"1.0\" encoding = 'iso-8859-1'?><a>\u00e9</a>".getBytes(StandardCharsets.ISO_8859_1)));
        // Neither a byte order mark nor a declaration: the guess is unreliable and the file's property decides.
        assertEquals("US-ASCII", encodingOf("plain.xml", "<a>\u00e9</a>".getBytes(StandardCharsets.UTF_8)));
    }

    /** fixEncoding compares the handler's answer with the provider's, which may be null or spelt otherwise. */
    @Test
    void standardEquivalent()
    {
        assertEquals(Encoding.getStandardEquivalent("UTF-8"), Encoding.getStandardEquivalent("utf8"));
        assertEquals("x-unknown", Encoding.getStandardEquivalent("x-unknown"));
        assertNull(Encoding.getStandardEquivalent(null));
    }
}
