/*
 * Sets up XMLBaseNRLPreferencePage for XML Schema: every constructor passes the same fixed key and
 * display name, adding the title and image when given.
 */
package com.ralnonor.xmleditor.preferences;

import org.eclipse.jface.resource.ImageDescriptor;

public class XMLSchemaPreferencePage extends XMLBaseNRLPreferencePage {
    public XMLSchemaPreferencePage() {
        super("com.ralnonor.xmleditor.xsd", "XML Schema");
    }

    public XMLSchemaPreferencePage(String name, String title) {
        super("com.ralnonor.xmleditor.xsd", "XML Schema", title);
    }

    public XMLSchemaPreferencePage(String name, String title, ImageDescriptor image) {
        super("com.ralnonor.xmleditor.xsd", "XML Schema", title, image);
    }
}
