/*
 * Validates XML instance documents and standalone XML Schema files with Xerces. An
 * XMLCachingGrammarPool receives the grammars each run loads and afterwards supplies the resulting
 * IWalker. validate runs a validating, namespace-aware SAX parse of an instance, while
 * validateSchema preparses one schema file. Both resolve entities through a CacheEntityResolver
 * tied to the resource watcher and report errors to the callback through
 * ErrorCallbackErrorHandler.
 */
package com.ralnonor.xmleditor.xerces;

import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;
import com.ralnonor.xmleditor.validate.SchemaValidator;

import java.io.IOException;
import java.io.Reader;

import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.parsers.XMLGrammarPreparser;
import org.apache.xerces.util.EntityResolverWrapper;
import org.apache.xerces.util.ErrorHandlerWrapper;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class XercesSchemaValidator implements SchemaValidator {
	public XercesSchemaValidator() {
	}
	
	/**
	 * The result stays null if the parse throws a SAX or I/O exception. Feature errors are logged,
	 * and other SAX and I/O failures are reported to the callback unless a fatal error was.
	 */
	public IWalker validate(String url, Reader reader, String[] locationHints, String systemSchemas, ErrorCallback callback, ResourceWatcherCallback schemaWatcher) {
		IWalker schemaWalker = null;
		CacheEntityResolver entityResolver = new CacheEntityResolver(schemaWatcher);
		ErrorCallbackErrorHandler errorHandler = new ErrorCallbackErrorHandler(callback);
		
        // === Initialize SAX connector ===

        SymbolTable table = new SymbolTable();
        // System schemas are passed to the pool only here; validateSchema passes null instead.
        XMLCachingGrammarPool grammarCache = new XMLCachingGrammarPool(locationHints, systemSchemas, callback, schemaWatcher);
        SAXParser parser = new SAXParser(table, grammarCache);
        
        parser.setEntityResolver(entityResolver);        
        parser.setErrorHandler(errorHandler);        

        try {
	        // Namespace awareness together with both validation features makes Xerces validate
	        // against XML Schema with full schema checking; a feature the parser does not
	        // recognize or support is only logged.
	        parser.setFeature("http://xml.org/sax/features/namespaces", true);
	        parser.setFeature("http://xml.org/sax/features/validation", true);
	        parser.setFeature("http://apache.org/xml/features/validation/schema", true);
	        parser.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);
	     
	        InputSource source = new InputSource(reader);
	        source.setSystemId(url);
	        parser.parse(source);
	        
	        // Read only after parse returns, so the pool has seen the grammars loaded during the
	        // parse; an exception skips this step and leaves the result null.
	        schemaWalker = grammarCache.getWalker();
		} catch (SAXNotRecognizedException e) {
			XMLPlugin.log(e);
		} catch (SAXNotSupportedException e) {
			XMLPlugin.log(e);
		} catch (SAXException e) {
			errorHandler.initializationError("parsing document", e, url);
		} catch (IOException e) {
			errorHandler.initializationError("parsing document", e, url);
		}
		return schemaWalker;
	}

	public IWalker validateSchema(String pathUri, Reader reader, String[] locationHints, String systemSchemas, ErrorCallback callback, ResourceWatcherCallback schemaWatcher) {
		IWalker schemaWalker = null;
		
        // The schema file itself is registered before parsing, so it is watched even when parsing
        // fails.
        schemaWatcher.watchResource(pathUri);

		SymbolTable table = new SymbolTable();
        XMLGrammarPreparser preparser = new XMLGrammarPreparser(table);

        XMLCachingGrammarPool grammarCache = new XMLCachingGrammarPool(locationHints, null, callback, schemaWatcher);

        // Only the XML Schema grammar type is registered, with no loader object given; the same
        // type string selects it in preparseGrammar.
        preparser.registerPreparser("http://www.w3.org/2001/XMLSchema", null);
        preparser.setGrammarPool(grammarCache);

		// Hook our error callback into the preparser
        ErrorCallbackErrorHandler errorHandler = new ErrorCallbackErrorHandler(callback);
        // The preparser takes XNI handlers, so the SAX error handler and entity resolver are
        // wrapped in Xerces adapter classes.
        preparser.setErrorHandler(new ErrorHandlerWrapper(errorHandler));

        CacheEntityResolver entityResolver = new CacheEntityResolver(schemaWatcher);
        preparser.setEntityResolver(new EntityResolverWrapper(entityResolver));

        XMLInputSource source = new XMLInputSource(null, pathUri, null, reader, null);

        try {
	        preparser.preparseGrammar("http://www.w3.org/2001/XMLSchema", source);
	        schemaWalker = grammarCache.getWalker();
        } catch (XNIException e) {
			// The XNI exception is converted so that the handler receives a SAXException, as on
			// the instance-parsing path.
			errorHandler.initializationError("parsing schema", XercesUtils.toSAXException(e), pathUri);
        } catch (IOException e) {
			errorHandler.initializationError("parsing schema", e, pathUri);
		}
		return schemaWalker;
	}
}
