/*
 * Builds that grammar in two phases: run or parseRoot walks the element tree once through collect,
 * which fills fDecls with one Decl per element name and fNamespaces with the first URI seen for
 * each xmlns prefix. printDTD and printRncSchema only read those maps, so they must be called
 * after the walk; each returns false when nothing was collected. The compact printer also needs
 * the start line that parseRoot returns, which run drops, so a caller wanting compact syntax calls
 * parseRoot itself.
 */
package com.ralnonor.xmleditor.generators;

import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xml.parsers.IErrorHandler;
import com.ralnonor.xmleditor.BaseContentOutlinePage;
import com.ralnonor.xmleditor.XMLConstants;
import com.ralnonor.xmleditor.partition.XMLNode;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Infers a grammar from a document's tree: one declaration per element name, its content a
 * sequence when every instance keeps its children in one order (each name in one run), else a
 * repeated choice; text with children gives mixed content. Attributes on every instance are
 * required. Printed as a DTD or as RELAX NG compact syntax.
 */
public class XMLDTDGenerator {

    /**
     * Names that are keywords of the compact syntax; ident escapes a pattern name equal to one of
     * them with a leading backslash.
     */
    private static final List KEYWORDS = Arrays.asList(new String[] {"attribute", "default", "datatypes",
        "div", "element", "empty", "external", "grammar", "include", "inherit", "list", "mixed", "namespace",
        "notAllowed", "parent", "start", "string", "text", "token"});

    private IErrorHandler fHandler;
    /** The element declarations by name, in the order the names first occur. */
    private Map fDecls = new LinkedHashMap();
    /** The namespace declarations met (prefix "" is the default one), for the compact syntax. */
    private Map fNamespaces = new LinkedHashMap();

    public XMLDTDGenerator(IErrorHandler handler) {
        fHandler = handler;
    }

    /** Reads the document below head, whose top-level children hold the root element. */
    public void run(XMLNode head) {
        XMLNode root = null;
        List top = head == null ? new ArrayList() : head.getChildren();
        // The root == null test ends the loop at the first start or empty tag, so comments, PIs
        // and the doctype before it are skipped.
        for (Iterator it = top.iterator(); root == null && it.hasNext(); ) {
            XMLNode n = (XMLNode) it.next();
            if (n.getType() == XMLConstants.XML_START_TAG || n.getType() == XMLConstants.XML_EMPTY_TAG)
                root = n;
        }
        parseRoot(root);
    }

    /** Reads the element root and its descendants; returns the start pattern in compact syntax. */
    public String parseRoot(XMLNode root) {
        if (root == null) {
            // A null return makes printRncSchema refuse to print, and fDecls stays empty, so
            // printDTD refuses too.
            fHandler.error("The document has no root element.");
            return null;
        }
        collect(root);
        return "start = " + ident(root.getQName());
    }

    private void collect(XMLNode e) {
        String name = e.getQName();
        Decl d = (Decl) fDecls.get(name);
        if (d == null)
            fDecls.put(name, d = new Decl());
        d.count++;
        // The array alternates names and values, hence the step of 2 and attrs[i + 1] as the
        // value.
        String[] attrs = BaseContentOutlinePage.getAttributes(e.getContents());
        for (int i = 0; i < attrs.length; i += 2) {
            String att = attrs[i];
            int[] n = (int[]) d.attrs.get(att);
            if (n == null)
                d.attrs.put(att, n = new int[1]);
            n[0]++;
            if (att.equals("xmlns") || att.startsWith("xmlns:")) {
                // "xmlns" has length 5 and gives the default prefix ""; "xmlns:p" gives "p" from
                // index 6 on.
                String prefix = att.length() > 5 ? att.substring(6) : "";
                if (!fNamespaces.containsKey(prefix))
                    fNamespaces.put(prefix, attrs[i + 1]);
            }
        }
        ArrayList seq = new ArrayList();
        for (Iterator it = e.getChildren().iterator(); it.hasNext(); ) {
            XMLNode c = (XMLNode) it.next();
            String t = c.getType();
            // Types are compared by identity, which holds because nodes carry the XMLConstants
            // literals themselves.
            if (t == XMLConstants.XML_START_TAG || t == XMLConstants.XML_EMPTY_TAG) {
                seq.add(c.getQName());
                collect(c);
            } else if (t == XMLConstants.XML_CDATA || t == XMLConstants.XML_TEXT && !XMLCharacter.isWhitespace(c.getContents())) {
                d.text = true;
            }
        }
        // A childless instance still adds an empty sequence; model relies on this so that min
        // becomes 0 and the choice gets "*" rather than "+".
        d.seqs.add(seq);
    }

