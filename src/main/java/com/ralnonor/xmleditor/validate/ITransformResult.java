package com.ralnonor.xmleditor.validate;

/**
 * One output document of a transform, held in memory.
 */
public interface ITransformResult {
    public char[] getContents();

    /** The output's system id, or null when the output has none. */
    public String getSystemId();
}
