/*
 * Runs the DTD generator over the head of an XML editor's tree and returns the DTD as characters,
 * or null. Any error message the generator reported stays available from getError until the next
 * call.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.xml.parsers.IErrorHandler;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.generators.XMLDTDGenerator;

import java.io.CharArrayWriter;
import java.io.IOException;

public class XMLGenerateDTD {

    /**
     * A one-slot array shared by all calls and by every handler that generate builds, so it holds
     * the latest message from any call.
     */
    private static String[] fError = new String[1];

    public XMLGenerateDTD() {
        super();
    }

    public static char[] generate(XMLEditor editor) {
        XMLDTDGenerator generator = new XMLDTDGenerator(new ErrorHandler(fError));
        // Cleared after the handler is built but before the run, so only this run's error counts.
        fError[0] = null;
        generator.run(editor.getXMLTree().getHead());
        if (fError[0] == null) {
            CharArrayWriter writer = new CharArrayWriter();
            String[] delimiters = editor.getDocument().getLegalLineDelimiters();
            // The last legal line delimiter ends each line, and the output begins with one.
            String endOfLine = delimiters[delimiters.length - 1];
            try {
                writer.write(endOfLine);
                if (generator.printDTD(writer,  endOfLine)) {
                    writer.close();
                    return writer.toCharArray();
                }
            } catch (IOException e) {
                XMLPlugin.log(e);
            }
        }
        // Null when the generator reported an error, when printDTD returned false, or when writing
        // failed.
        return null;
    }

    public static String getError() {
        return fError[0];
    }
    
    private static class ErrorHandler implements IErrorHandler {

        private String[] fError;
        
        public ErrorHandler(String[] error) {
            fError = error;
        }
        
        public boolean error(String msg) {
            fError[0] = msg;
            return false;
        }
        
    }
    
}
