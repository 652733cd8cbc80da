/*
 * Supports XML Schema content assistance and validation by walking RELAX NG patterns from the
 * com.thaiopensource library, with one walker stored per target namespace. acceptElement starts an
 * empty pattern from the walker for the element's namespace. Wherever the current pattern has a
 * wildcard, the accept methods and getElements/getAttributes also draw on the walkers of each
 * namespace that the wildcard admits. Those namespaces are read from flattened name-class token
 * arrays by collectNamespaces. Until a pattern is set, most queries return empty results or false,
 * and entity and notation lookups go to the base walker that clone assigns.
 */
package com.ralnonor.xmleditor.xerces;

import com.ralnonor.util.UnimplementedException;
import com.ralnonor.walker.DocumentContext;
import com.ralnonor.walker.Entity;
import com.ralnonor.walker.IWalker;
import com.ralnonor.walker.IWalkerContext;
import com.thaiopensource.relaxng.impl.Pattern;
import com.thaiopensource.relaxng.impl.PatternPool;
import com.thaiopensource.relaxng.impl.PatternWalker;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class XMLSchemaWalker extends PatternWalker {
	/**
	 * Walkers keyed by target namespace, with the empty string standing for no namespace; a second
	 * walker added for the same key is merged through the stored walker's unionWalker.
	 */
	private HashMap fWalkers = new HashMap();

	static private StringArrayFunction fGetElementsFunction = new StringArrayFunction () {
		public String[] getValues(IWalker walker) {
			return walker.getElements();
		}
	};

	static private StringArrayFunction fGetRequiredElementsFunction = new StringArrayFunction () {
		public String[] getValues(IWalker walker) {
			return walker.getElements();
		}
	};

	static private StringArrayFunction fGetAttributesFunction = new StringArrayFunction () {
		public String[] getValues(IWalker walker) {
			return walker.getAttributes();
		}
	};

	static private StringArrayFunction fGetRequiredAttributesFunction = new StringArrayFunction () {
		public String[] getValues(IWalker walker) {
			return walker.getRequiredAttributes();
		}
	};

	static private StringArrayFunction fGetElementTypesFunction = new StringArrayFunction() {
		public String[] getValues(IWalker walker) {
			return walker.getElementTypes();
		}
	};


	static private NamedBooleanFunction fAcceptElementsFunction = new NamedBooleanFunction() {
		public boolean isTrue(
			IWalker walker,
			String namespaceUri,
			String localName,
			String qName)
		{
			return walker.acceptElement(namespaceUri, localName, qName);
		}
	};

	static private NamedBooleanValueFunction fAcceptAttributesFunction = new NamedBooleanValueFunction() {
		public boolean isTrue(
			IWalker walker,
			String namespaceUri,
			String localName,
			String qName,
			String value,
			DocumentContext context)
		{
			return walker.acceptAttribute(namespaceUri, localName, qName, value, context);
		}
	};

	/**
	 * Namespace-to-prefix map read by getDefaultPrefix; while it is null, every prefix lookup
	 * yields null.
	 */
	private Map fDefaultPrefixMap;

	/**
	 * Source of entity and notation declarations, assigned only in clone, so on a walker built by
	 * the constructor the entity and notation getters return null.
	 */
	private IWalker base;

	public XMLSchemaWalker(PatternPool pool) {
		super(pool);
	}

	/**
	 * Maps a null namespace to the empty string so that both mean no namespace. Returns this,
	 * allowing calls to be chained.
	 */
	public IWalker addWalker(String namespaceUri, IWalker walker) {
		if (namespaceUri == null) namespaceUri = "";
		IWalker w = (IWalker)fWalkers.get(namespaceUri);
		if (w != null)
			fWalkers.put(namespaceUri, w.unionWalker(walker));
		else
			fWalkers.put(namespaceUri, walker);
		return this;
	}

	/**
	 * Counts distinct namespace keys, not the walkers that were merged into them.
	 */
	public int numSchemas() {
		return fWalkers.size();
	}


	/**
	 * Lists the current pattern's elements and, when there is an element wildcard, appends the
	 * elements offered by the walker of each admitted namespace. The appended part is a flat array
	 * of two strings per name, sorted and de-duplicated by nameClassesToNames; the part from super
	 * is left as is, so a name can appear in both.
	 */
	public String[] getElements() {
		if (pattern == null) return EMPTY;

		String[] children = super.getElements();

		if (hasElementWildcard()) {
			String[] extra = nameClassesToNames(getElementNameClasses(), fGetElementsFunction);

			if (extra != null && extra.length > 0) {
				String[] allChildren = new String[children.length + extra.length];
				System.arraycopy(children, 0, allChildren, 0, children.length);
				System.arraycopy(extra, 0, allChildren, children.length, extra.length);
				children = allChildren;
			}
		}
		return children;
	}

	private String[] getAnyNamespaces() {
		return nameClassesToNamespaces(getElementNameClasses());
	}

	public String[] getRequiredElements() {
		if (pattern == null) return EMPTY;
		return super.getRequiredElements();
	}

	/**
	 * Same merging as getElements, but driven by the attribute wildcard and each namespace
	 * walker's getAttributes.
	 */
	public String[] getAttributes() {
		if (pattern == null) return EMPTY;
		String[] attributes = super.getAttributes();

		if (hasAttributeWildcard()) {
			String[] extra = nameClassesToNames(getAttributeNameClasses(), fGetAttributesFunction);

			if (extra != null && extra.length > 0) {
				String[] allAttributes = new String[attributes.length + extra.length];
				System.arraycopy(attributes, 0, allAttributes, 0, attributes.length);
				System.arraycopy(extra, 0, allAttributes, attributes.length, extra.length);
				attributes = allAttributes;
			}
		}

		return attributes;
	}

	public String[] getRequiredAttributes() {
		if (pattern == null) return EMPTY;
		return super.getRequiredAttributes();
	}

	public IWalker unionWalker(IWalker walker) {
		throw new UnimplementedException();
	}

	public String[] getAttributeValues(String namespaceUri, String localName, String qName) {
		if (pattern == null) return EMPTY;

		return super.getAttributeValues(namespaceUri, localName, qName);
	}

	public String[] getAttributeTypes(String namespaceUri, String localName, String qName) {
		if (pattern == null) return EMPTY;
		return super.getAttributeTypes(namespaceUri, localName, qName);
	}

	public String[] getTextValues() {
		if (pattern == null) return EMPTY;
		return super.getTextValues();
	}

	public String[] getElementTypes() {
		if (pattern == null) return EMPTY;
		return super.getElementTypes();
	}

	public IWalkerContext getContext() {
		return super.getContext();
	}

	public String getError() {
		return super.getError();
	}

	/**
	 * With no pattern yet, starts from the start-state pattern of the walker registered for the
	 * element's namespace, and rejects the element when there is none. An element wildcard widens
	 * the pattern into a choice with the start pattern of each registered walker for the admitted
	 * namespaces, so elements of another schema can begin there.
	 */
	public boolean acceptElement(String namespaceUri, String localName, String qName) {
		Pattern oldpattern = pattern;

		if (pattern == null) {
			PatternWalker pw = (PatternWalker) fWalkers.get(namespaceUri);

			if (pw == null) return false;
			pattern = pw.getPattern();
		}
		if (hasElementWildcard()) {
			String[] namespaces = getAnyNamespaces();
			for (int i=0; i<namespaces.length; i++) {
				PatternWalker pw = (PatternWalker) fWalkers.get(namespaces[i]);
				if (pw != null)
					pattern = pool.makeChoice(pattern, pw.getStartPattern());
			}
		}
		boolean ok = super.acceptElement(namespaceUri, localName, qName);
		// Restoring the saved pattern undoes both the seeding and the widening, leaving pattern as
		// it was before the call, null included; on success the widened pattern stays current.
		if (!ok)
			pattern = oldpattern;
		return ok;
	}

	public boolean isAny() {
		if (pattern == null) return false;
		return super.isAny();
	}

	public boolean isEmpty() {
		if (pattern == null) return false;
		return super.isEmpty();
	}

	public boolean isMixed() {
		if (pattern == null) return false;
		return super.isMixed();
	}

	public boolean canContainText() {
		if (pattern == null) return false;
		return super.canContainText();
	}

	public boolean isTextOnly() {
		if (pattern == null) return false;
		return super.isTextOnly();
	}

	public boolean isElementOnly() {
		if (pattern == null) return false;
		return super.isElementOnly();
	}

	public boolean acceptAttribute(
		String nsuri,
		String localName,
		String qName,
		String value,
		DocumentContext context)
	{
		// No attribute is accepted before an element has set a pattern.
		if (pattern == null) return false;

		Pattern oldPattern = pattern;
		// Same widening as for elements, using the namespaces of the attribute name classes.
		if (hasAttributeWildcard()) {
			String[] namespaces = nameClassesToNamespaces(getAttributeNameClasses());
			for (int i=0; i<namespaces.length; i++) {
				PatternWalker pw = (PatternWalker) fWalkers.get(namespaces[i]);
				if (pw != null)
					pattern = pool.makeChoice(pattern, pw.getStartPattern());
			}
		}
		// attributes in the XML Schema instance namespace are always accepted
		boolean ok =
			"http://www.w3.org/2001/XMLSchema-instance".equals(nsuri) ||
			super.acceptAttribute(nsuri, localName, qName, value, context);

		// On rejection the pattern from before the widening comes back; on acceptance the widened
		// choice stays current, also when the attribute passed only through the instance-namespace
		// rule.
		if (!ok)
			pattern = oldPattern;
		return ok;
	}

	/**
	 * Same widening and restore as acceptAttribute, but only the attribute name is checked, and
	 * instance-namespace attributes get no exception.
	 */
	public boolean acceptAttributeSkipValue(String namespaceUri, String localName, String qName) {
		if (pattern == null) return false;
		Pattern oldPattern = pattern;

		if (hasAttributeWildcard()) {
			String[] namespaces = nameClassesToNamespaces(getAttributeNameClasses());
			for (int i=0; i<namespaces.length; i++) {
				PatternWalker pw = (PatternWalker) fWalkers.get(namespaces[i]);
				if (pw != null)
					pattern = pool.makeChoice(pattern, pw.getStartPattern());
			}
		}
		boolean ok = super.acceptAttributeSkipValue(namespaceUri, localName, qName);
		if (!ok)
			pattern = oldPattern;
		return ok;
	}

	public boolean acceptEndAttributes() {
		if (pattern == null) return false;
		return super.acceptEndAttributes();
	}

	public boolean acceptTextValue(String value, DocumentContext context) {
		if (pattern == null) return false;
		return super.acceptTextValue(value, context);
	}

	public boolean acceptEndTag(String namespaceUri, String localName, String qName) {
		if (pattern == null) return false;
		return super.acceptEndTag(namespaceUri, localName, qName);
	}

	public void skipAttributeValue() {
		if (pattern == null) return;
		super.skipAttributeValue();
	}

	public void skipAttributes() {
		if (pattern == null) return;
		super.skipAttributes();
	}

	public void skipContents() {
		if (pattern == null) return;
		super.skipContents();
	}

	public void setContext(IWalkerContext context) {
		super.setContext(context);
	}

	public void setRootContext() {
		super.setRootContext();
	}

	public void setElementContext(String namespaceUri, String localName, String qName) {
		if (pattern == null) return;
		super.setElementContext(namespaceUri, localName, qName);
	}

	public boolean hasErrors() {
		return super.hasErrors();
	}

	public List getErrors() {
		return super.getErrors();
	}

	public void setErrors(List errors) {
		super.setErrors(errors);
	}

	/**
	 * This getter and the entity and notation getters after it forward to base, and return null
	 * rather than EMPTY when clone has not set one.
	 */
	public Object getPE(String name) {
		if (this.base != null) return this.base.getPE(name);
		return null;
	}

	public Object getGE(String name) {
		if (this.base != null) return this.base.getGE(name);
		return null;
	}

	public Entity getNotation(String name) {
		if (this.base != null) return this.base.getNotation(name);
		return null;
	}

	public String[] getGEs() {
		if (base != null) return base.getGEs();
		return null;
	}

	public String[] getPEs() {
		if (base != null) return base.getPEs();
		return null;
	}

	public String[] getNotations() {
		if (base != null) return base.getNotations();
		return null;
	}
	
	public boolean isDTD() { return false; }
	public boolean isXMLSchema() { return true; }
	
	/**
	 * Builds a fresh walker over the same pool that shares this walker's per-namespace walkers
	 * (the same instances) and uses schemaBase both as its DTD walker and for entity and notation
	 * lookups. This walker's current pattern is not carried over.
	 */
	public IWalker clone(IWalker schemaBase) {
		XMLSchemaWalker walker = new XMLSchemaWalker(pool);
		walker.setDtdWalker(schemaBase);
		walker.base = schemaBase;
		
		// The new map starts empty and the keys are unique, so addWalker stores each entry
		// directly without calling unionWalker.
		for (Iterator it=fWalkers.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry entry = (Map.Entry)it.next();
			walker.addWalker((String)entry.getKey(), (IWalker)entry.getValue());
		}
		return walker;
	}

	public String[] getRepeatingElements() {
		if (pattern == null) return EMPTY;
		return super.getRepeatingElements();
	}

	/**
	 * Lets nameClassesToNames ask each namespace walker for one particular list of names.
	 */
	private interface StringArrayFunction {
		public String[] getValues(IWalker walker);
	}

	private interface NamedStringArrayFunction {
		public String[] getValues(IWalker walker, String namespaceUri, String localName, String qName);
	}

	private interface NamedBooleanFunction {
		public boolean isTrue(IWalker walker, String namespaceUri, String localName, String qName);
	}

	private interface NamedBooleanValueFunction {
		public boolean isTrue(IWalker walker, String namespaceUri, String localName, String qName, String value, DocumentContext context);
	}

	/**
	 * Runs collectNamespaces on every class into one TreeSet and returns its sorted,
	 * duplicate-free contents, or EMPTY when no namespace is found.
	 */
	private String[] nameClassesToNamespaces(String[][] classes) {
		TreeSet names = new TreeSet();
		int i;

		for (i=0; i<classes.length; i++) {
			collectNamespaces(names, classes[i], 0);
		}
		if (names.size() > 0) {
			return (String[])names.toArray(new String[names.size()]);
		}
		return EMPTY;
	}

	/**
	 * Reads a name class from start as two-token entries and adds the namespaces it admits,
	 * returning the index past the closing entry. [")", x] ends the group, ["*", "*"] adds every
	 * registered namespace, ["(", "-"] reads a nested group into a separate set and removes that
	 * set, and [ns, "*"] adds ns; any other entry names a single item and adds nothing. Example:
	 * *, *, (, -, urn:b, *, ), x yields all registered namespaces minus urn:b, and the nested call
	 * returns 8. Tokens are matched with ==, so they must be the same interned instances as these
	 * literals.
	 */
	private int collectNamespaces(TreeSet names, String[] nameClass, int start) {
		int i = start;
		while (i < nameClass.length) {
			if (nameClass[i] == ")") {
				i += 2;
				break;
			} else if (nameClass[i] == "*") {
				if (nameClass[i+1] == "*")
					collectAllNamespaces(names);
				i += 2;
			} else if (nameClass[i] == "(") {
				if (nameClass[i+1] == "-") {
					TreeSet t = new TreeSet();
					i = collectNamespaces(t, nameClass, i+2);
					names.removeAll(t);
				}
			} else {
				if (nameClass[i+1] == "*")
					names.add(nameClass[i]);
				i += 2;
			}

		}
		return i;
	}

	/**
	 * Expands a schema namespace constraint. ##any adds every registered namespace, and ##other!
	 * followed by a URI adds every registered namespace except that URI and the empty one. ##local
	 * adds the empty namespace only when a walker is registered for it, and any other value is
	 * added as written.
	 */
	private void addNamespace(TreeSet namespaces, String full) {
		if ("##any".equals(full)) {
			for (Iterator it=fWalkers.keySet().iterator(); it.hasNext(); ) {
				namespaces.add(it.next());
			}
		} else if (full.startsWith("##other!")) {
			String exclude = full.substring("##other!".length());
			for (Iterator it=fWalkers.keySet().iterator(); it.hasNext(); ) {
				String ns = (String) it.next();
				if (!"".equals(ns) && !exclude.equals(ns))
					namespaces.add(ns);
			}
		} else if ("##local".equals(full)) {
			if (fWalkers.get("") != null) namespaces.add("");
		} else {
			namespaces.add(full);
		}
	}

	/**
	 * Returns the index just past the group beginning at start, stepping over two-token entries.
	 * It recurses at i+4 when an entry whose second token is * is followed by an entry whose
	 * second token is (.
	 */
	private int skipNames(String[] attributes, int start) {
		int i = start;
		while (i < attributes.length) {
			if (attributes[i] == ")") {
				i+= 2;
				break;
			}
			if (attributes[i+1] == "*" &&
				i + 3 < attributes.length &&
				attributes[i + 3] == "(")
				i = skipNames(attributes, i + 4);
			else
				i += 2;
		}
		return i;
	}

	private void collectAllNamespaces(TreeSet names) {
		for (Iterator itws = fWalkers.keySet().iterator(); itws.hasNext();)
			names.add(itws.next());
	}

	/**
	 * Gathers the namespaces admitted by all the classes and asks each namespace's registered
	 * walker for names through f. Returns them as one flat array of two strings per name, sorted
	 * by NameComparator with equal pairs kept once. Namespaces without a walker add nothing, and
	 * EMPTY is returned when nothing is found.
	 */
	private String[] nameClassesToNames(String[][] classes, StringArrayFunction f) {
		TreeSet namespaces = new TreeSet(); // sorted set of unique namespaces
		int i;

		for (i=0; i<classes.length; i++) {
			collectNamespaces(namespaces, classes[i], 0);
		}

		if (namespaces.size() > 0) {
			TreeSet sortedNames = new TreeSet(nameComparator);

			for (Iterator it = namespaces.iterator(); it.hasNext();) {
				String ns = (String) it.next();

				collectNsNames(ns, sortedNames, f);
			}

			if (sortedNames.size() > 0) {
				String[] results = new String[2*sortedNames.size()];
				i = 0;
				for (Iterator it = sortedNames.iterator(); it.hasNext();) {
					String[] pair = (String[])it.next();
					results[i++] = pair[0];
					results[i++] = pair[1];
				}
				return results;
			}
		}
		return EMPTY;
	}

	private void collectNsNames(String namespace, TreeSet sortedNames, StringArrayFunction m) {
		PatternWalker walker = (PatternWalker) fWalkers.get(namespace);

		if (walker != null) {
			namesToSet(m.getValues(walker), sortedNames);
		}
	}

	/**
	 * Reads the array two strings at a time, so its length must be even; with an odd length, the
	 * last read runs past the end and throws ArrayIndexOutOfBoundsException.
	 */
	private void namesToSet(String[] array, TreeSet sortedNames) {
		for (int i=0; i<array.length;) {
			String[] pair = new String[2];

			pair[0] = array[i++];
			pair[1] = array[i++];
			sortedNames.add(pair);
		}
	}

	private void collectAllNames(TreeSet names, StringArrayFunction f) {
		for (Iterator itws = fWalkers.values().iterator(); itws.hasNext();)
			namesToSet(f.getValues((PatternWalker) itws.next()), names);
	}

	private final static NameComparator nameComparator = new NameComparator();

	/**
	 * Orders two-string pairs by the first string, then by the second. A TreeSet using it
	 * therefore keeps one entry for pairs with equal strings, even though the arrays are distinct
	 * objects.
	 */
	private static class NameComparator implements Comparator {

		NameComparator() {
		}

		/* (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(Object p1, Object p2) {
			String[] s1 = (String[])p1;
			String[] s2 = (String[])p2;
			int c = s1[0].compareTo(s2[0]);
			if (c == 0) {
				c = s1[1].compareTo(s2[1]);
			}
			return c;
		}
	}

	/**
	 * Returning NO_NCS without a pattern makes the wildcard namespace lookups yield EMPTY.
	 */
	public String[][] getElementNameClasses() {
		if (pattern != null)
			return super.getElementNameClasses();
		return NO_NCS;
	}

	public String[][] getAttributeNameClasses() {
		if (pattern != null)
			return super.getAttributeNameClasses();
		return NO_NCS;
	}

	public String getDefaultPrefix(String ns) {
		if (fDefaultPrefixMap == null)
			return null;
		return (String)fDefaultPrefixMap.get(ns);
	}

	public void setDefaultPrefixMap(Map prefixMap) {
		fDefaultPrefixMap = prefixMap;
	}
}
