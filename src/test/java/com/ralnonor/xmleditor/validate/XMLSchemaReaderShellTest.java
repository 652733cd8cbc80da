/*
 * Checks that XMLSchemaReaderShell reads an XML Schema file, given by its URI, into an IWalker,
 * and that dumping that walker gives a RELAX NG grammar jing's ValidationDriver can load and
 * validate with. The first test follows one schema through three steps: walk it, dump it, then
 * validate good and bad documents against the dump. The second test checks that a schema URL with
 * no file behind it still gives a walker, one that carries the read error and accepts no element.
 * Both tests share a fresh temporary directory and a callback whose watcher ignores every
 * notification.
 */
package com.ralnonor.xmleditor.validate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnonor.walker.IWalker;
import com.ralnonor.xmleditor.resources.ResourceWatcher;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;
import com.thaiopensource.validate.ValidationDriver;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

/** Convert-to from an XML Schema: the schema as a walker, then as RELAX NG. */
class XMLSchemaReaderShellTest {
    /**
     * JUnit injects a new temporary directory here for each test and deletes it afterwards, so
     * schema files never leak between tests.
     */
    @TempDir
    Path dir;

    /**
     * getWalkerForXsd needs a callback; its watcher ignores both notifications because these tests
     * check only the walker.
     */
    private final ResourceWatcherCallback rw = new ResourceWatcherCallback(new ResourceWatcher() {
        public void resourceChanged(String url) {
        }

        public void startedWatching(String url) {
        }
    });

    @Test
    void schemaWalkerAndItsRelaxNgDump() throws Exception {
        Path xsd = dir.resolve("list.xsd");
        // list must hold one or more item elements by reference (minOccurs defaults to 1), and
        // each item needs an id attribute.
        Files.writeString(xsd, "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
            + "<xs:element name='list'><xs:complexType><xs:sequence>"
            + "<xs:element ref='item' maxOccurs='unbounded'/></xs:sequence></xs:complexType></xs:element>"
            + "<xs:element name='item'><xs:complexType><xs:attribute name='id' use='required'/>"
            + "</xs:complexType></xs:element></xs:schema>");
        XMLSchemaReaderShell shell = new XMLSchemaReaderShell();
        IWalker walker = shell.getWalkerForXsd(xsd.toUri().toString(), rw);
        // A clean read may leave the error list null or empty; on failure, the message prints the
        // list.
        assertTrue(walker.getErrors() == null || walker.getErrors().isEmpty(), "" + walker.getErrors());
        assertTrue(walker.acceptElement("", "list", "list"));
        walker.skipAttributes();
        // Names come as flattened namespace/local-name pairs: after list's start tag, the only
        // element that may follow is item in no namespace.
        assertArrayEquals(new String[] { "", "item" }, walker.getElements());

        String rng = shell.dumpWalker(walker, null, true, 10).toString();
        // The limit -1 keeps trailing empty pieces, so pieces minus one counts every occurrence.
        // item is both a global element and a target of list's ref, yet it must be declared only
        // once.
        assertEquals(1, rng.split(">item</name>", -1).length - 1, "item, start and referenced, declared once: " + rng);
        ValidationDriver driver = new ValidationDriver();
        // loadSchema returns false when the dumped grammar does not load; the message then shows
        // the grammar text.
        assertTrue(driver.loadSchema(new InputSource(new ByteArrayInputStream(rng.getBytes("UTF-8")))), rng);
        assertTrue(driver.validate(new InputSource(new StringReader("<list><item id='1'/><item id='2'/></list>"))));
        // An item without its required id is rejected, so the attribute rule survived the dump.
        assertFalse(driver.validate(new InputSource(new StringReader("<list><item/></list>"))));
    }

    @Test
    void unreadableSchemaGivesEmptyWalkerWithItsError() {
        // No file is ever written under this name, so the read must fail.
        String url = dir.resolve("missing.xsd").toUri().toString();
        IWalker walker = new XMLSchemaReaderShell().getWalkerForXsd(url, rw);
        assertEquals(1, walker.getErrors().size());
        // The single error is an ErrorCollector.Problem whose locator points at the schema URL,
        // not at a document.
        assertEquals(url, ((ErrorCollector.Problem) walker.getErrors().get(0)).locator.getSystemId());
        assertFalse(walker.acceptElement("", "list", "list"));
    }
}
