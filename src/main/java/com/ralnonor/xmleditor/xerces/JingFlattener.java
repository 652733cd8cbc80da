/*
 * Turns a DTD's declarations into a RELAX NG pattern, and reads RELAX NG schemas to validate
 * documents against them; both give a PatternWalker. In flatten, SchemaBuilderImpl drives
 * DTDParseable, which builds one grammar definition per declared element from the strings in the
 * DTDDecl. In validate and validateSchema, readSchema builds the pattern, and in validate a Xerces
 * SAX parser then feeds the document to a PatternValidator over it. One CacheEntityResolver per
 * call serves both the schema reader and the document parser, and one ErrorCallbackErrorHandler
 * receives every problem. DTDParseable's helpers rely on sb and grammar, which only its parse
 * method sets, so they work only while parse is running.
 */
package com.ralnonor.xmleditor.xerces;

import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.dtd.DTDDecl;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;
import com.ralnonor.xmleditor.validate.IFlattener;
import com.ralnonor.xmleditor.validate.SchemaValidator;
import com.thaiopensource.relaxng.impl.Pattern;
import com.thaiopensource.relaxng.impl.PatternPool;
import com.thaiopensource.relaxng.impl.PatternValidator;
import com.thaiopensource.relaxng.impl.PatternWalker;
import com.thaiopensource.relaxng.impl.SchemaBuilderImpl;
import com.thaiopensource.relaxng.impl.SchemaPatternBuilder;
import com.thaiopensource.relaxng.parse.BuildException;
import com.thaiopensource.relaxng.parse.Context;
import com.thaiopensource.relaxng.parse.Grammar;
import com.thaiopensource.relaxng.parse.GrammarSection;
import com.thaiopensource.relaxng.parse.IncludedGrammar;
import com.thaiopensource.relaxng.parse.Parseable;
import com.thaiopensource.relaxng.parse.ParsedNameClass;
import com.thaiopensource.relaxng.parse.ParsedPattern;
import com.thaiopensource.relaxng.parse.SchemaBuilder;
import com.thaiopensource.relaxng.parse.Scope;
import com.thaiopensource.relaxng.parse.compact.CompactParseable;
import com.thaiopensource.relaxng.parse.sax.SAXParseable;
import com.thaiopensource.validate.IncorrectSchemaException;
import com.thaiopensource.xml.sax.XMLReaderCreator;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.apache.xerces.parsers.SAXParser;
import org.relaxng.datatype.helpers.DatatypeLibraryLoader;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * The jing side of the walkers: flattens a DTD's declarations into jing patterns, and reads RELAX
 * NG schemas (XML or compact syntax) with jing's own schema reader to validate documents against
 * them. Both give a PatternWalker.
 */
public class JingFlattener implements IFlattener, SchemaValidator {
	/**
	 * The namespace bound to the reserved "xml" prefix; split gives it to xml:lang, xml:space and
	 * similar names without looking for a declaration.
	 */
	private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

	public JingFlattener() {
	}

	/**
	 * A DTDDecl becomes a walker over its elements (starting with the DOCTYPE's root when it
	 * declares it), reporting the DTD's entities and notations; a DTDDecl declaring no element is
	 * returned as it is, and so is any other walker.
	 */
	public IWalker flatten(IWalker walker) {
		// A walker that is not a DTDDecl, or a DTD with no element declarations, has nothing to
		// flatten and goes back unchanged.
		if (!(walker instanceof DTDDecl) || ((DTDDecl) walker).elements.isEmpty())
			return walker;
		final DTDDecl decl = (DTDDecl) walker;
		// Only the message texts are kept, and warnings are dropped; they are handed to the
		// DTDDecl if the build fails.
		final List errors = new ArrayList();
		ErrorHandler eh = new ErrorHandler() {
			public void warning(SAXParseException e) {
			}
			public void error(SAXParseException e) {
				errors.add(e.getMessage());
			}
			public void fatalError(SAXParseException e) {
				errors.add(e.getMessage());
			}
		};
		try {
			Pattern start = SchemaBuilderImpl.parse(new DTDParseable(decl), eh, new DatatypeLibraryLoader(),
					new SchemaPatternBuilder(), false);
			PatternWalker result = new PatternWalker(new PatternPool(), start);
			// Attaching the DTDDecl lets the pattern walker report the DTD's entities and
			// notations, which the pattern itself does not carry.
			result.setDtdWalker(decl);
			return result;
		} catch (IncorrectSchemaException e) {
		} catch (IOException e) {
			errors.add(e.getMessage());
		} catch (SAXException e) {
			errors.add(e.getMessage());
		}
		// Any failure leaves the result as the DTDDecl itself, carrying the collected messages. An
		// IncorrectSchemaException adds nothing here, because eh has already recorded those
		// errors.
		decl.setErrors(errors);
		return decl;
	}

