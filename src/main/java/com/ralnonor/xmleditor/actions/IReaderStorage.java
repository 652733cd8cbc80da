package com.ralnonor.xmleditor.actions;

import java.io.Reader;

import org.eclipse.core.runtime.CoreException;

/**
 * Storage whose contents are characters: readers take them as they are, without a charset.
 */
public interface IReaderStorage {
    Reader getCharContents() throws CoreException;
}
