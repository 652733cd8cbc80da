/*
 * Converts a schema between formats with the Trang Translator, working on in-memory files. The
 * input text is supplied through a PreloadedCacheEntityResolver keyed by its file name, so Trang
 * reads the editor's contents for that name while any other referenced file resolves through the
 * cache. Returns true only when the translator reports status 0. Errors caught here go to the
 * callback at severity 2 with a locator at the start of the input file.
 */
package com.ralnonor.xmleditor.xerces;

import com.ralnonor.memio.MemFiles;
import com.ralnonor.xml.DefaultLocatorInfo;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.XMLConstants;
import com.ralnonor.xmleditor.validate.SchemaTranslator;
import com.thaiopensource.relaxng.translate.Translator;

import java.io.Reader;

import org.xml.sax.SAXException;

public class TrangTranslator implements SchemaTranslator  {

	private static final String[] types = new String[] { "xml", "dtd", "xsd", "rng", "rnc" };
	
	//
	// SchemaTranslator
	//
	public boolean translate(Reader contents, String fileName, int inType,
			String output, int outType, ErrorCallback callback,
			MemFiles memFiles) {

		// The file name must equal the system id Trang asks for, or the preloaded contents are
		// bypassed.
		PreloadedCacheEntityResolver resolver = new PreloadedCacheEntityResolver(fileName, contents);
		ErrorCallbackErrorHandler errorHandler = new ErrorCallbackErrorHandler(callback);
		Translator translator = new Translator(errorHandler, resolver);
		// Builds Trang-style arguments: input kind, output kind, input name, output name.
		String[] args = initArgs(fileName, inType, output, outType);
		
		try {
			// A nonzero status also ends in false, with no callback message sent from this method.
			if (0 == translator.translate(args, memFiles)) {
				return true;
			}
		}
		catch (SAXException saxException) {
            callback.error(2, saxException.toString(),
                new DefaultLocatorInfo(null, fileName, 1, 0));
        }
        catch(RuntimeException ex){
        	// Runtime failures from Trang are printed and reported rather than propagated, so the
        	// caller only sees false.
        	ex.printStackTrace();
        	callback.error(2, ex.toString(),
                    new DefaultLocatorInfo(null, fileName, 1, 0));
		}
    
		return false;
	}

	private String[] initArgs(String fileName, int inType, String output,
			int outType) {
		String[] args = new String[6];
		
		args[0] = "-I";
		args[1] = XMLConstants.kindToExtension(inType);
		args[2] = "-O";
		args[3] = XMLConstants.kindToExtension(outType);
		args[4] = fileName;
		args[5] = output;
		
		return args;
	}

}