	/**
	 * Validates the document against the RELAX NG schema at schemaUrl, in compact syntax when
	 * syntax[0] is "rnc". Answers the schema's walker, or null when the schema could not be read.
	 */
	public IWalker validate(String url, Reader reader, String[] syntax, String schemaUrl,
			ErrorCallback callback, ResourceWatcherCallback rw) {
		ErrorCallbackErrorHandler eh = new ErrorCallbackErrorHandler(callback);
		CacheEntityResolver resolver = new CacheEntityResolver(rw);
		InputSource schema = null;
		try {
			// The cache is tried first, so that a schema that is open in an editor is read as it
			// stands there; a resolver failure is not fatal.
			schema = resolver.resolveEntity(null, schemaUrl);
		} catch (IOException e) {
		} catch (SAXException e) {
		}
		// If the resolver fails or finds nothing, the schema is read straight from its URL.
		if (schema == null)
			schema = new InputSource(schemaUrl);
		// A null or empty syntax array means the XML syntax; only "rnc" in the first slot selects
		// the compact syntax.
		boolean compact = syntax != null && syntax.length > 0 && "rnc".equals(syntax[0]);
		PatternWalker walker = readSchema(schema, compact, eh, resolver);
		// The document is parsed even when the schema could not be read, so its well-formedness
		// errors still reach eh; only the validator hookup depends on the walker.
		XMLReader parser = createParser(resolver);
		parser.setErrorHandler(eh);
		if (walker != null) {
			// A fresh PatternPool is made for each validation; the validator shares no pool with
			// the walker.
			PatternValidator validator = new PatternValidator(walker.getStartPattern(), new PatternPool(), eh);
			parser.setContentHandler(validator.getContentHandler());
			parser.setDTDHandler(validator.getDTDHandler());
		}
		try {
			InputSource source = new InputSource(reader);
			source.setSystemId(url);
			// A SAXException simply ends the parse; the errors it stands for have gone through eh.
			parser.parse(source);
		} catch (SAXException e) {
		} catch (IOException e) {
			// "parsing document" is a message key in SAXParseBundle, not display text.
			eh.initializationError("parsing document", e, url);
		}
		return walker;
	}

	/** Checks the RELAX NG schema itself (compact syntax for a ".rnc" URL). */
	public IWalker validateSchema(String schemaUrl, Reader reader, String[] constraints, String parserName,
			ErrorCallback callback, ResourceWatcherCallback rw) {
		InputSource schema = new InputSource(reader);
		// The system id gives relative include and externalRef URIs their base, since the text
		// itself comes from the reader.
		schema.setSystemId(schemaUrl);
		// The suffix test is case sensitive: "main.RNC" would be read as XML syntax.
		return readSchema(schema, schemaUrl.endsWith(".rnc"), new ErrorCallbackErrorHandler(callback),
				new CacheEntityResolver(rw));
	}

	private PatternWalker readSchema(InputSource schema, boolean compact, ErrorCallbackErrorHandler eh,
			final CacheEntityResolver resolver) {
		// For the XML syntax, jing asks the creator for a parser, and each one is a fresh Xerces
		// parser using the same cache resolver, so included schemas are also read through the
		// cache.
		Parseable parseable = compact ? (Parseable) new CompactParseable(schema, eh)
				: new SAXParseable(new XMLReaderCreator() {
					public XMLReader createXMLReader() {
						return createParser(resolver);
					}
				}, schema, eh);
		try {
			Pattern start = SchemaBuilderImpl.parse(parseable, eh, new DatatypeLibraryLoader(),
					new SchemaPatternBuilder(), false);
			return new PatternWalker(new PatternPool(), start);
		} catch (IncorrectSchemaException e) {
			// The errors have been reported.
		} catch (IOException e) {
			eh.initializationError("parsing schema", e, schema.getSystemId());
		} catch (SAXException e) {
			eh.initializationError("parsing schema", e, schema.getSystemId());
		}
		// null tells callers that the schema could not be built; the reasons have already gone to
		// eh.
		return null;
	}

	private static XMLReader createParser(CacheEntityResolver resolver) {
		SAXParser parser = new SAXParser();
		parser.setEntityResolver(resolver);
		return parser;
	}

