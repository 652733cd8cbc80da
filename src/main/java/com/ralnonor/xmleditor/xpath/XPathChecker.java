package com.ralnonor.xmleditor.xpath;

import com.ralnonor.xmleditor.partition.XMLNode;

import java.util.List;

/**
 * Compiles an expression against the namespaces in scope at current. The list is empty when the
 * expression is valid, else it holds ResultImpl error entries (type 0).
 */
public interface XPathChecker {
    public List check(String expression, XMLNode current);
}
