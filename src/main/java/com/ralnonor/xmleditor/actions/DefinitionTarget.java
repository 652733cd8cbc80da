package com.ralnonor.xmleditor.actions;

/**
 * Where a definition was found: the URL of its grammar, the place of its name, and the grammar's
 * text when it is not the editor's own.
 */
public class DefinitionTarget {
    public String url;
    public String text;
    public int offset;
    public int length;
}