	/**
	 * The DTD as a RELAX NG grammar: one definition per element type. Unprefixed element names
	 * take the namespace a #FIXED xmlns attribute declares, prefixed ones that of a #FIXED
	 * xmlns:prefix; the xmlns attributes themselves are left out.
	 */
	private static class DTDParseable implements Parseable, Context {
		private final DTDDecl decl;
		private SchemaBuilder sb;
		/**
		 * sb and grammar are null until parse sets them; the helper methods below need both.
		 */
		private Grammar grammar;

		DTDParseable(DTDDecl decl) {
			this.decl = decl;
		}

		public ParsedPattern parse(SchemaBuilder sb, Scope scope) throws BuildException {
			this.sb = sb;
			grammar = sb.makeGrammar(scope);
			ParsedPattern start = null;
			for (Iterator it = decl.elements.keySet().iterator(); it.hasNext(); ) {
				String name = (String) it.next();
				String[] ns = split(name, false);
				// Each element's content is its attribute group followed by its content model,
				// e.g. group(empty, attr id, attr lang) then the model of (title, ...).
				ParsedPattern content = group(attributes(name), model((String) decl.elements.get(name)));
				// The DTD name, prefix included, serves as the definition name, so every reference
				// uses the name exactly as the DTD wrote it.
				grammar.define(name, null, sb.makeElement(sb.makeName(ns[0], ns[1], null, null, null), content, null, null), null, null);
				// Without a usable root, the start pattern is a left-nested choice of all
				// elements: for a, b, c it is choice(choice(a, b), c).
				start = start == null ? ref(name) : choice(start, ref(name));
			}
			// A DOCTYPE root that is also declared replaces that choice. A root with no
			// declaration keeps the choice of all elements.
			if (decl.root != null && decl.elements.containsKey(decl.root))
				start = ref(decl.root);
			grammar.define(GrammarSection.START, null, start, null, null);
			return grammar.endGrammar(null, null);
		}

		public ParsedPattern parseInclude(String uri, SchemaBuilder sb, IncludedGrammar g) {
			// A DTD has no RELAX NG include or externalRef, so the grammar built in parse never
			// asks for them.
			throw new UnsupportedOperationException();
		}

		public ParsedPattern parseExternal(String uri, SchemaBuilder sb, Scope scope) {
			throw new UnsupportedOperationException();
		}

		/** {namespace, local name} of a DTD name. */
		private String[] split(String qName, boolean attribute) {
			int colon = qName.indexOf(':');
			String prefix = colon < 0 ? null : qName.substring(0, colon);
			// Unprefixed attributes get no namespace, as in XML Namespaces; unprefixed elements
			// take the #FIXED default xmlns. Example: with xmlns:x #FIXED "urn:x", "x:a" gives
			// {"urn:x", "a"}.
			String ns = "xml".equals(prefix) ? XML_NS : prefix == null && attribute ? "" : fixedNamespace(prefix);
			// A prefix with no #FIXED declaration (empty result) or a null value keeps the whole
			// qualified name with no namespace: "y:b" gives {"", "y:b"}.
			if (ns == null || (colon >= 0 && ns.length() == 0))
				return new String[] { "", qName };
			return new String[] { ns, qName.substring(colon + 1) };
		}

		private String fixedNamespace(String prefix) {
			String xmlns = prefix == null ? "xmlns" : "xmlns:" + prefix;
			// Attribute entries are read as {name, type, mode, value}. Every element's list is
			// searched and the first #FIXED match wins, whichever element declares it.
			for (Iterator it = decl.attributes.values().iterator(); it.hasNext(); )
				for (Iterator a = ((List) it.next()).iterator(); a.hasNext(); ) {
					String[] att = (String[]) a.next();
					if (att[0].equals(xmlns) && "#FIXED".equals(att[2]))
						return att[3];
				}
			// An empty string here means "no namespace" to split.
			return "";
		}

		private ParsedPattern ref(String name) throws BuildException {
			return grammar.makeRef(name, null, null);
		}

		private ParsedPattern choice(ParsedPattern p1, ParsedPattern p2) throws BuildException {
			return sb.makeChoice(new ParsedPattern[] { p1, p2 }, 2, null, null);
		}

		private ParsedPattern group(ParsedPattern p1, ParsedPattern p2) throws BuildException {
			return sb.makeGroup(new ParsedPattern[] { p1, p2 }, 2, null, null);
		}

