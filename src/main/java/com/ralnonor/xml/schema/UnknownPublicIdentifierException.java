package com.ralnonor.xml.schema;

import java.io.IOException;

/**
 * An entity named only by a public identifier that nothing maps to a URL.
 */
public class UnknownPublicIdentifierException extends IOException
{
    public UnknownPublicIdentifierException(String publicId)
    {
        super("Unknown public identifier " + publicId);
    }
}
