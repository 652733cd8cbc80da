/*
 * Answers every IWalker query with nothing. Name lists are empty arrays, accept calls answer
 * false, and entity and notation lookups and the error list are null. The navigation methods do
 * nothing. Each list method hands out the same shared EMPTY array, so callers must not write into
 * it.
 */
package com.ralnonor.walker;

import java.util.List;

/**
 * The walker without a grammar: it offers nothing and accepts nothing. One instance is shared,
 * so it keeps no state.
 */
public class EmptyWalker implements IWalker
{
    private static final String[] EMPTY = new String[0];

    public String[] getElements()
    {
        return EMPTY;
    }

    public String[] getAttributes()
    {
        return EMPTY;
    }

    public String[] getRequiredAttributes()
    {
        return EMPTY;
    }

    public String[] getElementTypes()
    {
        return EMPTY;
    }

    public boolean acceptElement(String namespaceUri, String localName, String qName)
    {
        return false;
    }

    public boolean acceptAttribute(String namespaceUri, String localName, String qName, String value, DocumentContext context)
    {
        return false;
    }

    /** Nothing added to a grammar leaves the grammar. */
    public IWalker unionWalker(IWalker walker)
    {
        // Answers the argument itself rather than a new walker, so a null argument comes back as
        // null.
        return walker;
    }

    public Object getPE(String name)
    {
        return null;
    }

    public Object getGE(String name)
    {
        return null;
    }

    public Entity getNotation(String name)
    {
        return null;
    }

    public String[] getGEs()
    {
        return EMPTY;
    }

    public String[] getPEs()
    {
        return EMPTY;
    }

    public String[] getNotations()
    {
        return EMPTY;
    }

    public List getErrors()
    {
        // Null rather than an empty list, so callers have to check for null before iterating.
        return null;
    }

    public void setRootContext()
    {
    }

    public void skipAttributes()
    {
    }

    public void skipContents()
    {
    }

    public boolean acceptEndTag(String namespaceUri, String localName, String qName)
    {
        // False even for a matching end tag, since no element is ever accepted.
        return false;
    }

    public String[] getAttributeValues(String namespaceUri, String localName, String qName)
    {
        return EMPTY;
    }
}
