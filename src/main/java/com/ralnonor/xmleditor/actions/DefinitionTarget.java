package com.ralnonor.xmleditor.actions;

/**
 * Where a definition was found.
 */
public class DefinitionTarget {
}
