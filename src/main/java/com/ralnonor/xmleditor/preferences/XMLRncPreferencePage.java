/*
 * Sets up XMLBasePreferencePage for RELAX NG Compact Syntax: every constructor passes the same
 * fixed key and display name, adding the title and image when given.
 */
package com.ralnonor.xmleditor.preferences;

import org.eclipse.jface.resource.ImageDescriptor;

public class XMLRncPreferencePage extends XMLBasePreferencePage {
    public XMLRncPreferencePage() {
        super("com.ralnonor.xmleditor.rnc", "RELAX NG Compact Syntax");
    }

    public XMLRncPreferencePage(String name, String title) {
        super("com.ralnonor.xmleditor.rnc", "RELAX NG Compact Syntax", title);
    }

    public XMLRncPreferencePage(String name, String title, ImageDescriptor image) {
        super("com.ralnonor.xmleditor.rnc", "RELAX NG Compact Syntax", title, image);
    }
}
