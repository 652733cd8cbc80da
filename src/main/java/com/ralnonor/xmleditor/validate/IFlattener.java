package com.ralnonor.xmleditor.validate;

import com.ralnonor.walker.IWalker;

/**
 * Turns a walker into one over a single grammar pattern (for example a DTD's declarations into
 * the walker content assist uses). Implemented by a class loaded by name.
 */
public interface IFlattener {
    public IWalker flatten(IWalker walker);
}
