/*
 * Checks that DTDStructure parses a small DTD into element, attribute-list and entity models whose
 * offsets point back into the source text. The sample covers a comment, a parameter entity, a
 * conditional section and an element with a malformed content model.
 */
package com.ralnonor.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

public class DTDStructureTest
{
    private static final String DTD = "<!-- <!ELEMENT hidden (x)> -->\n"
        + "<!ENTITY % inline \"#PCDATA | em\">\n"
        + "<!ELEMENT book (title, (chapter | appendix)+, %inline;)>\n"
        + "<!ATTLIST book id ID #REQUIRED lang (en|fr) 'en'>\n"
        + "<![INCLUDE[<!ELEMENT p (#PCDATA | em)*>]]>\n"
        + "<!ELEMENT bad (a, b | c)>\n"
        + "<!ELEMENT e EMPTY>\n";

    private static String text(Model model)
    {
        // Comparing the text under offset and length checks the offsets against the exact source.
        return DTD.substring(model.offset, model.offset + model.length);
    }

    private static Model child(Model model, int index)
    {
        return (Model)model.children.get(index);
    }

    @Test
    public void modelsKeepKindsOccurrencesAndOffsets()
    {
        DTDStructure dtd = new DTDStructure(DTD);
        List elements = dtd.getElements();
        assertEquals(List.of("book", "p", "bad", "e"), elements.stream().map(e -> ((Model)e).name).toList());

        Element book = dtd.getElement("book");
        // An element's range covers its whole declaration, from "<!" to ">".
        assertEquals("<!ELEMENT book (title, (chapter | appendix)+, %inline;)>", text(book));
        assertEquals(DTD.indexOf("book ("), book.nameOffset);
        Model content = book.getContent();
        assertEquals(Model.SEQUENCE, content.kind);
        assertEquals(Model.ELEMENT_REF, child(content, 0).kind);
        assertEquals("title", text(child(content, 0)));
        Model choice = child(content, 1);
        assertEquals(Model.CHOICE, choice.kind);
        assertEquals('+', choice.occurrence);
        assertEquals("(chapter | appendix)", text(choice));
        assertEquals(DTD.indexOf("appendix"), child(choice, 1).offset);
        // The parameter entity reference stays a reference by name and is not expanded into
        // "#PCDATA | em".
        assertEquals(Model.PENTITY_REF, child(content, 2).kind);
        assertEquals("inline", child(content, 2).name);

        // Mixed content inside a conditional section.
        Model mixed = dtd.getElement("p").getContent();
        assertEquals(Model.CHOICE, mixed.kind);
        assertEquals('*', mixed.occurrence);
        assertEquals(Model.PCDATA, child(mixed, 0).kind);

        // A separator mixed in a group spoils that content model only.
        assertNull(dtd.getElement("bad").getContent());
        assertEquals(Model.EMPTY, dtd.getElement("e").getContent().kind);

        Model list = (Model)dtd.getAttLists().get(0);
        assertEquals("id ID #REQUIRED", text(child(list, 0)));
        // Default values keep their quotes, and their offset points at the quote.
        assertEquals("#REQUIRED", child(list, 0).defaultValue);
        assertEquals("'en'", child(list, 1).defaultValue);
        assertEquals(DTD.indexOf("'en'"), child(list, 1).defaultOffset);

        // A value of several particles becomes a group without parentheses.
        Model entity = (Model)dtd.getEntities().get(0);
        // The entity's value is parsed as a content model, so its text spans just the particles.
        Model value = child(entity, 0);
        assertEquals(Model.CHOICE, value.kind);
        assertEquals("#PCDATA | em", text(value));
    }
}
