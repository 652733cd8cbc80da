/*
 * Resolves external entities and stylesheet URIs for Xerces (XNI), SAX and TrAX callers. Each
 * entry point funnels into internalResolve, which loads the resource's full text through an
 * ExternalEntity built with the plugin's document reader factory and hands it back as an in-memory
 * reader. When loading fails, internalResolve returns null, so the caller also returns null and
 * the parser or transformer falls back to its own resolution. When a resource is found and a
 * ResourceWatcherCallback was supplied, its system id is registered for watching before the source
 * is returned.
 */
package com.ralnonor.xmleditor.xerces;

import com.ralnonor.util.Misc;
import com.ralnonor.xml.io.DocumentCache;
import com.ralnonor.xml.io.IDocumentReaderFactory;
import com.ralnonor.xml.schema.impl.ExternalEntity;
import com.ralnonor.xmleditor.PluginFactoryExtension;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;

import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolve external entities using the DocumentCache
 * 
 */
public class CacheEntityResolver implements XMLEntityResolver, EntityResolver,
		URIResolver {

	/**
	 * Optional and may be null; with null, resolved resources are simply not watched.
	 */
	private ResourceWatcherCallback rwCallback;

	public CacheEntityResolver(ResourceWatcherCallback rwCallback) {
		this.rwCallback = rwCallback;
	}

	public XMLInputSource resolveEntity(XMLResourceIdentifier resourceIdentifier)
			throws XNIException, IOException {
		XMLInputSource result = null;

		try {
			Reader contents = null;

			// The XNI path looks the entity up by its expanded (absolute) system id, while the
			// literal id from the document is kept only as the source's literal system id.
			if ((contents = internalResolve(resourceIdentifier.getPublicId(),
					resourceIdentifier.getExpandedSystemId())) != null) {
				String systemId = resourceIdentifier.getExpandedSystemId();
				String publicId = resourceIdentifier.getPublicId();
				String encoding = "UTF-8"; // Always Unicode
				String myLiteral = resourceIdentifier.getLiteralSystemId();
				if (this.rwCallback != null) {
					this.rwCallback.watchResource(systemId);
				}
				result = new XMLInputSource(publicId, myLiteral, systemId,
						contents, encoding);
			}
		} catch (IOException ioexception) {
			// Failures surface as XNIException, the parser's own error type, so they reach its
			// error reporting rather than escaping as plain I/O errors.
			throw new XNIException(ioexception);
		}

		return result;
	}

	public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException, IOException {
		InputSource source = null;
		try {
			Reader contents = null;

			if ((contents = internalResolve(publicId, systemId)) != null) {
				// Unlike the XNI path, watching here is skipped when the SAX caller gives no
				// system id.
				if (null != systemId && null != this.rwCallback) {
					this.rwCallback.watchResource(systemId);
				}
				
				source = new InputSource(contents);
				source.setPublicId(publicId);
				source.setSystemId(systemId);
			}
		} catch (IOException ioexception) {
			throw new SAXException(ioexception);
		}

		return source;
	}

	protected Reader internalResolve(String publicId, String systemId)
			throws IOException {
		DocumentCache.getCache();
		// ExternalEntity writes the whole entity text into this buffer, so the resource is fully
		// held in memory before the parser reads any of it.
		StringBuffer myBuffer = new StringBuffer();
		IDocumentReaderFactory factory = PluginFactoryExtension.getFactory();

		ExternalEntity ent = new ExternalEntity(null, publicId, systemId,
				factory);

		try {
			ent.getContents(myBuffer);
			return new StringReader(myBuffer.toString());
		} catch (IOException e) {
			// A failed load is logged and reported as null, which each public resolver method
			// turns into its own null result.
			XMLPlugin.log(e);

			return null;
		}
	}

	//
	// URIResolver.resolve()
	//
	public Source resolve(String uri, String base) throws TransformerException {
		// When base is null, uri is used unchanged; otherwise it is made absolute against base
		// before lookup and watching.
		String href = uri;
		if (null != base) {
			href = Misc.getAbsUrl(base, uri);
		}

		try {
			Reader contents = null;

			// TrAX supplies no public id, so lookup is by the absolute href alone.
			if ((contents = internalResolve(null, href)) != null) {
				if (null != this.rwCallback) {
					this.rwCallback.watchResource(href);
				}
				
				InputSource source = new InputSource(contents);
				source.setSystemId(href);

				return new SAXSource(source);
			}
		} catch (IOException ioexception) {
			throw new TransformerException(ioexception);
		}

		return null;
	}
}
