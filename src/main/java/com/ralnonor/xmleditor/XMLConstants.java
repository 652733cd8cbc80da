package com.ralnonor.xmleditor;

import org.eclipse.core.runtime.QualifiedName;

/**
 * Editor kinds, partition types, preference keys and persistent property names of the plugin.
 * Kinds: 0 xml, 1 dtd, 2 rng, 3 rnc, 4 xsd, 6 xsl.
 */
public class XMLConstants
{
    public static final String PLUGIN_ID = "com.ralnonor.xmleditor";

    // Partition types. They are compared with ==, so every user must take these literals.
    public static final String XML_DECL = "com.ralnonor.xmldecl";
    public static final String XML_PI = "com.ralnonor.xmlpi";
    public static final String XML_DOCTYPE = "com.ralnonor.xmldoctype";
    public static final String XML_COMMENT = "com.ralnonor.xmlcomment";
    public static final String XML_CDATA = "com.ralnonor.xmlcdata";
    public static final String XML_START_TAG = "com.ralnonor.xmlstarttag";
    public static final String XML_EMPTY_TAG = "com.ralnonor.xmlemptytag";
    public static final String XML_END_TAG = "com.ralnonor.xmlendtag";
    public static final String XML_TEXT = "com.ralnonor.xmltext";
    public static final String XML_ELEMENT_DECL = "com.ralnonor.xmlelement";
    public static final String XML_DTD_DECL = "com.ralnonor.xmldtddecl";
    public static final String XML_JASP = "com.ralnonor.xmljasp";

    public static final String[] TYPES = {
        XML_DECL, XML_PI, XML_DOCTYPE, XML_COMMENT, XML_CDATA, XML_START_TAG, XML_EMPTY_TAG,
        XML_END_TAG, XML_TEXT, XML_ELEMENT_DECL, XML_DTD_DECL, XML_JASP
    };

    /** Preference key of the delay in milliseconds before validation after an edit. */
    public static final String ID_VALIDATE_DELAY = "com.ralnonor.xmleditor.validatedelay";

    public static final QualifiedName SCHEMA_PRIMARY = new QualifiedName(PLUGIN_ID, "schemaprimary");
    public static final QualifiedName WORKBENCH = new QualifiedName(PLUGIN_ID, "workbench");
    public static final QualifiedName HONOR = new QualifiedName(PLUGIN_ID, "honor");
    public static final QualifiedName ENCODING = new QualifiedName(PLUGIN_ID, "encoding");

    private static final String[] EXTENSIONS = {"xml", "dtd", "rng", "rnc", "xsd", null, "xsl"};

    public static int kindToBit(int kind)
    {
        return 1 << kind;
    }

    public static String kindToExtension(int kind)
    {
        return EXTENSIONS[kind];
    }

    /** The id of the editor that opens documents of this kind. */
    public static String kindToId(int kind)
    {
        switch (kind) {
        case 1:
            return "com.ralnonor.xmleditor.XMLEditor.dtd";
        case 3:
            return "com.ralnonor.rnceditor.RNCEditor";
        default:
            return "com.ralnonor.xmleditor.XMLEditor";
        }
    }
}
