/*
 * Stub: replaces com.thaiopensource.relaxng.translate.Translator, a schema translator that no
 * registry serves under that name. It hands the work to the served Trang (org.relaxng:trang
 * 20241231), which clashes with the plug-in's jing 20030619 on many class names and is therefore
 * loaded from its own jar (lib/trang.jar in the bundle) by a class loader of its own whose parent
 * is the platform loader. Every document, the main input included, is read through the given
 * entity resolver, and every output file is kept in memory in the given MemFiles.
 */
package com.thaiopensource.relaxng.translate;

import com.ralnonor.memio.MemFiles;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class Translator {
    /** Outside OSGi, the jar is named by this system property, or found on the class path. */
    private static final String JAR_PROPERTY = "trang.jar";

    private static final String[] FAILED = {
        "com.thaiopensource.relaxng.input.InputFailedException",
        "com.thaiopensource.relaxng.output.OutputFailedException",
        "com.thaiopensource.relaxng.parse.IllegalSchemaException"
    };

    private static ClassLoader fLoader;

    private ErrorHandler eh;
    private EntityResolver resolver;
    private ClassLoader loader;

    public Translator(ErrorHandler eh, EntityResolver resolver) {
        this.eh = eh;
        this.resolver = resolver;
    }

    /**
     * args as Trang's command line: -I inType -O outType input output. Returns 0 on success, 1
     * when reading or writing failed (the errors have gone to the error handler) and 2 for
     * arguments that name no input or output format.
     */
    public int translate(String[] args, MemFiles out) throws SAXException {
        String inType = null, outType = null;
        List files = new ArrayList();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-I") && i + 1 < args.length)
                inType = args[++i].toLowerCase();
            else if (args[i].equals("-O") && i + 1 < args.length)
                outType = args[++i].toLowerCase();
            else
                files.add(args[i]);
        }
        // Unlike Trang's command line, the input and output types are never inferred from file
        // extensions, and exactly one input and one output are accepted. Any other option, such as
        // -i or -o, is counted as a file name, which ends in the usage error.
        if (inType == null || outType == null || files.size() != 2) {
            eh.error(new SAXParseException("Usage: -I type -O type input output", null));
            return 2;
        }
        String input = (String) files.get(0);
        String output = (String) files.get(1);
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        try {
            loader = loader();
            thread.setContextClassLoader(loader);
            Object outFormat = call(null, "com.thaiopensource.relaxng.translate.Formats",
                                    "createOutputFormat", new Object[] { outType });
            Object resolverProxy = proxy("com.thaiopensource.resolver.Resolver", new Resolver());
            Object sc = load(inType, input, outType, resolverProxy);
            if (sc == null || outFormat == null) {
                eh.error(new SAXParseException("Unknown input or output type: " + inType + ", "
                                               + outType, null));
                return 2;
            }
            Directory dir = new Directory((String) call(sc, null, "getMainUri", new Object[0]),
                                          output, outType);
            call(outFormat, null, "output", new Object[] {
                sc, proxy("com.thaiopensource.relaxng.output.OutputDirectory", dir),
                new String[0], inType, eh });
            dir.addTo(out);
            return 0;
        }
        catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            for (int i = 0; i < FAILED.length; i++)
                if (cause.getClass().getName().equals(FAILED[i]))
                    return 1;
            if (cause instanceof SAXParseException) {
                // Trang's DTD reader throws its parse error without reporting it.
                eh.error((SAXParseException) cause);
                return 1;
            }
            if (cause instanceof SAXException)
                throw (SAXException) cause;
            if (cause instanceof IOException)
                return ioError((IOException) cause, input);
            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            throw new RuntimeException(cause);
        }
        catch (SAXParseException e) {
            // Thrown by the parser of an XML input after it reported the error.
            return 1;
        }
        catch (IOException e) {
            return ioError(e, input);
        }
        catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        finally {
            thread.setContextClassLoader(old);
        }
    }

    private int ioError(IOException e, String input) throws SAXException {
        String message = e.getMessage() != null ? e.getMessage() : e.toString();
        eh.error(new SAXParseException(message, null, input, -1, -1));
        return 1;
    }

    /**
     * Reads the input as a schema collection, or returns null for an unknown type. RELAX NG, its
     * compact syntax and XML instances are parsed here from the resolver's InputSource, because
     * Trang's own loaders open the main document by its URL.
     */
    private Object load(String inType, String uri, String outType, Object resolverProxy)
        throws ReflectiveOperationException, IOException, SAXException {
        if (inType.equals("dtd")) {
            Object format = call(null, "com.thaiopensource.relaxng.translate.Formats",
                                 "createInputFormat", new Object[] { inType });
            return call(format, null, "load",
                        new Object[] { uri, new String[0], outType, eh, resolverProxy });
        }
        Object saxResolver = make("com.thaiopensource.resolver.xml.sax.SAXResolver",
                                  new Object[] { resolverProxy });
        InputSource in = open(uri);
        if (inType.equals("rng") || inType.equals("rnc")) {
            boolean xml = inType.equals("rng");
            Object format = make(xml ? "com.thaiopensource.relaxng.input.parse.sax.SAXParseInputFormat"
                                     : "com.thaiopensource.relaxng.input.parse.compact.CompactParseInputFormat",
                                 new Object[0]);
            Object parseable = call(format, null, "makeParseable",
                                    new Object[] { in, saxResolver, eh });
            return call(null, "com.thaiopensource.relaxng.input.parse.SchemaBuilderImpl", "parse",
                        new Object[] { parseable, uri, eh,
                                       make("com.thaiopensource.datatype.DatatypeLibraryLoader",
                                            new Object[0]),
                                       Boolean.valueOf(xml) });
        }
        if (inType.equals("xml")) {
            Object handler = make("com.thaiopensource.xml.infer.InferHandler", new Object[] {
                make("com.thaiopensource.datatype.DatatypeLibraryLoader", new Object[0]) });
            XMLReader reader = (XMLReader) call(saxResolver, null, "createXMLReader", new Object[0]);
            reader.setErrorHandler(eh);
            reader.setContentHandler((ContentHandler) handler);
            reader.parse(in);
            Object sc = make("com.thaiopensource.relaxng.edit.SchemaCollection", new Object[0]);
            call(sc, null, "setMainUri", new Object[] { uri });
            Object inferrer = make("com.thaiopensource.relaxng.input.xml.Inferrer",
                                   new Object[] { call(handler, null, "getSchema", new Object[0]) });
            java.lang.reflect.Field grammar = inferrer.getClass().getDeclaredField("grammar");
            grammar.setAccessible(true);
            Map documents = (Map) call(sc, null, "getSchemaDocumentMap", new Object[0]);
            documents.put(uri, make("com.thaiopensource.relaxng.edit.SchemaDocument",
                                    new Object[] { grammar.get(inferrer) }));
            return sc;
        }
        return null;
    }

    /** The document at uri as the entity resolver gives it. */
    private InputSource open(String uri) throws IOException, SAXException {
        InputSource in = resolver.resolveEntity(null, uri);
        if (in == null)
            throw new FileNotFoundException("Cannot read " + uri);
        if (in.getSystemId() == null)
            in.setSystemId(uri);
        return in;
    }

    /** Trang's Resolver: resolves relative references and opens every document through open. */
    private class Resolver implements InvocationHandler {
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class)
                return method.invoke(this, args);
            Object input = args[args.length - 1];
            if (method.getName().equals("resolve")) {
                String ref = (String) call(args[0], null, "getUriReference", new Object[0]);
                String base = (String) call(args[0], null, "getBase", new Object[0]);
                if (base != null)
                    ref = (String) call(null, "com.thaiopensource.util.Uri", "resolve",
                                        new Object[] { base, ref });
                call(input, null, "setUri", new Object[] { ref });
            }
            else if (!((Boolean) call(input, null, "isOpen", new Object[0])).booleanValue()) {
                InputSource in = open((String) call(input, null, "getUri", new Object[0]));
                if (in.getCharacterStream() != null)
                    call(input, null, "setCharacterStream", new Object[] { in.getCharacterStream() });
                else {
                    call(input, null, "setByteStream", new Object[] { in.getByteStream() });
                    call(input, null, "setEncoding", new Object[] { in.getEncoding() });
                }
            }
            return null;
        }
    }

    /**
     * Trang's OutputDirectory over memory. The main output takes the given output URI; any other
     * output is named after its source, with the output extension, beside the main output.
     */
    private class Directory implements InvocationHandler {
        private Map names = new HashMap();
        private Map writers = new LinkedHashMap();
        private String mainOutput;
        private String outDir;
        private String inExt;
        private String outExt;
        private String encoding = "UTF-8";
        private boolean alwaysDefault;
        private int lineLength = 72;
        private int indent = 2;

        Directory(String mainSource, String mainOutput, String outType) {
            this.mainOutput = mainOutput;
            outDir = mainOutput.substring(0, mainOutput.lastIndexOf('/') + 1);
            String name = mainOutput.substring(outDir.length());
            inExt = extension(mainSource);
            outExt = extension(name).length() > 0 ? extension(name) : "." + outType;
            names.put(mainSource, name);
        }

        private String extension(String uri) {
            int dot = uri.lastIndexOf('.');
            return dot > 0 && dot > uri.lastIndexOf('/') ? uri.substring(dot) : "";
        }

        private String name(String source) {
            String name = (String) names.get(source);
            if (name == null) {
                String base = source.substring(source.lastIndexOf('/') + 1);
                if (base.endsWith(inExt))
                    base = base.substring(0, base.length() - inExt.length());
                name = base + outExt;
                for (int i = 1; names.containsValue(name); i++)
                    name = base + i + outExt;
                names.put(source, name);
            }
            return name;
        }

        /** Adds the outputs to out, the main output first. */
        void addTo(MemFiles out) {
            Object[] main = (Object[]) writers.remove(mainOutput);
            if (main != null)
                out.addFile(mainOutput, (CharArrayWriter) main[0], (String) main[1]);
            for (Iterator it = writers.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                Object[] file = (Object[]) e.getValue();
                out.addFile((String) e.getKey(), (CharArrayWriter) file[0], (String) file[1]);
            }
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String m = method.getName();
            if (method.getDeclaringClass() == Object.class)
                return method.invoke(this, args);
            if (m.equals("open")) {
                String enc = args[1] == null || alwaysDefault ? encoding : (String) args[1];
                String javaName = (String) call(null, "com.thaiopensource.xml.util.EncodingMap",
                                                "getJavaName", new Object[] { enc });
                CharArrayWriter writer = new CharArrayWriter();
                writers.put(outDir + name((String) args[0]), new Object[] { writer, enc });
                Object repertoire = call(null, "com.thaiopensource.xml.out.CharRepertoire",
                                         "getInstance", new Object[] { javaName });
                return make("com.thaiopensource.relaxng.output.OutputDirectory$Stream",
                            new Object[] { writer, enc, repertoire });
            }
            // Trang passes the referring source as args[0], but it is ignored here. Every output
            // is placed in outDir beside the main output, so the bare name given for the target
            // source serves as the relative reference.
            if (m.equals("reference"))
                return name((String) args[1]);
            if (m.equals("getLineSeparator"))
                return System.getProperty("line.separator");
            if (m.equals("getLineLength"))
                return Integer.valueOf(lineLength);
            if (m.equals("getIndent"))
                return Integer.valueOf(indent);
            if (m.equals("setLineLength"))
                lineLength = ((Integer) args[0]).intValue();
            else if (m.equals("setIndent"))
                indent = ((Integer) args[0]).intValue();
            else if (m.equals("setEncoding")) {
                encoding = (String) args[0];
                alwaysDefault = true;
            }
            return null;
        }
    }

    private Object proxy(String interfaceName, InvocationHandler handler)
        throws ClassNotFoundException {
        return Proxy.newProxyInstance(loader, new Class[] { loader.loadClass(interfaceName) },
                                      handler);
    }

    /** A new instance through the constructor with as many parameters as args, whatever its access. */
    private Object make(String className, Object[] args) throws ReflectiveOperationException {
        Constructor[] cs = loader.loadClass(className).getDeclaredConstructors();
        for (int i = 0; i < cs.length; i++)
            if (cs[i].getParameterCount() == args.length) {
                cs[i].setAccessible(true);
                return cs[i].newInstance(args);
            }
        throw new NoSuchMethodException(className);
    }

    /**
     * Calls the method named name with as many parameters as args on target, or the static one of
     * className when target is null, whatever its access.
     */
    private Object call(Object target, String className, String name, Object[] args)
        throws ReflectiveOperationException {
        for (Class c = target != null ? target.getClass() : loader.loadClass(className);
             c != null; c = c.getSuperclass()) {
            Method[] ms = c.getDeclaredMethods();
            for (int i = 0; i < ms.length; i++)
                if (ms[i].getName().equals(name) && ms[i].getParameterCount() == args.length
                    && !ms[i].isBridge()) {
                    ms[i].setAccessible(true);
                    return ms[i].invoke(target, args);
                }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Trang's own loader: lib/trang.jar of the bundle when running in OSGi, else the jar named by
     * the trang.jar system property, else the jar that holds Trang on the class path.
     */
    private static synchronized ClassLoader loader() throws IOException {
        if (fLoader == null) {
            URL jar = null;
            Bundle bundle = FrameworkUtil.getBundle(Translator.class);
            URL entry = bundle != null ? bundle.getEntry("lib/trang.jar") : null;
            if (entry != null)
                jar = FileLocator.toFileURL(entry);
            else if (System.getProperty(JAR_PROPERTY) != null)
                jar = new File(System.getProperty(JAR_PROPERTY)).toURI().toURL();
            else {
                URL r = Translator.class.getClassLoader()
                    .getResource("com/thaiopensource/relaxng/translate/Formats.class");
                if (r != null && r.getProtocol().equals("jar"))
                    jar = new URL(r.getPath().substring(0, r.getPath().indexOf("!/")));
            }
            if (jar == null)
                throw new FileNotFoundException("Cannot find lib/trang.jar");
            fLoader = new URLClassLoader(new URL[] { jar }, ClassLoader.getPlatformClassLoader());
        }
        return fLoader;
    }
}
