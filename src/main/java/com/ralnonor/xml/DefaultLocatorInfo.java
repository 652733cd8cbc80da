/*
 * Holds a public id, system id, line and column that are set once in the constructor and only read
 * afterwards.
 */
package com.ralnonor.xml;

public class DefaultLocatorInfo implements LocatorInfo
{
    private String publicId;
    private String systemId;
    private int line;
    private int column;

    public DefaultLocatorInfo(String publicId, String systemId, int line, int column)
    {
        this.publicId = publicId;
        this.systemId = systemId;
        this.line = line;
        this.column = column;
    }

    public DefaultLocatorInfo(int line, int column)
    {
        // Both ids stay null, for a location known only by its line and column.
        this(null, null, line, column);
    }

    public String getPublicId()
    {
        return publicId;
    }

    public String getSystemId()
    {
        return systemId;
    }

    public int getLineNumber()
    {
        return line;
    }

    public int getColumnNumber()
    {
        return column;
    }
}
