package com.ralnonor.xmleditor.xerces;

import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;

import java.io.IOException;
import java.io.Reader;

import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.parsers.XMLGrammarPreparser;
import org.apache.xerces.util.ErrorHandlerWrapper;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.grammars.XMLGrammarPool;
import org.apache.xerces.xni.parser.XMLInputSource;

/**
 * Reads an XML Schema and the schemas it includes or imports into a grammar pool.
 */
public class XercesSchemaReader {
	/**
	 * Never null: on failure the pool holds what could be read. The schema at url is read through
	 * the cache (so an open editor's text counts) and its grammar carries url as its expanded
	 * system id, which is how XMLCachingGrammarPool finds it. Problems go to ecb; rw may be null.
	 */
	public static XMLGrammarPool getGrammarPool(String url, ErrorCallback ecb, ResourceWatcherCallback rw) {
		XMLGrammarPoolImpl pool = new XMLGrammarPoolImpl();
		XMLGrammarPreparser preparser = new XMLGrammarPreparser(new SymbolTable());
		preparser.registerPreparser(XMLGrammarDescription.XML_SCHEMA, null);
		preparser.setGrammarPool(pool);
		ErrorCallbackErrorHandler errorHandler = new ErrorCallbackErrorHandler(ecb);
		preparser.setErrorHandler(new ErrorHandlerWrapper(errorHandler));
		CacheEntityResolver resolver = new CacheEntityResolver(rw);
		preparser.setEntityResolver(resolver);
		try {
			if (rw != null)
				rw.watchResource(url);
			Reader reader = resolver.internalResolve(null, url);
			Grammar g = preparser.preparseGrammar(XMLGrammarDescription.XML_SCHEMA,
					new XMLInputSource(null, url, null, reader, null));
			if (g != null)
				((XSDDescription) g.getGrammarDescription()).setExpandedSystemId(url);
		} catch (XNIException e) {
			errorHandler.initializationError("parsing schema", XercesUtils.toSAXException(e), url);
		} catch (IOException e) {
			errorHandler.initializationError("parsing schema", e, url);
		}
		return pool;
	}
}
