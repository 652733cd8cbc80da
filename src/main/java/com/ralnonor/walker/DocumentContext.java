package com.ralnonor.walker;

import org.relaxng.datatype.ValidationContext;

/**
 * The document around a value being walked (namespace prefixes, base URI, entities and
 * notations), as datatypes need it to check the value.
 */
public interface DocumentContext extends ValidationContext
{
}