    public boolean printDTD(Writer out, String eol) throws IOException {
        if (fDecls.isEmpty())
            return false;
        for (Iterator it = fDecls.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            Decl d = (Decl) entry.getValue();
            out.write("<!ELEMENT " + entry.getKey() + " " + d.model(false) + ">" + eol);
            if (d.attrs.isEmpty())
                continue;
            out.write("<!ATTLIST " + entry.getKey());
            for (Iterator at = d.attrs.entrySet().iterator(); at.hasNext(); ) {
                Map.Entry a = (Map.Entry) at.next();
                // For example, with 3 instances of an element and the attribute on only 2 of them,
                // 2 != 3 gives #IMPLIED.
                out.write(eol + "    " + a.getKey() + " CDATA " + (((int[]) a.getValue())[0] == d.count ? "#REQUIRED" : "#IMPLIED"));
            }
            out.write(">" + eol);
        }
        return true;
    }

    public boolean printRncSchema(Writer out, String eol, String rootSchema) throws IOException {
        if (rootSchema == null || fDecls.isEmpty())
            return false;
        // Namespace declarations are written before any pattern, as the compact syntax requires.
        for (Iterator it = fNamespaces.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry ns = (Map.Entry) it.next();
            String prefix = (String) ns.getKey();
            out.write((prefix.length() == 0 ? "default namespace" : "namespace " + prefix) + " = \"" + ns.getValue() + "\"" + eol);
        }
        out.write(rootSchema + eol);
        for (Iterator it = fDecls.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            Decl d = (Decl) entry.getValue();
            StringBuffer content = new StringBuffer();
            for (Iterator at = d.attrs.entrySet().iterator(); at.hasNext(); ) {
                Map.Entry a = (Map.Entry) at.next();
                String att = (String) a.getKey();
                // In compact syntax namespace declarations are not attributes, so they are left
                // out here but still listed by printDTD.
                if (att.equals("xmlns") || att.startsWith("xmlns:"))
                    continue;
                content.append(content.length() > 0 ? ", " : "").append("attribute " + att + " { text }");
                if (((int[]) a.getValue())[0] < d.count)
                    content.append('?');
            }
            String model = d.model(true);
            // An element with attributes but no content gets only its attribute list; one with
            // neither keeps "empty", e.g. {} never appears.
            if (content.length() == 0 || !model.equals("empty"))
                content.append(content.length() > 0 ? ", " : "").append(model);
            // The element name is written as it stands, while the pattern name on the left goes
            // through ident.
            out.write(ident((String) entry.getKey()) + " = element " + entry.getKey() + " { " + content + " }" + eol);
        }
        return true;
    }

    /** The name of the pattern defining an element: its name, with '_' for ':' and keywords escaped. */
    private static String ident(String qName) {
        // For example "x:text" becomes "x_text", and plain "text" becomes "\text".
        String id = qName.replace(':', '_');
        return KEYWORDS.contains(id) ? "\\" + id : id;
    }

    /** What the instances of one element name had. */
    private static class Decl {
        /**
         * Number of instances seen, compared with each attribute's count to decide required or
         * optional.
         */
        int count;
        boolean text;
        /** Attribute name to the number of instances carrying it. */
        Map attrs = new LinkedHashMap();
        /** Per instance, the names of its child elements in order. */
        List seqs = new ArrayList();

