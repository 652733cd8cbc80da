package com.ralnonor.xmleditor.xerces;

import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLParseException;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Conversions between Xerces' native (XNI) exceptions and SAX ones.
 */
public class XercesUtils {
	/**
	 * A parse exception keeps its location (a SAXParseException), a wrapped SAXException is
	 * unwrapped, anything else becomes a plain SAXException.
	 */
	public static SAXException toSAXException(XNIException e) {
		if (e instanceof XMLParseException) {
			XMLParseException pe = (XMLParseException) e;
			return new SAXParseException(pe.getMessage(), pe.getPublicId(),
					pe.getExpandedSystemId(), pe.getLineNumber(), pe.getColumnNumber(),
					pe.getException());
		}
		if (e.getException() instanceof SAXException)
			return (SAXException) e.getException();
		return new SAXException(e.getMessage(), e.getException());
	}
}
