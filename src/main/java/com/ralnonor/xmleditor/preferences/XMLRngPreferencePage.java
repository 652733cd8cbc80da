/*
 * Sets up XMLBasePreferencePage for RELAX NG with a fixed key and display name, forwarding the
 * optional title and image unchanged.
 */
package com.ralnonor.xmleditor.preferences;

import org.eclipse.jface.resource.ImageDescriptor;

public class XMLRngPreferencePage extends XMLBasePreferencePage {
    public XMLRngPreferencePage() {
        super("com.ralnonor.xmleditor.rng", "RELAX NG");
    }

    public XMLRngPreferencePage(String title) {
        super("com.ralnonor.xmleditor.rng", "RELAX NG", title);
    }

    public XMLRngPreferencePage(String title, ImageDescriptor image) {
        super("com.ralnonor.xmleditor.rng", "RELAX NG", title, image);
    }
}
