/*
 * Runs XMLValidationShell, as the class comment describes, against one workspace project created
 * before all tests, which holds a DTD, an XML Schema and a RELAX NG grammar. Each test writes a
 * document into the project, validates it, and compares the sorted line numbers of the validation
 * markers on that file. Most tests then validate a corrected text in the same file and expect no
 * markers, so each run must replace the markers of the previous one. Grammars come from a DOCTYPE,
 * from xsi:noNamespaceSchemaLocation, or from a preference; tests that set a preference restore
 * its default in a finally block. The last test reads the walker the shell built from the DTD.
 */
package com.ralnonor.xmleditor.validate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnonor.walker.IWalker;
import com.ralnonor.xmleditor.DTDParams;
import com.ralnonor.xmleditor.XMLPlugin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Validation as BaseEditor runs it: backgroundValidate on the worker, then showValidateErrors
 * (here without an editor: the markers go on the file validated). Lines count from 1.
 */
class XMLValidationShellTest {
    /**
     * The project is shared by all tests: setUp creates it and tearDown deletes it.
     */
    private static IProject project;

    /**
     * r holds one a followed by any number of b; kind is optional and must be x or y; b is empty
     * and needs n.
     */
    private static final String DTD = "<!ELEMENT r (a, b*)>\n<!ATTLIST r kind (x|y) #IMPLIED>\n"
        + "<!ELEMENT a (#PCDATA)>\n<!ELEMENT b EMPTY>\n<!ATTLIST b n CDATA #REQUIRED>\n";
    /**
     * r must hold exactly one a whose text is an xs:int.
     */
    private static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>\n"
        + "<xs:element name='r'><xs:complexType><xs:sequence><xs:element name='a' type='xs:int'/>\n"
        + "</xs:sequence></xs:complexType></xs:element></xs:schema>\n";
    /**
     * r must hold one text-only a, and may carry n with the value one or two.
     */
    private static final String RNG = "<element name='r' xmlns='http://relaxng.org/ns/structure/1.0'>\n"
        + "<element name='a'><text/></element><optional><attribute name='n'><choice><value>one</value>"
        + "<value>two</value></choice></attribute></optional></element>\n";

    @BeforeAll
    static void setUp() throws CoreException {
        // getProject only returns a handle; create and open then make the project exist in the
        // workspace.
        project = ResourcesPlugin.getWorkspace().getRoot().getProject("validate");
        project.create(null);
        project.open(null);
        // Documents name these grammars by bare file name, which works because every document is
        // written into the same project folder.
        write("a.dtd", DTD);
        write("a.xsd", XSD);
        write("a.rng", RNG);
    }

    @AfterAll
    static void tearDown() throws CoreException {
        // force makes the delete go ahead even for resources out of sync with the file system.
        project.delete(true, null);
    }

    /**
     * Both grammars and documents go through this helper; an existing file is overwritten without
     * keeping history, so re-validating a name replaces its text.
     */
    private static IFile write(String name, String text) throws CoreException {
        IFile file = project.getFile(name);
        ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        if (file.exists())
            file.setContents(in, true, false, null);
        else
            file.create(in, true, null);
        return file;
    }

    private static XMLValidationShell validate(IFile file, String text, DTDParams params) throws CoreException {
        // The text is written first so the markers attach to a file whose content matches the
        // validated text.
        write(file.getName(), text);
        XMLValidationShell shell = new XMLValidationShell();
        // The DOCTYPE is cut from "<!DOCTYPE" to the first '>' after it, e.g. "<!DOCTYPE r SYSTEM
        // 'a.dtd'>" out of the d.xml text; with no DOCTYPE, null is passed.
        int at = text.indexOf("<!DOCTYPE");
        shell.backgroundValidate(0, params, file.getLocationURI().toString(), text, "UTF-8", null,
                                 at < 0 ? null : text.substring(at, text.indexOf('>', at) + 1), null);
        // With a null editor, the errors gathered by backgroundValidate become markers on the
        // validated file; the shell is returned so a test can read its walker.
        shell.showValidateErrors(null);
        return shell;
    }

    /** The lines of the file's validation markers, in order. */
    private static int[] lines(IFile file) throws CoreException {
        // Only markers of exactly this type on the file itself count: subtypes and members are
        // excluded.
        IMarker[] markers = file.findMarkers(XMLValidationShell.MARKER_TYPE, false, 0);
        int[] lines = new int[markers.length];
        for (int i = 0; i < markers.length; i++)
            lines[i] = markers[i].getAttribute(IMarker.LINE_NUMBER, -1);
        // Sorting makes the comparison independent of the order findMarkers returns; two errors on
        // one line give repeated entries such as {4, 4}.
        Arrays.sort(lines);
        return lines;
    }

    private static DTDParams doctypeParams() {
        DTDParams params = new DTDParams();
        // The same system id that the test documents name in their DOCTYPE.
        params.esys = "a.dtd";
        return params;
    }

    @Test
    void dtdErrorsAreMarkedOnTheirLinesUntilFixed() throws CoreException {
        IFile file = project.getFile("d.xml");
        validate(file, "<!DOCTYPE r SYSTEM 'a.dtd'>\n<r>\n<a/>\n<b/>\n<c/>\n</r>\n", doctypeParams());
        assertArrayEquals(new int[] { 4, 5, 6 }, lines(file));
        validate(file, "<!DOCTYPE r SYSTEM 'a.dtd'>\n<r>\n<a/>\n<b n='1'/>\n</r>\n", doctypeParams());
        // No markers after the corrected run, so the markers of the first run were removed.
        assertEquals(0, lines(file).length);
    }

