package com.ralnonor.xml.schema.impl;

import com.ralnonor.util.Misc;
import com.ralnonor.xml.io.DocumentCache;
import com.ralnonor.xml.io.IDocumentReaderFactory;
import com.ralnonor.xml.schema.IExternalEntity;
import com.ralnonor.xml.schema.UnknownPublicIdentifierException;

import java.io.IOException;
import java.io.Reader;

/**
 * An external entity whose system id is resolved against the entity that refers to it, read
 * through a document reader factory.
 */
public class ExternalEntity implements IExternalEntity
{
    private String publicId;
    private String absUrl;
    private IDocumentReaderFactory factory;

    /** parent is the referring entity, or null when systemId is already absolute. */
    public ExternalEntity(ExternalEntity parent, String publicId, String systemId, IDocumentReaderFactory factory)
    {
        this.publicId = publicId;
        this.absUrl = Misc.getAbsUrl(parent == null ? null : parent.absUrl, systemId);
        this.factory = factory;
    }

    /** The entity that this one refers to; without a system id the public id cannot be resolved. */
    public IExternalEntity getEntity(String publicId, String systemId) throws UnknownPublicIdentifierException
    {
        if (systemId == null)
            throw new UnknownPublicIdentifierException(publicId);
        return new ExternalEntity(this, publicId, systemId, factory);
    }

    public String getAbsUrl()
    {
        return absUrl;
    }

    public char[] getContents() throws IOException
    {
        StringBuffer sb = new StringBuffer();
        getContents(sb);
        return sb.toString().toCharArray();
    }

    /** Appends the whole entity to sb. */
    public void getContents(StringBuffer sb) throws IOException
    {
        if (absUrl == null)
            throw new UnknownPublicIdentifierException(publicId);
        DocumentCache cache = DocumentCache.getCache();
        char[] chars = cache.get(absUrl);
        if (chars == null) {
            Reader reader = factory.createReader(absUrl);
            try {
                chars = Misc.read(reader).toCharArray();
            }
            finally {
                reader.close();
            }
            cache.put(absUrl, chars);
        }
        sb.append(chars);
    }
}
