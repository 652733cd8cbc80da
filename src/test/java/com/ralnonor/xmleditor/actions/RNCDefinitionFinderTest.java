/*
 * Builds an RNCTree for a schema whose include names a common.rnc written to a temporary
 * directory. It then calls RNCDefinitionFinder.find with a ref's name, the main schema's URL as
 * base, the tree and a fresh set. A define in the tree itself comes back with null text and the
 * offset of its name. A define found through the include comes back with its file's URL, that
 * file's text, and the offset and length of its name. An unknown name yields null.
 */
package com.ralnonor.xmleditor.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ralnonor.rnceditor.RNCDocumentProvider;
import com.ralnonor.rnceditor.RNCTree;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;

import org.eclipse.jface.text.IDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RNCDefinitionFinderTest
{
    @Test
    void findsTheDefineOfARefHereOrInAnIncludedSchema(@TempDir Path dir) throws Exception
    {
        Files.writeString(dir.resolve("common.rnc"), "# shared\nnote = element note { text }\n");
        // "\\doc" is the ref written with a leading backslash. The test expects it to resolve to
        // the define "doc" in the same text.
        String text = "include \"common.rnc\"\nstart = doc\ndoc = element doc { note*, \\doc? }\n";
        IDocument doc = RNCDocumentProvider.createXMLDocument(text);
        RNCTree tree = new RNCTree();
        tree.updateTree(doc, doc.getPositions("com.ralnonor.partition_category"), 0);
        String url = dir.resolve("main.rnc").toUri().toString();
        RNCDefinitionFinder finder = new RNCDefinitionFinder(null);

        String ref = tree.findNode(text.indexOf("\\doc")).getQName();
        DefinitionTarget own = finder.find(ref, url, tree, new HashSet());
        assertNull(own.text);
        assertEquals(text.indexOf("doc ="), own.offset);

        DefinitionTarget included = finder.find(tree.findNode(text.indexOf("note*")).getQName(), url, tree, new HashSet());
        // Both sides go through Path URIs, so differing spellings of the same file URL still
        // compare equal.
        assertEquals(dir.resolve("common.rnc").toUri(), Path.of(new java.net.URI(included.url)).toUri());
        assertEquals("note", included.text.substring(included.offset, included.offset + included.length));

        assertNull(finder.find("missing", url, tree, new HashSet()));
    }
}
