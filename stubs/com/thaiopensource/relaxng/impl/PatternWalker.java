/*
 * Replaces com.thaiopensource.relaxng.impl.PatternWalker, which the editor's XMLSchemaWalker extends
 * and jing 20030619 does not serve. Written from its callers: an IWalker that walks a document
 * through jing's derivative engine (PatternMemo), which is package-private, hence this package.
 */
package com.thaiopensource.relaxng.impl;

import com.ralnonor.walker.DocumentContext;
import com.ralnonor.walker.Entity;
import com.ralnonor.walker.IWalker;
import com.ralnonor.walker.IWalkerContext;
import com.thaiopensource.xml.util.Name;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.relaxng.datatype.Datatype;
import org.relaxng.datatype.ValidationContext;

/**
 * Walks a grammar given as a jing start pattern. The current pattern is what may follow the part
 * of the document accepted so far; null means no pattern is set. Names come as flattened pairs
 * (namespace, local name), sorted; name classes as token pairs: (ns, local), (ns, "*"),
 * ("*", "*"), and ("(", "-") ... (")", ")") around an exception.
 */
public class PatternWalker implements IWalker {
    protected static final String[] EMPTY = new String[0];
    protected static final String[][] NO_NCS = new String[0][];

    protected Pattern pattern;
    protected PatternPool pool;
    private Pattern start;
    private IWalker dtdWalker;
    private List errors;
    private String error;

    private static final ValidationContext NO_CONTEXT = new ValidationContext() {
        public String resolveNamespacePrefix(String prefix) {
            return "xml".equals(prefix) ? "http://www.w3.org/XML/1998/namespace" : null;
        }
        public String getBaseUri() {
            return null;
        }
        public boolean isUnparsedEntity(String name) {
            return true;
        }
        public boolean isNotation(String name) {
            return true;
        }
    };

    private static class Context implements IWalkerContext {
        final Pattern pattern;

        Context(Pattern pattern) {
            this.pattern = pattern;
        }
    }

    public PatternWalker(PatternPool pool) {
        this.pool = pool;
    }