		private ParsedPattern attributes(String element) throws BuildException {
			// Starting from empty lets each attribute be grouped on, and gives an element with no
			// attribute list the empty pattern.
			ParsedPattern p = sb.makeEmpty(null, null);
			List list = (List) decl.attributes.get(element);
			for (int i = 0; list != null && i < list.size(); i++) {
				String[] att = (String[]) list.get(i);
				// Namespace declarations are not attributes in RELAX NG, so they are left out here
				// and used only by split.
				if (att[0].equals("xmlns") || att[0].startsWith("xmlns:"))
					continue;
				String[] ns = split(att[0], true);
				ParsedPattern value;
				// A #FIXED attribute allows only its fixed value, compared as a token.
				if ("#FIXED".equals(att[2]))
					value = token(att[3]);
				else if (att[1].equals("CDATA"))
					value = sb.makeText(null, null);
				else if (att[1].endsWith(")")) {
					value = null;
					String[] tokens = att[1].substring(att[1].indexOf('(') + 1, att[1].length() - 1).split("\\|");
					for (int t = 0; t < tokens.length; t++)
						value = value == null ? token(tokens[t].trim()) : choice(value, token(tokens[t].trim()));
				}
				else
					value = sb.makeDataPatternBuilder("", "token", null).makePattern(null, null);
				ParsedPattern a = sb.makeAttribute(sb.makeName(ns[0], ns[1], null, null, null), value, null, null);
				// Only #REQUIRED makes the attribute mandatory; #IMPLIED, #FIXED and defaulted
				// ones are optional, and a default value is not checked beyond its type.
				p = group(p, "#REQUIRED".equals(att[2]) ? a : sb.makeOptional(a, null, null));
			}
			return p;
		}

		private ParsedPattern token(String value) throws BuildException {
			// The datatype library is empty and the type is token, so values compare after
			// whitespace is normalized; this object serves as their Context.
			return sb.makeValue("", "token", value, this, "", null, null);
		}

		/** A content model as SAX reports it: EMPTY, ANY, mixed or children. */
		private ParsedPattern model(String model) throws BuildException {
			if (model.equals("EMPTY"))
				return sb.makeEmpty(null, null);
			if (model.equals("ANY")) {
				// ANY allows text and every declared element, in any number and order.
				ParsedPattern p = sb.makeText(null, null);
				for (Iterator it = decl.elements.keySet().iterator(); it.hasNext(); )
					p = choice(p, ref((String) it.next()));
				return sb.makeZeroOrMore(p, null, null);
			}
			// Whitespace is stripped so that separators and names sit side by side. The one-slot
			// array is a cursor that each recursive particle call advances.
			String[] pos = new String[] { model.replaceAll("\\s", "") };
			return particle(pos);
		}

		/** Reads one particle from the front of pos[0], removing it. */
		private ParsedPattern particle(String[] pos) throws BuildException {
			String s = pos[0];
			ParsedPattern p;
			if (s.startsWith("(")) {
				pos[0] = s.substring(1);
				p = particle(pos);
				// The first separator decides whether the whole group is a sequence or a choice.
				// Example: "(a,(b|c)+)" reads a, sees ",", then groups a with oneOrMore(choice(b,
				// c)).
				boolean sequence = pos[0].startsWith(",");
				while (pos[0].startsWith(",") || pos[0].startsWith("|")) {
					pos[0] = pos[0].substring(1);
					p = sequence ? group(p, particle(pos)) : choice(p, particle(pos));
				}
				// This drops the group's closing ")", so that an occurrence sign after it can be
				// read.
				pos[0] = pos[0].substring(1);
			}
			else {
				int end = 0;
				// A name runs until the next punctuation, e.g. "title" in "title,(chapter...".
				while (end < s.length() && "(),|?*+".indexOf(s.charAt(end)) < 0)
					end++;
				String name = s.substring(0, end);
				pos[0] = s.substring(end);
				// A name with no declaration becomes notAllowed, so a content model that requires
				// it cannot be satisfied.
				p = name.equals("#PCDATA") ? sb.makeText(null, null)
						: decl.elements.containsKey(name) ? ref(name) : sb.makeNotAllowed(null, null);
			}
			if (pos[0].startsWith("?"))
				p = sb.makeOptional(p, null, null);
			else if (pos[0].startsWith("*"))
				p = sb.makeZeroOrMore(p, null, null);
			else if (pos[0].startsWith("+"))
				p = sb.makeOneOrMore(p, null, null);
			else
				return p;
			pos[0] = pos[0].substring(1);
			return p;
		}

		// Context of the token values: none is needed.
		public String resolveNamespacePrefix(String prefix) {
			// Token values never carry prefixes, base URIs, entities or notations, so these
			// answers stay empty.
			return null;
		}

		public String getBaseUri() {
			return null;
		}

		public boolean isUnparsedEntity(String name) {
			return false;
		}

		public boolean isNotation(String name) {
			return false;
		}

		public Enumeration prefixes() {
			return Collections.emptyEnumeration();
		}

		public Context copy() {
			// The context has no state of its own, so it can be shared instead of copied.
			return this;
		}
	}
}
