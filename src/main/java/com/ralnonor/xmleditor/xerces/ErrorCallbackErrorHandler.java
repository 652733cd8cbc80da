/*
 * Adapts SAX ErrorHandler and TrAX ErrorListener reports into ErrorCallback.error calls, passing
 * severity 1 for warnings, 2 for errors and 3 for fatal or initialization errors, together with a
 * message and a locator. SAX reports are formatted from a localized resource bundle as type plus
 * exception message. Transformer reports are first unwrapped to their innermost
 * TransformerException. A SAX fatal error sets a flag on the instance that suppresses later
 * initializationError reports, so state carries across one parse.
 */
package com.ralnonor.xmleditor.xerces;

import com.ralnonor.xml.DefaultLocatorInfo;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xml.LocatorInfo;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Route SAX parse errors to a callback function.
 * 
 */
public class ErrorCallbackErrorHandler implements ErrorHandler, ErrorListener {

	private ErrorCallback callback;

	/**
	 * Set by fatalError and never cleared here, so after one fatal error every later
	 * initializationError on this instance is dropped.
	 */
	private boolean fatal;

	public ErrorCallbackErrorHandler(ErrorCallback callback) {
		this.callback = callback;
	}

	public void warning(SAXParseException exception) throws SAXException {
		parseError(1, "warning", exception);
	}

	public void error(SAXParseException exception) throws SAXException {
		parseError(2, "error", exception);
	}

	public void fatalError(SAXParseException exception) throws SAXException {
		this.fatal = true;

		parseError(3, "fatal", exception);
	}

	public void initializationError(String key, Exception cause,
			String documentURI) {
		if (this.fatal) {
			return;
		}

		LocatorInfo locator;

		if (cause instanceof SAXParseException) {
			locator = makeLocator((SAXParseException) cause);
		} else {
			locator = new DefaultLocatorInfo(null, documentURI, 1, 0);
		}

		this.callback.error(3, format(key, cause), locator);
	}

	private void parseError(int severity, String type,
			SAXParseException exception) {
		LocatorInfo locator = makeLocator(exception);
		String message = format(type, exception);

		this.callback.error(severity, message, locator);
	}

	private LocatorInfo makeLocator(SAXParseException exception) {
		return new DefaultLocatorInfo(exception.getPublicId(), exception
				.getSystemId(), exception.getLineNumber(), exception
				.getColumnNumber());
	}

	private String format(String type, Throwable exception) {
		ResourceBundle resources = SAXParseBundle.bundle();

		// ResourceBundle.getString throws MissingResourceException when the key is absent, so
		// every type passed in must exist in the bundle.
		String localizedType = resources.getString(type);
		String message = exception.getMessage();

		if (message == null) {
			message = exception.toString();
		}

		// The bundle's "format" pattern receives the localized type as {0} and the message as {1}.
		return MessageFormat.format(resources.getString("format"), new Object[] {
				localizedType, message });
	}

	//
	// ErrorListener
	//
	public void error(TransformerException exception)
			throws TransformerException {
		transformerException(2, exception);
	}

	public void fatalError(TransformerException exception)
			throws TransformerException {
		// Fatal transformer errors bypass the callback; rethrowing aborts the transformation, and
		// Saxon7Transform catches it and reports it through error at severity 2.
		throw exception;
	}

	public void warning(TransformerException exception)
			throws TransformerException {
		transformerException(1, exception);
	}

	private void transformerException(int severity, TransformerException exception) {
		Throwable cause;
		// Walks the cause chain while causes are TransformerExceptions, e.g. outer TE, then inner
		// TE with a locator, then IOException: the locator comes from the inner TE and the message
		// is the IOException's toString.
		while ((cause = exception.getCause()) != null
				&& cause instanceof TransformerException) {
			exception = (TransformerException) cause;
		}

		String message = cause != null ? cause.toString() : exception
				.getLocalizedMessage();
		SourceLocator locator = exception.getLocator();
		LocatorInfo locInfo;

		if (locator == null) {
			locInfo = new DefaultLocatorInfo(1, 1);
		} else {
			locInfo = new DefaultLocatorInfo(locator.getPublicId(), locator
					.getSystemId(), locator.getLineNumber(), locator
					.getColumnNumber());
		}

		this.callback.error(severity, message, locInfo);
	}
}
