package com.ralnonor.xmleditor.properties;

import org.eclipse.core.resources.IFile;

/**
 * Told when the XML properties (DTD, schema, encoding) of a file were changed.
 */
public interface IFilePropertyChangeListener {
  void propertiesChanged(IFile file);
}
