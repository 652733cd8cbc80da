package com.ralnonor.xml.schema;

import java.io.IOException;

/**
 * An external entity: its absolute URL and its decoded characters.
 */
public interface IExternalEntity
{
    public String getAbsUrl();

    public char[] getContents() throws IOException;
}
