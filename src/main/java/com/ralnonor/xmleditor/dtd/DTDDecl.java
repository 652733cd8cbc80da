package com.ralnonor.xmleditor.dtd;

import com.ralnonor.walker.EmptyWalker;
import com.ralnonor.walker.Entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The declarations of a DTD as read from a document: a walker that knows the element types,
 * entities and notations but walks nothing (a flattener turns it into one that walks).
 */
public class DTDDecl extends EmptyWalker {
    /** Element name to content model as SAX reports it: "EMPTY", "ANY", "(#PCDATA|a)*", "(a,b?)". */
    public final Map elements = new LinkedHashMap();
    /** Element name to its attributes, each {name, type, mode, default value} as SAX reports them. */
    public final Map attributes = new LinkedHashMap();
    /** The root element named by the DOCTYPE, or null. */
    public String root;
    private TreeMap fGEs = new TreeMap();
    private TreeMap fPEs = new TreeMap();
    private TreeMap fNotations = new TreeMap();
    private List fErrors;

    /** An entity or notation: value is null for an external one. */
    public static class Decl implements Entity {
        public final String name, publicId, systemId, value;

        public Decl(String name, String publicId, String systemId, String value) {
            this.name = name;
            this.publicId = publicId;
            this.systemId = systemId;
            this.value = value;
        }
    }

    public void addElement(String name, String model) {
        if (!elements.containsKey(name))
            elements.put(name, model);
    }

    public void addAttribute(String element, String name, String type, String mode, String value) {
        List list = (List)attributes.get(element);
        if (list == null)
            attributes.put(element, list = new ArrayList());
        list.add(new String[] {name, type, mode, value});
    }

    /** A name starting with "%" is a parameter entity; the first declaration counts. */
    public void addEntity(String name, String publicId, String systemId, String value) {
        TreeMap map = name.startsWith("%") ? fPEs : fGEs;
        if (name.startsWith("%"))
            name = name.substring(1);
        if (!map.containsKey(name))
            map.put(name, new Decl(name, publicId, systemId, value));
    }

    public void addNotation(String name, String publicId, String systemId) {
        fNotations.put(name, new Decl(name, publicId, systemId, null));
    }

    public Object getPE(String name) {
        return fPEs.get(name);
    }

    public Object getGE(String name) {
        return fGEs.get(name);
    }

    public Entity getNotation(String name) {
        return (Entity)fNotations.get(name);
    }

    public String[] getPEs() {
        return (String[])fPEs.keySet().toArray(new String[0]);
    }

    public String[] getGEs() {
        return (String[])fGEs.keySet().toArray(new String[0]);
    }

    public String[] getNotations() {
        return (String[])fNotations.keySet().toArray(new String[0]);
    }

    /** The declared element names. */
    public String[] getElementTypes() {
        return (String[])elements.keySet().toArray(new String[0]);
    }

    /** The messages of turning the declarations into a grammar, or null. */
    public List getErrors() {
        return fErrors;
    }

    public void setErrors(List errors) {
        fErrors = errors;
    }

    /** A document whose DOCTYPE names the DTD at systemId, with root (or a placeholder) as root. */
    public static String getFakeDocument(String root, String systemId) {
        if (root == null || root.length() == 0)
            root = "_";
        return getFakeDoctype(root, null, systemId) + "<" + root + "/>";
    }

    /** A DOCTYPE on one line: PUBLIC when pub is given, SYSTEM when only sys is, else bare. */
    public static String getFakeDoctype(String root, String pub, String sys) {
        StringBuffer buf = new StringBuffer("<!DOCTYPE ").append(root);
        if (pub != null && pub.length() > 0)
            buf.append(" PUBLIC ").append(quote(pub)).append(' ').append(quote(sys == null ? "" : sys));
        else if (sys != null && sys.length() > 0)
            buf.append(" SYSTEM ").append(quote(sys));
        return buf.append('>').toString();
    }

    private static String quote(String s) {
        char q = s.indexOf('"') < 0 ? '"' : '\'';
        return q + s + q;
    }
}
