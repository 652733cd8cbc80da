package com.ralnonor.xml;

/**
 * Where a message applies. Lines count from 1; a column of -1 means unknown.
 */
public interface LocatorInfo
{
    public String getPublicId();

    public String getSystemId();

    public int getLineNumber();

    public int getColumnNumber();
}
