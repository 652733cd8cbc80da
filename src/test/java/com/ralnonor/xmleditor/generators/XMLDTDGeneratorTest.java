/*
 * Infers a grammar from one sample document and checks the result two ways. The DTD from
 * XMLDTDGenerator is compared text for text and then used to validate a workspace file through
 * XMLValidationShell. The compact-syntax schema is loaded into a ValidationDriver and run against
 * the document and a broken copy. The generator and its error list are instance fields, so under
 * JUnit's default per-method instances each test starts with an empty list.
 */
package com.ralnonor.xmleditor.generators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnonor.xml.parsers.IErrorHandler;
import com.ralnonor.xmleditor.DTDParams;
import com.ralnonor.xmleditor.partition.scanner.XMLParser;
import com.ralnonor.xmleditor.validate.XMLValidationShell;
import com.thaiopensource.validate.ValidationDriver;
import com.thaiopensource.validate.rng.CompactSchemaReader;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/** A grammar inferred from a document's tree, as a DTD and in compact syntax, validates that document. */
class XMLDTDGeneratorTest {
    /**
     * The sample is built to force each kind of inferred rule: two item elements give item+, note
     * on only one of them gives #IMPLIED, text mixed with b gives (#PCDATA|b)*, and q, r, q inside
     * s gives (q|r)+.
     */
    private static final String XML = "<?xml version=\"1.0\"?>\n<doc lang=\"en\">\n<head>T</head>\n"
        + "<item id=\"1\"><b>x</b></item>\n<item id=\"2\" note=\"n\"/>\n<p>some <b>bold</b> text</p>\n"
        + "<s><q/><r/><q/></s>\n</doc>\n";

    /**
     * Collects every message the generator reports; the tests read it to tell a clean run from a
     * reported problem.
     */
    private final List errors = new ArrayList();
    private final XMLDTDGenerator generator = new XMLDTDGenerator(new IErrorHandler() {
        public boolean error(String msg) {
            errors.add(msg);
            return false;
        }
    });

    @Test
    void generatedDtdValidatesItsDocument() throws Exception {
        // run walks the tree from the parsed document's head, so it must come before printDTD.
        generator.run(new XMLParser().parse(XML.toCharArray()).getHead());
        StringWriter out = new StringWriter();
        assertTrue(generator.printDTD(out, "\n"));
        String dtd = out.toString();
        // The expected DTD lists elements in first-appearance order, with attributes seen on every
        // occurrence as #REQUIRED.
        assertEquals("<!ELEMENT doc (head,item+,p,s)>\n<!ATTLIST doc\n    lang CDATA #REQUIRED>\n"
            + "<!ELEMENT head (#PCDATA)>\n<!ELEMENT item (b?)>\n<!ATTLIST item\n    id CDATA #REQUIRED\n"
            + "    note CDATA #IMPLIED>\n<!ELEMENT b (#PCDATA)>\n<!ELEMENT p (#PCDATA|b)*>\n"
            + "<!ELEMENT s (q|r)+>\n<!ELEMENT q EMPTY>\n<!ELEMENT r EMPTY>\n", dtd);

        // Validated as with "Use auto-generated DTD": no markers, while a change the DTD does not
        // allow gets markers.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("generate");
        project.create(null);
        project.open(null);
        try {
            assertEquals(0, validate(project, XML, dtd).length);
            // head is declared (#PCDATA), so putting an element inside it must produce at least
            // one marker.
            assertTrue(validate(project, XML.replace("<head>T</head>", "<head><b/></head>"), dtd).length > 0);
        } finally {
            // Deleting in finally lets a failed run leave no "generate" project behind to break
            // project.create next time.
            project.delete(true, null);
        }
        assertTrue(errors.isEmpty());
    }

    /**
     * Writes the text to doc.xml, validates it against the given DTD text, and returns the
     * validation markers on that one file.
     */
    private static IMarker[] validate(IProject project, String text, String dtd) throws Exception {
        IFile file = project.getFile("doc.xml");
        ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        // The second call in a test reuses doc.xml, so its contents are replaced instead of
        // created again.
        if (file.exists())
            file.setContents(in, true, false, null);
        else
            file.create(in, true, null);
        DTDParams params = new DTDParams();
        params.auto = dtd;
        XMLValidationShell shell = new XMLValidationShell();
        shell.backgroundValidate(0, params, file.getLocationURI().toString(), text, "UTF-8", null, null, null);
        shell.showValidateErrors(null);
        return file.findMarkers(XMLValidationShell.MARKER_TYPE, false, 0);
    }

    @Test
    void generatedCompactSchemaValidatesItsDocument() throws Exception {
        // parseRoot takes the root element and returns the start name that printRncSchema needs.
        String start = generator.parseRoot(new XMLParser().parse(XML.toCharArray()).getRoot());
        StringWriter out = new StringWriter();
        assertTrue(generator.printRncSchema(out, "\n", start));
        ValidationDriver driver = new ValidationDriver(CompactSchemaReader.getInstance());
        assertTrue(driver.loadSchema(new InputSource(new StringReader(out.toString()))), out.toString());
        assertTrue(driver.validate(new InputSource(new StringReader(XML))));
        // id is on both items and so is inferred as required; dropping it from the second item
        // must fail validation.
        assertFalse(driver.validate(new InputSource(new StringReader(XML.replace(" id=\"2\"", "")))));
    }

    @Test
    void noRootIsReportedAndNothingPrinted() throws Exception {
        // A document holding only a comment has no root element, which is reported once through
        // the error handler.
        generator.run(new XMLParser().parse("<!-- empty -->".toCharArray()).getHead());
        assertEquals(1, errors.size());
        assertFalse(generator.printDTD(new StringWriter(), "\n"));
        assertNull(generator.parseRoot(null));
    }
}
