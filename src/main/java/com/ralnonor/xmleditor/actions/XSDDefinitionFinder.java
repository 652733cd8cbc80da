package com.ralnonor.xmleditor.actions;

import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.partition.XMLNode;

/**
 * Finds the top-level component that a ref, type, base, substitutionGroup or itemType names in a
 * W3C XML Schema, there or in the schemas it includes, redefines or imports. Names are matched by
 * their local part.
 */
public class XSDDefinitionFinder extends XMLDefinitionFinder {
    private static final String[] TYPES = { "complexType", "simpleType" };
    private static final String[] ELEMENT = { "element" };

    public XSDDefinitionFinder(XMLEditor editor) {
        super(editor);
    }

    protected String getNamespace() {
        return "http://www.w3.org/2001/XMLSchema";
    }

    // A ref names a component of its own element's kind (element, attribute, group, attributeGroup).
    protected String[] getDefinitionKinds(String element, String attribute) {
        if (attribute.equals("ref"))
            return new String[] { element };
        if (attribute.equals("type") || attribute.equals("base") || attribute.equals("itemType"))
            return TYPES;
        return attribute.equals("substitutionGroup") ? ELEMENT : null;
    }

    // Only a child of the schema element is top-level.
    protected boolean isDefinitionPlace(XMLNode tag) {
        return tag.getParent() != null && tag.getParent().getParent() == null;
    }

    protected String getLocationAttribute(String element) {
        return element.equals("include") || element.equals("redefine") || element.equals("import")
            ? "schemaLocation" : null;
    }
}
