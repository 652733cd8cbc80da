/*
 * Runs an XSLT transform through the JAXP `TransformerFactory`, choosing which URL is the
 * stylesheet and which the input by editor kind. Stylesheet and input are read in full through a
 * nested `URIResolver`, which also registers each resource it reads with the watcher callback.
 * Errors from compiling and running go into one `ErrorCatcher`. Afterward, any status above OK
 * opens an error dialog. The caller gets one result holding the output characters, or null.
 */
package com.ralnonor.xmleditor.validate;

import com.ralnonor.util.Local;
import com.ralnonor.util.Misc;
import com.ralnonor.xml.io.DocumentCache;
import com.ralnonor.xml.io.IDocumentReaderFactory;
import com.ralnonor.xml.schema.impl.ExternalEntity;
import com.ralnonor.xmleditor.PluginFactoryExtension;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.actions.TransformArguments;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.xml.sax.InputSource;

public class JavaxTransformerShell implements TransformerShell
{
    public ITransformResult[]
        transform(XMLEditor xmlEditor, TransformArguments args,
                  ResourceWatcherCallback rwCallback)
    {
        String url = xmlEditor.getUrl();
        ITransformResult[] transformResults = null;
        ErrorCatcher errors = new ErrorCatcher();
        String xmlUrl;
        String xslUrl;

        // editor kind 6: the edited document is the stylesheet
        if (xmlEditor.getEditorKind() == 6) {
            xslUrl = url;
            xmlUrl = args.inputUri;
        }
        else {
            xslUrl = args.inputUri;
            xmlUrl = url;
        }

        TransformerFactory factory = TransformerFactory.newInstance();
        // Both features are required because the resolver supplies `SAXSource` objects and the
        // output goes to a `StreamResult`.
        if (factory.getFeature(SAXSource.FEATURE) &&
            factory.getFeature(StreamResult.FEATURE)) 
        {
            Resolver resolver;

			// Set before compiling so stylesheet compile errors land in the same collector as
			// runtime errors.
			factory.setErrorListener(errors);
            resolver = new Resolver(rwCallback);
			factory.setURIResolver(resolver);

			CharArrayWriter xmlWriter = new CharArrayWriter();
            StreamResult sr = new StreamResult(xmlWriter);
		    
			try {
                // Both resolve calls use the editor URL as base, so a relative `inputUri` resolves
                // against the edited file.
                Source xslt = resolver.resolve(xslUrl, url);
				Transformer transformer = factory.newTransformer(xslt);
                setParams(transformer, args);

                // The transform runs only if compilation left at most warnings; Eclipse status
                // severities order as OK < INFO < WARNING < ERROR.
                if (errors.getSeverity() <= IStatus.WARNING) {
                    transformer.setErrorListener(errors);
                    transformer.setURIResolver(resolver);
                    Source xml = resolver.resolve(xmlUrl, url);
                    transformer.transform(xml, sr);
                }
            }
			catch (TransformerConfigurationException tce)  {
				errors.addStatus(IStatus.ERROR,
				    	         tce.getMessageAndLocation(), null);
			}
            catch (TransformerException te) {
				errors.addStatus(IStatus.ERROR,
				    	         te.getMessageAndLocation(), null);
            }
            char[] buf = xmlWriter.toCharArray();

            // A result is built when there were no problems, or when output was written despite
            // them. An error with zero output characters leaves the return value null.
            if (errors.getSeverity() == IStatus.OK || 
                (buf != null && buf.length > 0)) {
                transformResults = new ITransformResult[1];
                transformResults[0] = new TransformResult(buf,
                                                          sr.getSystemId());
            }
        }
        else {
            String msg = Local.getString("javax TransformerFactory does not support SAXSource/StreamResult");
            errors.addStatus(IStatus.ERROR, msg, null);
        }

        // Warnings and info also open the dialog, not just errors.
        if (errors.getSeverity() > IStatus.OK) {
            ErrorDialog.openError(xmlEditor.getViewer().getTextWidget().getShell(),
                                  Local.getString("Transform problems"),
                                  errors.getSummaryMessage(),
                                  errors.getStatus());
        }
        return transformResults;
    }

    /**
     * Copies each parameter in list order; a null list sets none, and a repeated name follows the
     * `Transformer`'s own handling.
     */
    private void setParams(Transformer transformer, TransformArguments args) {
        ArrayList params = args.params;

        if (params != null) {
            int numParams = params.size();
			for (int idx = 0; idx < numParams; idx++) {
                TransformArguments.Param param = (TransformArguments.Param) params.get(idx);
	    		transformer.setParameter(param.name, param.value);
		    }
        }
    }

    /**
     * Installed on both the factory and the transformer, so includes, imports and `document()`
     * lookups go through it too.
     */
    private static class Resolver implements URIResolver
	{
        private ResourceWatcherCallback rwCallback;

        public Resolver(ResourceWatcherCallback rwCallback) {
            this.rwCallback = rwCallback;
        }

        public Source resolve(String href, String base)
            throws TransformerException
        {
			// With no base, `href` is used as given.
			String url = base != null ? Misc.getAbsUrl(base, href) : href;
		
            try {
                Reader reader;

                // Only resources that were actually read are registered for watching. A null
                // return follows the JAXP rule that lets the processor resolve the URI itself.
                if ((reader = internalResolve(null, url)) != null) {
                    if (rwCallback != null) {
                       rwCallback.watchResource(url);
                    }
                    InputSource source = new InputSource(reader);
                    source.setSystemId(url);

                    return new SAXSource(source);
                }
            }
            catch (IOException ioExc) {
				throw new TransformerException(ioExc);
			}
            return null;
        }

        /**
         * Reads the whole entity into memory through the plugin's reader factory, then serves it
         * from a string. Read failures are logged and reported as null rather than thrown, so the
         * outer `IOException` catch does not see them.
         */
        protected Reader internalResolve(String pub, String sys)
            throws IOException
        {
            DocumentCache.getCache();
            StringBuffer contents = new StringBuffer();
            IDocumentReaderFactory factory = 
                PluginFactoryExtension.getFactory();
            ExternalEntity externalEntity = new ExternalEntity
                (null, pub, sys, factory);

            try {
                externalEntity.getContents(contents);
                return new StringReader(contents.toString());
            }
            catch (IOException ioExc) {
                XMLPlugin.log(ioExc);
                return null;
            }
        }
    }
}
