/*
 * Checks ExternalEntity, built with a base URL and the default document reader factory. A relative
 * system id is resolved against that base, and the file is read in the encoding its XML
 * declaration names. A missing file makes getContents throw IOException, while CacheEntityResolver
 * answers null for the same URL instead of throwing.
 */
package com.ralnonor.xml.schema.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnonor.xml.io.DefaultDocumentReaderFactory;
import com.ralnonor.xml.schema.IExternalEntity;
import com.ralnonor.xmleditor.xerces.CacheEntityResolver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExternalEntityTest
{
    @TempDir
    Path dir;

    /** As the editor opens a URI written in a document: resolved against the document, read in its declared encoding. */
    @Test
    void readsRelativeSystemIdAgainstFileBase() throws Exception
    {
        // The é is written as a single ISO-8859-1 byte, so the text comes back equal only if it is
        // decoded with the declared encoding rather than as UTF-8.
        String text = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><b>\u00e9</b>";
        Files.createDirectory(dir.resolve("sub"));
        File b = dir.resolve("sub/b.xml").toFile();
        Files.write(b.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        // The base names a.xml, which is never created. The expected URL of sub/b.xml shows that
        // resolution only needs the base's directory.
        String base = dir.resolve("a.xml").toUri().toString();

        ExternalEntity parser = new ExternalEntity(null, null, base, DefaultDocumentReaderFactory.getFactory());
        IExternalEntity ee = parser.getEntity(null, "sub/b.xml");
        assertEquals(b.toURI().toString(), ee.getAbsUrl());
        assertEquals(text, new String(ee.getContents()));
    }

    /** Go-to-definition and Convert-to catch the IOException; the validation resolver logs it and answers null. */
    @Test
    void missingFileGivesIOException() throws Exception
    {
        // The URL points into the temporary directory at a file that is never written.
        String missing = dir.resolve("missing.dtd").toUri().toString();
        assertThrows(IOException.class,
            () -> new ExternalEntity(null, null, missing, DefaultDocumentReaderFactory.getFactory()).getContents());
        assertNull(new CacheEntityResolver(null).resolveEntity(null, missing));
    }
}
