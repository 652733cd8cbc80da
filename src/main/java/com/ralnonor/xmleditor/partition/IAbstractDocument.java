package com.ralnonor.xmleditor.partition;

/**
 * Read access to a text, so nodes and the partition scanner work on a document or on plain chars.
 */
public interface IAbstractDocument {
    public int getLength();

    public char getChar(int offset);

    public String get(int offset, int length);
}
