package com.ralnonor.xmleditor.actions;

import com.ralnonor.xml.io.DefaultDocumentReaderFactory;
import com.ralnonor.xml.schema.impl.ExternalEntity;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.partition.XMLNode;
import com.ralnonor.xmleditor.partition.scanner.XMLParser;

import java.io.IOException;

public abstract class XMLDefinitionFinder extends DefinitionFinder {

    public XMLDefinitionFinder(XMLEditor editor) {
        super(editor);
    }

    /**
     * Rereads url through ExternalEntity and parses it afresh. On IOException it logs and returns
     * null, so callers must handle a null head.
     */
    protected XMLNode getHead(String url) {
        editor.findHead(url);
        ExternalEntity entity = new ExternalEntity(null, null, url, DefaultDocumentReaderFactory.getFactory());
        try {
            char[] chars = entity.getContents();
            XMLParser parser = new XMLParser();
            return parser.parse(chars).getHead();
        } catch (IOException e) {
            XMLPlugin.log(e);
            return null;
        }
    }

}
