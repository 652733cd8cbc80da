package com.ralnonor.walker;

import java.util.List;

/**
 * Walks a grammar along a document: what may come next and whether an item is accepted. Names
 * are returned as flattened (namespace, local name) pairs; "no namespace" is "".
 */
public interface IWalker
{
    public String[] getElements();

    public String[] getAttributes();

    public String[] getRequiredAttributes();

    public String[] getElementTypes();

    public boolean acceptElement(String namespaceUri, String localName, String qName);

    public boolean acceptAttribute(String namespaceUri, String localName, String qName, String value, DocumentContext context);

    /** A walker for both grammars. */
    public IWalker unionWalker(IWalker walker);

    /** DTD parameter entities, general entities and notations; null when unknown. */
    public Object getPE(String name);

    public Object getGE(String name);

    public Entity getNotation(String name);

    public String[] getGEs();

    public String[] getPEs();

    public String[] getNotations();

    /** The messages of building the grammar; null or empty when there were none. */
    public List getErrors();

    /** Stands before the root element. */
    public void setRootContext();

    /** After acceptElement: passes the start tag's attributes, so the walker stands in the content. */
    public void skipAttributes();

    /** Passes the rest of the content, so the walker stands before the end tag. */
    public void skipContents();

    /** Leaves the element, so the walker stands after it in its parent's content. */
    public boolean acceptEndTag(String namespaceUri, String localName, String qName);

    /** The values the grammar lists for the attribute of the element just accepted. */
    public String[] getAttributeValues(String namespaceUri, String localName, String qName);
}
