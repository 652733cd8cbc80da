/*
 * Runs XSLT transformations through Saxon, loading both stylesheet and input text through a
 * CacheEntityResolver. The same resolver is installed as the URI resolver, so imports, includes
 * and document() lookups also pass through the cache and are watched. Each public transform builds
 * a fresh error handler and resolver and resolves the two sources with different base rules. It
 * then calls the private transform, which configures a TransformerFactoryImpl, applies parameters
 * and writes the output to memory. Any TransformerException is sent to the ErrorCallback and null
 * is returned instead of results.
 */
package com.ralnonor.xmleditor.xerces;

import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.actions.TransformArguments;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;
import com.ralnonor.xmleditor.validate.ITransform;
import com.ralnonor.xmleditor.validate.ITransformResult;
import com.ralnonor.xmleditor.validate.TransformResult;

import java.io.CharArrayWriter;
import java.util.ArrayList;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.TransformerFactoryImpl;

/**
 * Configures and manages Saxon7 transforms. Uses Saxon's TransformerFactoryImpl instead of
 * TransformerFactory.
 */
public class Saxon7Transform implements ITransform {

	//
	// ITransform
	//
	public ITransformResult[] transform(String stylesheetUrl, TransformArguments arguments, ErrorCallback callback,
			ResourceWatcherCallback rwCallback) {

		ErrorCallbackErrorHandler errorHandler = new ErrorCallbackErrorHandler(callback);
		CacheEntityResolver resolver = new CacheEntityResolver(rwCallback);
		try {
			// Resolve the input document relative to the stylesheet
			Source input = resolver.resolve(arguments.inputUri, stylesheetUrl);
			
			// The stylesheet URL is used as given
			Source stylesheet = resolver.resolve(stylesheetUrl, null);
			
			return transform(stylesheet, input, arguments, errorHandler, resolver);
		} catch (TransformerException e) {
			error(errorHandler, e);
		}
	
		return null;
	}

	/**
	 * A null parameter list means no parameters; entries are set in list order, so a later entry
	 * with the same name replaces an earlier one.
	 */
	private void setParams(Transformer transformer, TransformArguments arguments) {

		ArrayList params = arguments.params;
		if (null != params) {
			int length = params.size();

			for (int i = 0; i < length; i++) {
				TransformArguments.Param param = (TransformArguments.Param) params.get(i);
				transformer.setParameter(param.name, param.value);
			}
		}
	}

	/**
	 * The handler's error method reports at severity 2 and does not rethrow, so the empty catch
	 * only satisfies the declared exception.
	 */
	private void error(ErrorCallbackErrorHandler errorHandler, TransformerException e) {
		try {
			errorHandler.error(e);
		} catch (TransformerException ex) {
		}
	}
	
	public ITransformResult[] transform(String stylesheetUrl, String inputUri, TransformArguments arguments,
			ErrorCallback callback, ResourceWatcherCallback rwCallback) {

		ErrorCallbackErrorHandler errorHandler = new ErrorCallbackErrorHandler(callback);
		CacheEntityResolver resolver = new CacheEntityResolver(rwCallback);
		try {
			// The input URI is resolved as given, without a base.
			Source input = resolver.resolve(inputUri, null);

			// We assume the stylesheetUrl is always relative on the inputUri
			Source stylesheet = resolver.resolve(stylesheetUrl, inputUri);
			
			return transform(stylesheet, input, arguments, errorHandler, resolver);
		} catch (TransformerException e) {
			error(errorHandler, e);
		}
	
		return null;
	}

	private ITransformResult[] transform(Source stylesheet, Source input, TransformArguments arguments,
			ErrorCallbackErrorHandler errorHandler, CacheEntityResolver resolver) {
		CharArrayWriter writer = new CharArrayWriter();

		// A new Configuration per call keeps this resolver and error listener scoped to this one
		// transformation.
		Configuration config = new Configuration();
		config.setURIResolver(resolver);
		config.setErrorListener(errorHandler);
		TransformerFactoryImpl factory = new TransformerFactoryImpl();
		factory.setConfiguration(config);

		try {
			// Compiling the stylesheet already calls back into the resolver for imports and
			// includes, so errors there arrive before any parameter is set.
			Transformer transformer = factory.newTemplates(stylesheet).newTransformer();

			setParams(transformer, arguments);

			String startTemplate = null;

			if (startTemplate != null) {
				((Controller) transformer).setInitialMode(startTemplate);
			}

			StreamResult result = new StreamResult(writer);
			transformer.transform(input, result);
			writer.close();

			// The whole output is buffered in the CharArrayWriter and returned as a single result.
			return new ITransformResult[] { new TransformResult(writer.toCharArray(), result.getSystemId()) };

		} catch (TransformerConfigurationException e) {
			error(errorHandler, e);
		} catch (TransformerException e) {
			error(errorHandler, e);
		}
		return null;
	}
}
