/*
 * Checks SchemaTranslatorShell on the schema conversions used by the convert action. translate
 * gives each input a URL inside a JUnit temporary directory, sends the output to an in-memory
 * MemFiles, and checks translate's boolean result against the expected outcome. The tests cover
 * DTD to each other kind, an RNC schema whose include is read from disk, and a syntax error
 * reported with file and line through ErrorCollector.
 */
package com.ralnonor.xmleditor.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnonor.memio.MemFiles;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Convert-to: the calls XMLConvertToAction makes; kinds 1 dtd, 2 rng, 3 rnc, 4 xsd. */
class SchemaTranslatorShellTest {
    /**
     * A fresh directory per test; only an included schema needs a real file there.
     */
    @TempDir
    Path dir;

    private static final String DTD = "<!ELEMENT list (item+)>\n<!ELEMENT item (#PCDATA)>\n"
        + "<!ATTLIST item id CDATA #REQUIRED>\n";

    /**
     * The input is read from the Reader; url and the output URL only name the schema and its
     * output, which lands in mf.
     */
    private MemFiles translate(String name, String text, int inKind, String outName, int outKind,
                               ErrorCollector errors, boolean ok) {
        MemFiles mf = new MemFiles();
        String url = dir.resolve(name).toUri().toString();
        assertEquals(ok, new SchemaTranslatorShell().translate(new StringReader(text), url, inKind,
            dir.resolve(outName).toUri().toString(), outKind, errors, mf));
        return mf;
    }

    @Test
    void dtdToRngRncAndXsd() {
        String[] outputs = { "a.rng", "a.rnc", "a.xsd" };
        String[] marks = { "<element name=\"item\">", "element item {", "<xs:element name=\"item\">" };
        for (int i = 0; i < 3; i++) {
            ErrorCollector errors = new ErrorCollector();
            // Output kinds 2, 3 and 4 follow from 2 + i, so each pass produces one of rng, rnc and
            // xsd.
            MemFiles.AuxFile[] files = translate("a.dtd", DTD, 1, outputs[i], 2 + i, errors, true).getFiles();
            assertEquals(1, files.length);
            assertEquals(dir.resolve(outputs[i]).toUri().toString(), files[0].getUri());
            assertTrue(files[0].getWriter().toString().contains(marks[i]), files[0].getWriter().toString());
            assertEquals(0, errors.getErrors().size());
        }
    }

    /** The included schema is read from its file and written beside the main output, after it. */
    @Test
    void rncWithIncludeToXsd() throws Exception {
        // The included schema must exist on disk next to main.rnc, since only the main text comes
        // from the Reader.
        Files.writeString(dir.resolve("common.rnc"), "item = element item { attribute id { text } }\n");
        MemFiles.AuxFile[] files = translate("main.rnc",
            "include \"common.rnc\"\nstart = element list { item+ }\n", 3, "main.xsd", 4,
            new ErrorCollector(), true).getFiles();
        assertEquals(2, files.length);
        assertTrue(files[0].getUri().endsWith("/main.xsd"));
        assertTrue(files[0].getWriter().toString().contains("<xs:include schemaLocation=\"common.xsd\"/>"));
        assertTrue(files[1].getUri().endsWith("/common.xsd"));
        assertTrue(files[1].getWriter().toString().contains("<xs:element name=\"item\">"));
    }

    @Test
    void brokenInputReportsFileAndLine() {
        ErrorCollector errors = new ErrorCollector();
        MemFiles mf = translate("bad.rnc", "start =\n  element list { text } }\n", 3, "bad.xsd", 4, errors, false);
        assertEquals(0, mf.getFiles().length);
        ErrorCollector.Problem p = (ErrorCollector.Problem) errors.getErrors().get(0);
        assertEquals(dir.resolve("bad.rnc").toUri().toString(), p.locator.getSystemId());
        assertEquals(2, p.locator.getLineNumber());
        // The worst reported problem must have a severity of at least 2.
        assertTrue(errors.getMaxSeverity() >= 2);
    }
}
