/*
 * Holds one transform output's characters and system id exactly as given; the getters return the
 * same array, not a copy.
 */
package com.ralnonor.xmleditor.validate;

public class TransformResult implements ITransformResult {
    private char[] contents;
    private String systemId;

    public TransformResult(char[] contents, String systemId) {
        this.contents = contents;
        this.systemId = systemId;
    }

    public char[] getContents() {
        return contents;
    }

    public String getSystemId() {
        return systemId;
    }
}
