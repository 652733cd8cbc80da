/*
 * Serves one already-open reader for a single system id and defers every other lookup to the
 * cache-based parent, with no resource watching.
 */
package com.ralnonor.xmleditor.xerces;

import java.io.IOException;
import java.io.Reader;

public class PreloadedCacheEntityResolver extends CacheEntityResolver {

	private String url;
	private Reader reader;

	public PreloadedCacheEntityResolver(String url, Reader reader) {
		super(null);

		this.url = url;
		this.reader = reader;
	}

	protected Reader internalResolve(String publicId, String systemId)
	throws IOException {
		// Only an exact string match returns the reader, and the same Reader instance is returned
		// on every match.
		if (null != systemId && systemId.equals(url)) {
			return reader;
		}
		else {
			return super.internalResolve(publicId, systemId);
		}
	}
}