    @Test
    void xmlSchemaErrorsAreMarkedOnTheirLinesUntilFixed() throws CoreException {
        IFile file = project.getFile("s.xml");
        String head = "<r xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'\n xsi:noNamespaceSchemaLocation='a.xsd'>\n";
        validate(file, head + "<a>\nx</a>\n</r>\n", new DTDParams());
        assertArrayEquals(new int[] { 4, 4 }, lines(file));
        validate(file, head + "<a>1</a>\n</r>\n", new DTDParams());
        assertEquals(0, lines(file).length);
    }

    @Test
    void relaxNgSchemaOfThePreferencesIsValidatedAgainst() throws CoreException {
        String key = "com.ralnonor.xmleditor.rng.schema";
        // The RELAX NG grammar comes only from this preference: the document has neither a DOCTYPE
        // nor a schema location.
        XMLPlugin.getDefault().getPreferenceStore().setValue(key, project.getFile("a.rng").getLocationURI().toString());
        try {
            IFile file = project.getFile("g.xml");
            validate(file, "<r n='three'>\n<b/>\n</r>\n", new DTDParams());
            assertArrayEquals(new int[] { 1, 2, 3 }, lines(file));
            validate(file, "<r n='two'>\n<a/>\n</r>\n", new DTDParams());
            assertEquals(0, lines(file).length);
        }
        finally {
            // Restored even when an assertion fails, so later tests are not validated against
            // a.rng.
            XMLPlugin.getDefault().getPreferenceStore().setToDefault(key);
        }
    }

    @Test
    void withoutGrammarOnlyWellFormednessIsChecked() throws CoreException {
        IFile file = project.getFile("w.xml");
        validate(file, "<r>\n<a>\n</r>\n", new DTDParams());
        assertArrayEquals(new int[] { 3 }, lines(file));
        validate(file, "<r>\n<a/>\n</r>\n", new DTDParams());
        assertEquals(0, lines(file).length);
    }

    /** A broken DTD is reported on the document's first line, naming the DTD and its line; a missing one too. */
    @Test
    void errorsInOtherFilesAreMarkedOnTheDocument() throws CoreException {
        write("bad.dtd", "<!ELEMENT r EMPTY>\n<!ELEMENT a (#PCDATA)\n<!ELEMENT b EMPTY>\n");
        IFile file = project.getFile("o.xml");
        DTDParams params = new DTDParams();
        params.esys = "bad.dtd";
        validate(file, "<!DOCTYPE r SYSTEM 'bad.dtd'>\n<r/>\n", params);
        IMarker[] markers = file.findMarkers(XMLValidationShell.MARKER_TYPE, false, 0);
        assertEquals(1, markers.length);
        assertEquals(1, markers[0].getAttribute(IMarker.LINE_NUMBER, -1));
        assertTrue(markers[0].getAttribute(IMarker.MESSAGE, "").startsWith("bad.dtd:3: "));

        // A DTD that cannot be read is reported there too.
        params.esys = "missing.dtd";
        // missing.dtd is never written; o.xml is reused, and still having exactly one marker shows
        // that the bad.dtd marker was replaced.
        validate(file, "<!DOCTYPE r SYSTEM 'missing.dtd'>\n<r/>\n", params);
        markers = file.findMarkers(XMLValidationShell.MARKER_TYPE, false, 0);
        assertEquals(1, markers.length);
        assertEquals(1, markers[0].getAttribute(IMarker.LINE_NUMBER, -1));
        assertTrue(markers[0].getAttribute(IMarker.MESSAGE, "").contains("missing.dtd"));
    }

    /** A default no-namespace schema must not reach the DTD validator (it used to throw). */
    @Test
    void dtdDocumentWithDefaultSchemaInThePreferences() throws CoreException {
        String key = "com.ralnonor.xmleditor.xsd.schema";
        XMLPlugin.getDefault().getPreferenceStore().setValue(key, project.getFile("a.xsd").getLocationURI().toString());
        try {
            IFile file = project.getFile("p.xml");
            validate(file, "<!DOCTYPE r SYSTEM 'a.dtd'>\n<r>\n<a>1</a>\n<c/>\n</r>\n", doctypeParams());
            assertArrayEquals(new int[] { 4, 4, 5 }, lines(file));
        }
        finally {
            XMLPlugin.getDefault().getPreferenceStore().setToDefault(key);
        }
    }

    @Test
    void walkerListsWhatTheGrammarAllows() throws CoreException {
        // The returned shell's walker is built from a.dtd, which the DOCTYPE names.
        IWalker walker = validate(project.getFile("d.xml"), "<!DOCTYPE r SYSTEM 'a.dtd'>\n<r><a/></r>\n",
                                  doctypeParams()).getWalker();
        walker.setRootContext();
        // Before the root, the grammar offers only r.
        assertArrayEquals(new String[] { "", "r" }, walker.getElements());
        assertTrue(walker.acceptElement("", "r", "r"));
        assertArrayEquals(new String[] { "", "kind" }, walker.getAttributes());
        assertArrayEquals(new String[] { "x", "y" }, walker.getAttributeValues("", "kind", "kind"));
        walker.skipAttributes();
        // a comes first in (a, b*), so it is the only element offered right after r's start tag.
        assertArrayEquals(new String[] { "", "a" }, walker.getElements());
        walker.acceptElement("", "a", "a");
        walker.skipAttributes();
        walker.skipContents();
        assertTrue(walker.acceptEndTag("", "a", "a"));
        // Once a is closed, only b is listed; the end of r is allowed too, but getElements lists
        // only elements.
        assertArrayEquals(new String[] { "", "b" }, walker.getElements());
        walker.acceptElement("", "b", "b");
        // After b's start tag, n shows up as b's one required attribute.
        assertArrayEquals(new String[] { "", "n" }, walker.getRequiredAttributes());
    }
}
