package com.ralnonor.xmleditor.actions;

import java.util.ArrayList;

/**
 * What a transform needs besides the edited document: the other document's URI (the stylesheet
 * when an XML document is edited, the input when a stylesheet is edited), and the stylesheet
 * parameters as a list of Param, or null for none.
 */
public class TransformArguments {
    public String inputUri;
    public ArrayList params;

    public static class Param {
        public String name;
        public String value;

        public Param(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