    /** A walker standing before the root element of the grammar whose start is start. */
    public PatternWalker(PatternPool pool, Pattern start) {
        this(pool);
        this.start = start;
        this.pattern = start;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public Pattern getStartPattern() {
        return start;
    }

    /** The DTD whose entities and notations this walker reports. */
    public void setDtdWalker(IWalker walker) {
        dtdWalker = walker;
    }

    public boolean isDTD() {
        return dtdWalker != null;
    }

    public boolean isXMLSchema() {
        return false;
    }

    private PatternMemo memo() {
        return pool.getPatternMemo(pattern);
    }

    private static Name name(String ns, String local) {
        return new Name(ns == null ? "" : ns, local);
    }

    /** True for an After pattern or a choice of them: the walker is inside an element. */
    private static boolean inElement(Pattern p) {
        if (p instanceof ChoicePattern)
            return inElement(((ChoicePattern)p).getOperand1()) && inElement(((ChoicePattern)p).getOperand2());
        return p instanceof AfterPattern;
    }

    /** The content part of an element being walked (the After's first operands). */
    private Pattern content(Pattern p) {
        if (p instanceof ChoicePattern)
            return pool.makeChoice(content(((ChoicePattern)p).getOperand1()), content(((ChoicePattern)p).getOperand2()));
        return p instanceof AfterPattern ? ((AfterPattern)p).getOperand1() : p;
    }

    private boolean reject(String message) {
        error = message;
        return false;
    }

    //
    // Walking
    //
    public void setRootContext() {
        pattern = start;
    }

    public boolean acceptElement(String namespaceUri, String localName, String qName) {
        if (pattern == null) return false;
        Name n = name(namespaceUri, localName);
        PatternMemo next = memo().startTagOpenDeriv(n);
        if (!next.isNotAllowed()) {
            pattern = next.getPattern();
            return true;
        }
        // Recover as jing's validator does, so the element's end tag leads back here.
        next = memo().startTagOpenRecoverDeriv(n);
        pattern = next.isNotAllowed() ? pool.makeAfter(pool.makeEmpty(), pattern) : next.getPattern();
        return reject("element \"" + qName + "\" not allowed here");
    }

    public boolean acceptAttribute(String namespaceUri, String localName, String qName, String value, DocumentContext context) {
        if (pattern == null) return false;
        PatternMemo next = memo().startAttributeDeriv(name(namespaceUri, localName));
        if (next.isNotAllowed())
            return reject("attribute \"" + qName + "\" not allowed here");
        PatternMemo valued = next.dataDeriv(value, context != null ? (ValidationContext)context : NO_CONTEXT);
        if (valued.isNotAllowed()) {
            pattern = next.recoverAfter().getPattern();
            return reject("bad value for attribute \"" + qName + "\"");
        }
        pattern = valued.getPattern();
        return true;
    }

    public boolean acceptAttributeSkipValue(String namespaceUri, String localName, String qName) {
        if (pattern == null) return false;
        PatternMemo next = memo().startAttributeDeriv(name(namespaceUri, localName));
        if (next.isNotAllowed())
            return reject("attribute \"" + qName + "\" not allowed here");
        pattern = next.recoverAfter().getPattern();
        return true;
    }

    /** Attributes are accepted whole here, so no value is ever left pending. */
    public void skipAttributeValue() {
    }

    public boolean acceptEndAttributes() {
        if (pattern == null) return false;
        PatternMemo next = memo().endAttributes();
        if (next.isNotAllowed()) {
            skipAttributes();
            return reject("required attributes missing");
        }
        pattern = next.getPattern();
        return true;
    }

    public void skipAttributes() {
        if (pattern == null) return;
        PatternMemo next = memo().ignoreMissingAttributes();
        if (!next.isNotAllowed())
            pattern = next.getPattern();
    }

    public boolean acceptTextValue(String value, DocumentContext context) {
        if (pattern == null) return false;
        PatternMemo next;
        if (content(pattern).getContentType() == Pattern.DATA_CONTENT_TYPE)
            next = memo().dataDeriv(value, context != null ? (ValidationContext)context : NO_CONTEXT);
        else if (value.trim().length() == 0)
            return true;
        else
            next = memo().mixedTextDeriv();
        if (next.isNotAllowed())
            return reject("text not allowed here");
        pattern = next.getPattern();
        return true;
    }

    public void skipContents() {
        if (pattern != null && inElement(pattern))
            pattern = pool.makeAfter(pool.makeEmpty(), memo().recoverAfter().getPattern());
    }

    public boolean acceptEndTag(String namespaceUri, String localName, String qName) {
        if (pattern == null) return false;
        PatternMemo next = memo().endTagDeriv();
        if (!next.isNotAllowed()) {
            pattern = next.getPattern();
            return true;
        }
        if (inElement(pattern))
            pattern = memo().recoverAfter().getPattern();
        return reject("element \"" + qName + "\" incomplete");
    }

    public IWalkerContext getContext() {
        return new Context(pattern);
    }

    public void setContext(IWalkerContext context) {
        if (context instanceof Context)
            pattern = ((Context)context).pattern;
    }

    /** Stands inside the start tag of the first element of the grammar named so. */
    public void setElementContext(String namespaceUri, String localName, String qName) {
        Name n = name(namespaceUri, localName);
        for (Iterator it = allElements().iterator(); it.hasNext(); ) {
            ElementPattern e = (ElementPattern)it.next();
            if (e.getNameClass().contains(n)) {
                pattern = pool.getPatternMemo(e).startTagOpenDeriv(n).getPattern();
                return;
            }
        }
        reject("element \"" + qName + "\" not declared");
    }

    //
    // What may come
    //
    /**
     * Adds the element (or attribute) patterns that may come next in p; answers whether p can be
     * passed without an element. Attributes are unordered, so every one in p counts.
     */
    private boolean next(Pattern p, boolean attrs, Set out) {
        if (p instanceof AfterPattern)
            return next(((AfterPattern)p).getOperand1(), attrs, out);
        if (p instanceof BinaryPattern) {
            BinaryPattern b = (BinaryPattern)p;
            boolean first = next(b.getOperand1(), attrs, out);
            if (p instanceof ChoicePattern)
                return next(b.getOperand2(), attrs, out) || first;
            if (first || attrs || p instanceof InterleavePattern)
                return next(b.getOperand2(), attrs, out) && first;
            return false;
        }
        if (p instanceof OneOrMorePattern)
            return next(((OneOrMorePattern)p).getOperand(), attrs, out);
        if (p instanceof RefPattern)
            return next(((RefPattern)p).getPattern(), attrs, out);
        if (p instanceof ElementPattern) {
            if (!attrs) out.add(p);
            return false;
        }
        if (p instanceof AttributePattern && attrs)
            out.add(p);
        return !p.isNotAllowed();
    }

    /** The names of the element (or attribute) patterns every completion of p contains. */
    private Set required(Pattern p, boolean attrs) {
        Set names = new TreeSet(NAME_ORDER);
        if (p instanceof AfterPattern)
            return required(((AfterPattern)p).getOperand1(), attrs);
        if (p instanceof BinaryPattern) {
            names.addAll(required(((BinaryPattern)p).getOperand1(), attrs));
            Set other = required(((BinaryPattern)p).getOperand2(), attrs);
            if (p instanceof ChoicePattern)
                names.retainAll(other);
            else
                names.addAll(other);
        }
        else if (p instanceof OneOrMorePattern)
            return required(((OneOrMorePattern)p).getOperand(), attrs);
        else if (p instanceof ElementPattern && !attrs)
            addNames(((ElementPattern)p).getNameClass(), names);
        else if (p instanceof AttributePattern && attrs)
            addNames(((AttributePattern)p).getNameClass(), names);
        return names;
    }

    private Set nextPatterns(boolean attrs) {
        Set set = new LinkedHashSet();
        if (pattern != null)
            next(pattern, attrs, set);
        return set;
    }

    private static final Comparator NAME_ORDER = new Comparator() {
        public int compare(Object o1, Object o2) {
            Name n1 = (Name)o1, n2 = (Name)o2;
            int c = n1.getNamespaceUri().compareTo(n2.getNamespaceUri());
            return c != 0 ? c : n1.getLocalName().compareTo(n2.getLocalName());
        }
    };

    private static void addNames(NameClass nc, final Set names) {
        nc.accept(new NameClassVisitor() {
            public void visitChoice(NameClass nc1, NameClass nc2) {
                nc1.accept(this);
                nc2.accept(this);
            }
            public void visitName(Name name) {
                names.add(name);
            }
            public void visitNsName(String ns) { }
            public void visitNsNameExcept(String ns, NameClass nc) { }
            public void visitAnyName() { }
            public void visitAnyNameExcept(NameClass nc) { }
            public void visitNull() { }
            public void visitError() { }
        });
    }

    private static NameClass nameClass(Object p) {
        return p instanceof ElementPattern ? ((ElementPattern)p).getNameClass() : ((AttributePattern)p).getNameClass();
    }

    private static String[] pairs(Set patterns) {
        Set names = new TreeSet(NAME_ORDER);
        for (Iterator it = patterns.iterator(); it.hasNext(); )
            addNames(nameClass(it.next()), names);
        return flatten(names);
    }

    private static String[] flatten(Set names) {
        String[] result = new String[2 * names.size()];
        int i = 0;
        for (Iterator it = names.iterator(); it.hasNext(); ) {
            Name n = (Name)it.next();
            result[i++] = n.getNamespaceUri();
            result[i++] = n.getLocalName();
        }
        return result;
    }

    public String[] getElements() {
        return pairs(nextPatterns(false));
    }

    public String[] getRequiredElements() {
        return pattern == null ? EMPTY : flatten(required(pattern, false));
    }

    public String[] getAttributes() {
        return pairs(nextPatterns(true));
    }

    public String[] getRequiredAttributes() {
        return pattern == null ? EMPTY : flatten(required(pattern, true));
    }

    /** The elements that may come next and may come again right after themselves. */
    public String[] getRepeatingElements() {
        Set repeating = new LinkedHashSet();
        for (Iterator it = nextPatterns(false).iterator(); it.hasNext(); ) {
            ElementPattern e = (ElementPattern)it.next();
            Set names = new TreeSet(NAME_ORDER);
            addNames(e.getNameClass(), names);
            if (names.isEmpty())
                continue;
            PatternMemo inside = memo().startTagOpenDeriv((Name)names.iterator().next());
            Set again = new LinkedHashSet();
            if (!inside.isNotAllowed())
                next(inside.recoverAfter().getPattern(), false, again);
            if (again.contains(e))
                repeating.add(e);
        }
        return pairs(repeating);
    }

    /** The value and data patterns in p, not looking into elements or attributes. */
    private static void values(Pattern p, List out) {
        if (p instanceof BinaryPattern) {
            values(((BinaryPattern)p).getOperand1(), out);
            values(((BinaryPattern)p).getOperand2(), out);
        }
        else if (p instanceof OneOrMorePattern)
            values(((OneOrMorePattern)p).getOperand(), out);
        else if (p instanceof ListPattern)
            values(((ListPattern)p).getOperand(), out);
        else if (p instanceof ValuePattern || p instanceof DataPattern)
            out.add(p);
    }

    private List attributeContents(String namespaceUri, String localName) {
        List out = new ArrayList();
        Name n = name(namespaceUri, localName);
        for (Iterator it = nextPatterns(true).iterator(); it.hasNext(); ) {
            AttributePattern a = (AttributePattern)it.next();
            if (a.getNameClass().contains(n))
                values(a.getContent(), out);
        }
        return out;
    }

    private static String[] valueStrings(List patterns) {
        TreeSet set = new TreeSet();
        for (Iterator it = patterns.iterator(); it.hasNext(); ) {
            Object p = it.next();
            if (p instanceof ValuePattern)
                set.add(String.valueOf(((ValuePattern)p).getValue()));
        }
        return (String[])set.toArray(EMPTY);
    }

    /** A datatype's name: its own text when it has one, else its class name. */
    private static String typeName(Datatype dt) {
        String s = dt.toString();
        if (s.indexOf('@') < 0)
            return s;
        s = dt.getClass().getName();
        s = s.substring(s.lastIndexOf('.') + 1).replaceAll("Datatype$", "");
        return s.length() == 0 ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    private static String[] typeStrings(List patterns) {
        TreeSet set = new TreeSet();
        for (Iterator it = patterns.iterator(); it.hasNext(); ) {
            Object p = it.next();
            set.add(typeName(p instanceof ValuePattern ? ((ValuePattern)p).getDatatype() : ((DataPattern)p).getDatatype()));
        }
        return (String[])set.toArray(EMPTY);
    }

    public String[] getAttributeValues(String namespaceUri, String localName, String qName) {
        return valueStrings(attributeContents(namespaceUri, localName));
    }

    public String[] getAttributeTypes(String namespaceUri, String localName, String qName) {
        return typeStrings(attributeContents(namespaceUri, localName));
    }

    private List textContents() {
        List out = new ArrayList();
        if (pattern != null)
            values(content(pattern), out);
        return out;
    }

    public String[] getTextValues() {
        return valueStrings(textContents());
    }

    /** The element types of a DTD; else the local names of every element of the grammar. */
    public String[] getElementTypes() {
        if (dtdWalker != null)
            return dtdWalker.getElementTypes();
        TreeSet set = new TreeSet();
        for (Iterator it = allElements().iterator(); it.hasNext(); ) {
            Set names = new TreeSet(NAME_ORDER);
            addNames(((ElementPattern)it.next()).getNameClass(), names);
            for (Iterator n = names.iterator(); n.hasNext(); )
                set.add(((Name)n.next()).getLocalName());
        }
        return (String[])set.toArray(EMPTY);
    }

    /** Every element pattern reachable from the start (or the current pattern). */
    private Set allElements() {
        Set found = new LinkedHashSet();
        Pattern from = start != null ? start : pattern;
        if (from != null)
            reach(from, found, new IdentityHashMap());
        return found;
    }

    private static void reach(Pattern p, Set found, IdentityHashMap seen) {
        if (seen.put(p, p) != null)
            return;
        if (p instanceof BinaryPattern) {
            reach(((BinaryPattern)p).getOperand1(), found, seen);
            reach(((BinaryPattern)p).getOperand2(), found, seen);
        }
        else if (p instanceof OneOrMorePattern)
            reach(((OneOrMorePattern)p).getOperand(), found, seen);
        else if (p instanceof RefPattern)
            reach(((RefPattern)p).getPattern(), found, seen);
        else if (p instanceof ElementPattern) {
            found.add(p);
            reach(((ElementPattern)p).getContent(), found, seen);
        }
    }

    //
    // Content of the element being walked
    //
    private int contentType() {
        return pattern == null ? -1 : content(pattern).getContentType();
    }

    public boolean isAny() {
        for (Iterator it = nextPatterns(false).iterator(); it.hasNext(); ) {
            NameClass nc = nameClass(it.next());
            if (nc instanceof AnyNameClass || nc instanceof AnyNameExceptNameClass)
                return true;
        }
        return false;
    }

    public boolean isEmpty() {
        return contentType() == Pattern.EMPTY_CONTENT_TYPE;
    }

    public boolean isMixed() {
        return contentType() == Pattern.MIXED_CONTENT_TYPE;
    }

    public boolean canContainText() {
        return isMixed() || isTextOnly();
    }

    public boolean isTextOnly() {
        return contentType() == Pattern.DATA_CONTENT_TYPE;
    }

    public boolean isElementOnly() {
        return contentType() == Pattern.ELEMENT_CONTENT_TYPE;
    }

    //
    // Name classes
    //
    private static void tokens(NameClass nc, final List out) {
        nc.accept(new NameClassVisitor() {
            public void visitChoice(NameClass nc1, NameClass nc2) {
                nc1.accept(this);
                nc2.accept(this);
            }
            public void visitName(Name name) {
                out.add(name.getNamespaceUri());
                out.add(name.getLocalName());
            }
            public void visitNsName(String ns) {
                out.add(ns);
                out.add("*");
            }
            public void visitNsNameExcept(String ns, NameClass nc) {
                visitNsName(ns);
                except(nc);
            }
            public void visitAnyName() {
                out.add("*");
                out.add("*");
            }
            public void visitAnyNameExcept(NameClass nc) {
                visitAnyName();
                except(nc);
            }
            private void except(NameClass nc) {
                out.add("(");
                out.add("-");
                nc.accept(this);
                out.add(")");
                out.add(")");
            }
            public void visitNull() { }
            public void visitError() { }
        });
    }

    private String[][] nameClasses(boolean attrs) {
        Set set = nextPatterns(attrs);
        String[][] result = new String[set.size()][];
        int i = 0;
        for (Iterator it = set.iterator(); it.hasNext(); ) {
            List out = new ArrayList();
            tokens(nameClass(it.next()), out);
            result[i++] = (String[])out.toArray(EMPTY);
        }
        return result;
    }

    public String[][] getElementNameClasses() {
        return nameClasses(false);
    }

    public String[][] getAttributeNameClasses() {
        return nameClasses(true);
    }

    private boolean hasWildcard(boolean attrs) {
        for (Iterator it = nextPatterns(attrs).iterator(); it.hasNext(); )
            if (nameClass(it.next()).isOpen())
                return true;
        return false;
    }

    public boolean hasElementWildcard() {
        return hasWildcard(false);
    }

    public boolean hasAttributeWildcard() {
        return hasWildcard(true);
    }

    //
    // Grammars, errors, DTD declarations
    //
    /** Itself for itself or a walker without a pattern; else a walker over both start patterns. */
    public IWalker unionWalker(IWalker walker) {
        if (walker == this || !(walker instanceof PatternWalker) || ((PatternWalker)walker).start == null)
            return this;
        if (start == null)
            return walker;
        PatternWalker union = new PatternWalker(pool, pool.makeChoice(start, ((PatternWalker)walker).start));
        union.dtdWalker = dtdWalker != null ? dtdWalker : ((PatternWalker)walker).dtdWalker;
        return union;
    }

    public String getError() {
        return error;
    }

    public boolean hasErrors() {
        return errors != null && !errors.isEmpty();
    }

    public List getErrors() {
        return errors;
    }

    public void setErrors(List errors) {
        this.errors = errors;
    }

    public Object getPE(String name) {
        return dtdWalker == null ? null : dtdWalker.getPE(name);
    }

    public Object getGE(String name) {
        return dtdWalker == null ? null : dtdWalker.getGE(name);
    }

    public Entity getNotation(String name) {
        return dtdWalker == null ? null : dtdWalker.getNotation(name);
    }

    public String[] getGEs() {
        return dtdWalker == null ? EMPTY : dtdWalker.getGEs();
    }

    public String[] getPEs() {
        return dtdWalker == null ? EMPTY : dtdWalker.getPEs();
    }

    public String[] getNotations() {
        return dtdWalker == null ? EMPTY : dtdWalker.getNotations();
    }
}
