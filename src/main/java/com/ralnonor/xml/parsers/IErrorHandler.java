package com.ralnonor.xml.parsers;

/**
 * Receives the messages of a generator; the answer says whether to go on.
 */
public interface IErrorHandler
{
    public boolean error(String msg);
}
