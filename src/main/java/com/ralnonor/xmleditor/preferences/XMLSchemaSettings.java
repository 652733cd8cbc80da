package com.ralnonor.xmleditor.preferences;

import com.ralnonor.xmleditor.XMLConstants;
import com.ralnonor.xmleditor.XMLPlugin;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

/**
 * The schema of one kind (key prefix "com.ralnonor.xmleditor.rng", ".rnc" or ".xsd") that
 * documents are validated with. The preferences hold the default schema (prefix + ".schema"; for
 * XML Schema the schema of documents without a namespace) and, for XML Schema, the schemas by
 * namespace (prefix + ".nsmap": a line "namespace location [prefix]" each). A file may choose
 * otherwise in its persistent properties.
 */
public class XMLSchemaSettings {
    private final String fPrefix;
    private final QualifiedName fHow;
    private final QualifiedName fSys;

    /**
     * fHow is "pref" (the preferences' schema), "none" (no schema) or "this" (the schema at the
     * URL fSys). No field is null.
     */
    public static class SchemaProps {
        public String fHow = "pref";
        public String fSys = "";

        public SchemaProps() {
        }

        public SchemaProps(SchemaProps props) {
            reset(props);
        }

        public void reset(SchemaProps props) {
            fHow = props.fHow;
            fSys = props.fSys;
        }
    }

    public XMLSchemaSettings(String keyPrefix) {
        fPrefix = keyPrefix;
        fHow = new QualifiedName(XMLConstants.PLUGIN_ID, keyPrefix + ".how");
        fSys = new QualifiedName(XMLConstants.PLUGIN_ID, keyPrefix + ".sys");
    }

    public String getSchemaKey() {
        return fPrefix + ".schema";
    }

    public String getNamespaceMapKey() {
        return fPrefix + ".nsmap";
    }

    public SchemaProps getDefaultProperties() {
        return new SchemaProps();
    }

    /**
     * The file's settings, the defaults where it has none (file may be null).
     */
    public SchemaProps getCurrentProperties(IFile file) {
        SchemaProps props = getDefaultProperties();
        if (file != null) {
            props.fHow = XMLDTDSettings.get(file, fHow, props.fHow);
            props.fSys = XMLDTDSettings.get(file, fSys, props.fSys);
        }
        return props;
    }

    public void setCurrentProperties(IFile file, SchemaProps props) {
        if (file == null)
            return;
        try {
            file.setPersistentProperty(fHow, props.fHow);
            file.setPersistentProperty(fSys, props.fSys);
        } catch (CoreException e) {
            XMLPlugin.log(e);
        }
    }

    /**
     * The URL of the schema to validate file with (file may be null), or null for none.
     */
    public String getSchema(IFile file) {
        SchemaProps props = getCurrentProperties(file);
        String schema = props.fHow.equals("this") ? props.fSys
            : props.fHow.equals("pref") ? XMLPlugin.getDefault().getPreferenceStore().getString(getSchemaKey())
            : "";
        return schema.length() == 0 ? null : schema;
    }

    /**
     * The preferences' schemas by namespace as triples namespace, location, prefix (prefix "" when
     * none), as XMLCachingGrammarPool takes them.
     */
    public String[] getNamespaceMap() {
        String[] triples = parseNamespaceMap(
            XMLPlugin.getDefault().getPreferenceStore().getString(getNamespaceMapKey()));
        return triples == null ? new String[0] : triples;
    }

    /**
     * Triples from lines of two or three words, or null when a line has fewer or more.
     */
    public static String[] parseNamespaceMap(String text) {
        ArrayList triples = new ArrayList();
        StringTokenizer lines = new StringTokenizer(text, "\r\n");
        while (lines.hasMoreTokens()) {
            StringTokenizer words = new StringTokenizer(lines.nextToken());
            int count = words.countTokens();
            if (count == 0)
                continue;
            if (count < 2 || count > 3)
                return null;
            triples.add(words.nextToken());
            triples.add(words.nextToken());
            triples.add(count == 3 ? words.nextToken() : "");
        }
        return (String[])triples.toArray(new String[triples.size()]);
    }
}
