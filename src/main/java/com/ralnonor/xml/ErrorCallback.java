package com.ralnonor.xml;

/**
 * Receives the messages of parsers, validators and translators. The severity is 1 for a
 * warning, 2 for an error and 3 for a fatal error. It may be called from a worker thread.
 */
public interface ErrorCallback
{
    public void error(int severity, String message, LocatorInfo locator);
}
