/*
 * Builds the syntax-colouring scanner for each XML partition type on top of the base environment's
 * scanner. Each type first picks a default colour for its whole text. Text partitions then get a
 * rule for references, and tags, declarations and processing instructions get rules for quoted
 * values and embedded comments.
 */
package com.ralnonor.xmleditor;

import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.swt.graphics.RGB;

/**
 * The environment shared by the XML editors: each partition type has its colour, quoted values in
 * tags and declarations, comments in a doctype and references in text have theirs.
 */
public class XMLEditorEnvironment extends BaseEditorEnvironment
{
    private static final RGB TAG = new RGB(0, 0, 128);
    private static final RGB VALUE = new RGB(42, 0, 255);
    private static final RGB COMMENT = new RGB(63, 127, 95);
    private static final RGB PI = new RGB(128, 128, 128);
    private static final RGB DECL = new RGB(128, 0, 128);
    private static final RGB CDATA = new RGB(128, 64, 0);
    private static final RGB REF = new RGB(128, 0, 0);
    private static final RGB JASP = new RGB(127, 0, 85);

    protected RuleBasedScanner createScanner(String type)
    {
        RGB colour;
        // type is compared by reference with the XMLConstants names, so callers must pass those
        // same constants; a type matching none leaves colour null.
        if (type == XMLConstants.XML_START_TAG || type == XMLConstants.XML_EMPTY_TAG
                || type == XMLConstants.XML_END_TAG)
            colour = TAG;
        else if (type == XMLConstants.XML_COMMENT)
            colour = COMMENT;
        else if (type == XMLConstants.XML_DECL || type == XMLConstants.XML_PI)
            colour = PI;
        else if (type == XMLConstants.XML_DOCTYPE || type == XMLConstants.XML_DTD_DECL
                || type == XMLConstants.XML_ELEMENT_DECL)
            colour = DECL;
        else if (type == XMLConstants.XML_CDATA)
            colour = CDATA;
        else if (type == XMLConstants.XML_JASP)
            colour = JASP;
        else
            colour = null;
        RuleBasedScanner scanner = super.createScanner(type);
        // With no colour, the base scanner's default token stays, as for XML_TEXT.
        if (colour != null)
            scanner.setDefaultReturnToken(token(colour));
        if (type == XMLConstants.XML_TEXT) {
            // A reference must open and close on one line: in "a &amp; b" only "&amp;" takes the
            // REF colour.
            scanner.setRules(new IRule[] { new SingleLineRule("&", ";", token(REF)) });
        }
        else if (colour == TAG || colour == PI || colour == DECL) {
            IToken value = token(VALUE);
            // Quoted values may span lines; inside a doctype the scanner reaches the "<" of "<!--
            // it's -->" before its apostrophe, so the whole comment gets the comment colour.
            IRule[] rules = {
                new MultiLineRule("\"", "\"", value), new MultiLineRule("'", "'", value),
                new MultiLineRule("<!--", "-->", token(COMMENT)) };
            scanner.setRules(rules);
        }
        return scanner;
    }
}
