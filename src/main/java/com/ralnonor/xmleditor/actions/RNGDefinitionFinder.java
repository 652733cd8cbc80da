package com.ralnonor.xmleditor.actions;

import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.partition.XMLNode;

/**
 * Finds the define that a ref or parentRef names in a RELAX NG schema in XML syntax, there or in
 * the grammars it includes.
 */
public class RNGDefinitionFinder extends XMLDefinitionFinder {
    private static final String[] DEFINE = { "define" };

    public RNGDefinitionFinder(XMLEditor editor) {
        super(editor);
    }

    protected String getNamespace() {
        return "http://relaxng.org/ns/structure/1.0";
    }

    protected String[] getDefinitionKinds(String element, String attribute) {
        return (element.equals("ref") || element.equals("parentRef")) && attribute.equals("name") ? DEFINE : null;
    }

    protected boolean isDefinitionPlace(XMLNode tag) {
        return true;
    }

    protected String getLocationAttribute(String element) {
        return element.equals("include") ? "href" : null;
    }
}
