package com.ralnonor.xmleditor.validate;

import com.ralnonor.walker.EmptyWalker;
import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.DefaultLocatorInfo;
import com.ralnonor.xml.io.DefaultDocumentReaderFactory;
import com.ralnonor.xml.schema.impl.ExternalEntity;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;
import com.thaiopensource.relaxng.impl.Pattern;
import com.thaiopensource.relaxng.impl.PatternDumper;
import com.thaiopensource.relaxng.impl.PatternPool;
import com.thaiopensource.relaxng.impl.PatternWalker;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Reads an XML Schema into a walker, and writes a walker's grammar as RELAX NG XML syntax.
 */
public class XMLSchemaReaderShell {
    private static final String XERCES_SCHEMA_VALIDATOR =
        "com.ralnonor.xmleditor.xerces.XercesSchemaValidator";

    /**
     * Never null. The problems met while reading the schema are the walker's getErrors(); when
     * the schema could not be read at all the walker is empty.
     */
    public IWalker getWalkerForXsd(String xsdUrl, ResourceWatcherCallback rw) {
        ErrorCollector errors = new ErrorCollector();
        IWalker walker = null;
        try {
            char[] chars = new ExternalEntity(null, null, xsdUrl,
                                              DefaultDocumentReaderFactory.getFactory()).getContents();
            SchemaValidator validator = (SchemaValidator)
                XMLPlugin.getDefault().loadInternalClass(XERCES_SCHEMA_VALIDATOR);
            walker = validator.validateSchema(xsdUrl, new CharArrayReader(chars), new String[0],
                                              null, errors, rw);
        }
        catch (IOException e) {
            errors.error(3, e.getMessage() != null ? e.getMessage() : e.toString(),
                         new DefaultLocatorInfo(null, xsdUrl, 1, 0));
        }
        // The empty walker of the grammar pool is shared, so it never carries errors.
        if (walker instanceof PatternWalker) {
            ((PatternWalker) walker).setErrors(errors.getErrors());
            return walker;
        }
        return new ErrorWalker(errors.getErrors());
    }

    /**
     * Writes the grammar of every namespace of walker as one RELAX NG grammar, appended to out
     * (a new writer when out is null), with an XML declaration when declaration is true. The last
     * argument is not used: the whole grammar is written. Returns null when the walker holds no
     * grammar.
     */
    public CharArrayWriter dumpWalker(IWalker walker, CharArrayWriter out,
                                      boolean declaration, int unused) {
        PatternPool pool = new PatternPool();
        Pattern start = null;
        for (Iterator it = namespaceWalkers(walker).iterator(); it.hasNext(); ) {
            Object w = it.next();
            if (w instanceof PatternWalker && ((PatternWalker) w).getStartPattern() != null) {
                Pattern p = ((PatternWalker) w).getStartPattern();
                start = start == null ? p : pool.makeChoice(start, p);
            }
        }
        if (start == null)
            return null;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        PatternDumper.dump(pw, start);
        pw.flush();
        String text = declareElementsOnce(sw.toString());
        if (declaration)
            text = text.replaceFirst("^<\\?xml version=\"1.0\"\\?>",
                                     "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        else
            text = text.substring(text.indexOf('\n') + 1);
        if (out == null)
            out = new CharArrayWriter();
        out.write(text, 0, text.length());
        return out;
    }

    /**
     * PatternDumper writes an element inline wherever it is used, with its content as a define;
     * this declares each distinct element once, as a define holding the element and its content,
     * and refers to it wherever the element was written.
     */
    private static String declareElementsOnce(String text) {
        Map names = new LinkedHashMap();
        StringBuffer sb = new StringBuffer();
        Matcher m = java.util.regex.Pattern.compile(
            "(?s)<element>\\s*(.*?)\\s*<ref name=\"(p\\d+)\"/>\\s*</element>").matcher(text);
        while (m.find()) {
            List element = Arrays.asList(new String[] { m.group(1).replaceAll(">\\s+<", "><"), m.group(2) });
            String name = (String) names.get(element);
            if (name == null)
                names.put(element, name = "e" + names.size());
            m.appendReplacement(sb, "<ref name=\"" + name + "\"/>");
        }
        m.appendTail(sb);
        Map contents = new HashMap();
        m = java.util.regex.Pattern.compile("(?s)\\s*<define name=\"(p\\d+)\">(.*?)</define>").matcher(sb);
        while (m.find())
            contents.put(m.group(1), m.group(2));
        text = m.replaceAll("");
        StringBuffer defines = new StringBuffer();
        for (Iterator it = names.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            List element = (List) e.getKey();
            defines.append("  <define name=\"" + e.getValue() + "\"><element>" + element.get(0)
                           + contents.get(element.get(1)) + "</element></define>\n");
        }
        int end = text.lastIndexOf("</grammar>");
        return text.substring(0, end) + defines + text.substring(end);
    }

    /**
     * The per-namespace walkers of a multi-namespace schema walker, which keeps them in its
     * private field fWalkers; any other walker stands for itself.
     */
    private Collection namespaceWalkers(IWalker walker) {
        try {
            Field f = walker.getClass().getDeclaredField("fWalkers");
            f.setAccessible(true);
            return ((Map) f.get(walker)).values();
        }
        catch (ReflectiveOperationException e) {
            return Collections.singleton(walker);
        }
    }

    private static class ErrorWalker extends EmptyWalker {
        private List errors;

        ErrorWalker(List errors) {
            this.errors = errors;
        }

        public List getErrors() {
            return errors;
        }
    }
}
