package com.ralnonor.xmleditor.xpath;

import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.partition.XMLNode;

import java.util.List;

/**
 * Evaluates an expression over the editor's text with the node matching current (may be null) as
 * the context node. The list holds ResultImpl entries: the results, or one error entry.
 */
public interface XPathRunner {
    public List evaluate(String expression, XMLEditor doc, XMLNode current);
}
