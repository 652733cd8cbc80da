package com.ralnonor.xmleditor.xerces;

import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.dtd.DTDDecl;
import com.ralnonor.xmleditor.validate.DTDDeclReader;

import java.io.IOException;
import java.io.Reader;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Parses a document without validating it and collects the declarations of its DTD. Problems
 * (well-formedness errors among them) go to the error callback.
 */
public class XercesDTDDeclReader implements DTDDeclReader {
	public XercesDTDDeclReader() {
	}

	/**
	 * The DOCTYPE in document names the DTD (pub and sys repeat its ids); doWait and encoding are
	 * not needed, the document being read from characters that are all there.
	 */
	public DTDDecl parse(boolean doWait, Reader document, String base, String pub, String sys,
			ErrorCallback errorCb, String encoding) {
		final DTDDecl decl = new DTDDecl();
		ErrorCallbackErrorHandler errorHandler = new ErrorCallbackErrorHandler(errorCb);
		SAXParser parser = new SAXParser();
		DefaultHandler2 handler = new DefaultHandler2() {
			public void startDTD(String name, String publicId, String systemId) {
				decl.root = name;
			}
			public void elementDecl(String name, String model) {
				decl.addElement(name, model);
			}
			public void attributeDecl(String eName, String aName, String type, String mode, String value) {
				decl.addAttribute(eName, aName, type, mode, value);
			}
			public void internalEntityDecl(String name, String value) {
				decl.addEntity(name, null, null, value);
			}
			public void externalEntityDecl(String name, String publicId, String systemId) {
				decl.addEntity(name, publicId, systemId, null);
			}
			public void unparsedEntityDecl(String name, String publicId, String systemId, String notation) {
				decl.addEntity(name, publicId, systemId, null);
			}
			public void notationDecl(String name, String publicId, String systemId) {
				decl.addNotation(name, publicId, systemId);
			}
		};
		parser.setEntityResolver(new CacheEntityResolver(null));
		parser.setErrorHandler(errorHandler);
		parser.setDTDHandler(handler);
		try {
			parser.setProperty("http://xml.org/sax/properties/declaration-handler", (DeclHandler) handler);
			parser.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
			InputSource source = new InputSource(document);
			source.setSystemId(base);
			parser.parse(source);
		} catch (SAXException e) {
			// Parse errors have been reported through the error handler.
		} catch (IOException e) {
			errorHandler.initializationError("parsing DTD", e, base != null ? base : sys);
		}
		return decl;
	}
}