        /**
         * Candidate names are gathered in first-seen order across all instances. With no children
         * the model is empty or text; with text it is a mixed repeated choice; without a common
         * order a repeated choice; otherwise a sequence. E.g. instances [a,b,b] and [a] give order
         * a,b; a occurs 1..1 and b 0..2, so "(a,b*)".
         */
        String model(boolean rnc) {
            ArrayList names = new ArrayList();
            for (Iterator it = seqs.iterator(); it.hasNext(); ) {
                for (Iterator n = ((List) it.next()).iterator(); n.hasNext(); ) {
                    Object name = n.next();
                    if (!names.contains(name))
                        names.add(name);
                }
            }
            String or = rnc ? " | " : "|";
            if (names.isEmpty())
                return rnc ? (text ? "text" : "empty") : (text ? "(#PCDATA)" : "EMPTY");
            if (text)
                return rnc ? "mixed { (" + join(names, or, rnc) + ")* }" : "(#PCDATA|" + join(names, or, rnc) + ")*";
            List order = order(names);
            if (order == null) {
                boolean always = true;
                for (Iterator it = seqs.iterator(); it.hasNext(); )
                    always &= !((List) it.next()).isEmpty();
                // "+" only when every instance had at least one child, e.g. "(a|b)+" in a DTD or
                // "(a | b)+" in compact syntax.
                return "(" + join(names, or, rnc) + ")" + (always ? "+" : "*");
            }
            StringBuffer buf = new StringBuffer(rnc ? "" : "(");
            for (int i = 0; i < order.size(); i++) {
                String name = (String) order.get(i);
                // Each name's minimum and maximum occurrences per instance choose the suffix: min
                // 0 with max up to 1 gives "?", min 0 with more gives "*", min 1 or more with max
                // over 1 gives "+".
                int min = Integer.MAX_VALUE, max = 0;
                for (Iterator it = seqs.iterator(); it.hasNext(); ) {
                    int c = 0;
                    for (Iterator n = ((List) it.next()).iterator(); n.hasNext(); )
                        c += name.equals(n.next()) ? 1 : 0;
                    min = Math.min(min, c);
                    max = Math.max(max, c);
                }
                buf.append(i > 0 ? (rnc ? ", " : ",") : "").append(rnc ? ident(name) : name);
                buf.append(min == 0 ? (max > 1 ? "*" : "?") : (max > 1 ? "+" : ""));
            }
            return buf.append(rnc ? "" : ")").toString();
        }

        /**
         * One order of the names that every instance follows, each name in a single run; null when
         * there is none.
         */
        private List order(List names) {
            // First pass: runs of one name collapse, and a name reappearing after another run
            // means no single-run order exists. Each name records the names directly before it in
            // any instance.
            HashMap before = new HashMap();
            for (Iterator it = seqs.iterator(); it.hasNext(); ) {
                HashSet seen = new HashSet();
                String prev = null;
                for (Iterator n = ((List) it.next()).iterator(); n.hasNext(); ) {
                    String name = (String) n.next();
                    if (name.equals(prev))
                        continue;
                    if (!seen.add(name))
                        return null;
                    if (prev != null) {
                        if (!before.containsKey(name))
                            before.put(name, new HashSet());
                        ((HashSet) before.get(name)).add(prev);
                    }
                    prev = name;
                }
            }
            // Second pass places, each round, the first remaining name whose recorded predecessors
            // are all placed. E.g. [a,c] and [b,c] with names a,c,b yield a, then b, then c; [a,b]
            // and [b,a] leave each name waiting on the other, so null.
            ArrayList order = new ArrayList();
            ArrayList rest = new ArrayList(names);
            while (!rest.isEmpty()) {
                int i = 0;
                while (i < rest.size() && before.containsKey(rest.get(i)) && !order.containsAll((HashSet) before.get(rest.get(i))))
                    i++;
                if (i == rest.size())
                    return null;
                order.add(rest.remove(i));
            }
            return order;
        }

        /**
         * In compact syntax each name goes through ident, as it refers to a pattern.
         */
        private static String join(List names, String sep, boolean rnc) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < names.size(); i++)
                buf.append(i > 0 ? sep : "").append(rnc ? ident((String) names.get(i)) : names.get(i));
            return buf.toString();
        }
    }
}
