package com.ralnonor.walker;

/**
 * The saved position of a walker, to be given back to the same walker.
 */
public interface IWalkerContext
{
}
