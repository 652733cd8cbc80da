package com.ralnonor.xmleditor.validate;

/**
 * Lets JAXP lookups on this thread (the parser Saxon asks for) find the plugin's own libraries:
 * the thread's context class loader is switched to the plugin's until restore.
 */
public class ParserContext {
    private final Thread fThread = Thread.currentThread();
    private final ClassLoader fSaved = fThread.getContextClassLoader();

    public ParserContext() {
        fThread.setContextClassLoader(ParserContext.class.getClassLoader());
    }

    public void restore() {
        fThread.setContextClassLoader(fSaved);
    }
}
