package com.ralnonor.xmleditor.xpath;

/**
 * One XPath result row. Types: 0 error, 1 element, 2 attribute, 3 text, 4 processing instruction,
 * 5 comment, 6 document, 7 namespace, 8 atomic value (the name is its XML Schema type), 9 other
 * node. The column is that of an error, else 0.
 */
public class ResultImpl {
    private int type;
    private String name;
    private String value;
    private int column;

    public ResultImpl(int type, String name, String value, int column) {
        this.type = type;
        this.name = name;
        this.value = value;
        this.column = column;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public int getColumn() {
        return column;
    }
}
