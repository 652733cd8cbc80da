package com.ralnonor.xmleditor.xerces;

import com.ralnonor.util.Local;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * The texts ErrorCallbackErrorHandler builds its messages from: the kinds of message and the
 * initialization failures by key, and "format" ({0} the kind, {1} the message).
 */
public class SAXParseBundle extends ListResourceBundle {
	private static SAXParseBundle bundle;

	public static synchronized ResourceBundle bundle() {
		if (bundle == null)
			bundle = new SAXParseBundle();
		return bundle;
	}

	protected Object[][] getContents() {
		return new Object[][] {
			{ "warning", Local.getString("Warning") },
			{ "error", Local.getString("Error") },
			{ "fatal", Local.getString("Fatal error") },
			{ "format", "{0}: {1}" },
			{ "parsing schema", Local.getString("Error parsing schema") },
			{ "parsing DTD", Local.getString("Error reading DTD") },
			{ "parsing document", Local.getString("Error reading document") },
		};
	}
}
