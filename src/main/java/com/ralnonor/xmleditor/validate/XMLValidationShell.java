package com.ralnonor.xmleditor.validate;

import com.ralnonor.util.Misc;
import com.ralnonor.walker.EmptyWalker;
import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.LocatorInfo;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.DTDParams;
import com.ralnonor.xmleditor.IOutlineTree;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.dtd.DTDDecl;
import com.ralnonor.xmleditor.preferences.XMLSchemaSettings;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;

import java.io.StringReader;
import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Validates an editor's document against its grammar and shows the problems as markers on its
 * file. Xerces checks DTDs and XML Schemas, jing RELAX NG schemas (both loaded by name); a
 * document without a grammar is only checked for well-formedness. The walker of the grammar is
 * kept for content assist.
 */
public class XMLValidationShell {
    /** The type of the problem markers validation puts on files. */
    public static final String MARKER_TYPE = "com.ralnonor.xmleditor.problem";
    private static final String XERCES_VALIDATOR = "com.ralnonor.xmleditor.xerces.XercesSchemaValidator";
    private static final String JING_VALIDATOR = "com.ralnonor.xmleditor.xerces.JingFlattener";
    private static final String DECL_READER = "com.ralnonor.xmleditor.xerces.XercesDTDDeclReader";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private BaseEditor fEditor;
    private String fUrl;
    private IWalker fWalker;
    private ErrorCollector fErrors = new ErrorCollector();

    public XMLValidationShell() {
    }

    public XMLValidationShell(BaseEditor editor) {
        fEditor = editor;
    }

    /** Validates the editor's text now and shows the problems. */
    public void validate() {
        IOutlineTree tree = fEditor.getOutlineTree();
        backgroundValidate(fEditor.getEditorKind(), fEditor.getDTDParams(), fEditor.getUrl(), fEditor.getText(),
                           fEditor.getEncoding(), tree, tree == null ? null : tree.getDoctypeContents(true),
                           fEditor.getResourceWatcherCallback());
        showValidateErrors(fEditor);
    }

    /**
     * Validates text, the document at url of editor kind kind, keeping the problems and the
     * walker for showValidateErrors and getWalker. doctype is the DOCTYPE as written, or null.
     * Safe off the UI thread.
     */
    public void backgroundValidate(int kind, DTDParams dtdParams, String url, String text, String encoding,
                                   IOutlineTree tree, String doctype, ResourceWatcherCallback rw) {
        fUrl = url;
        if (url == null || text == null)
            return;
        XMLPlugin plugin = XMLPlugin.getDefault();
        if (kind == 1) {
            // The DTD itself: read through a document naming it, so its own text is what is read.
            DTDDeclReader reader = (DTDDeclReader)plugin.loadInternalClass(DECL_READER);
            fWalker = new Flattener().flatten(reader.parse(false, new StringReader(DTDDecl.getFakeDocument("", url)),
                                                           null, null, url, fErrors, encoding));
        }
        else if (kind == 2 || kind == 3) {
            SchemaValidator jing = (SchemaValidator)plugin.loadInternalClass(JING_VALIDATOR);
            fWalker = jing.validateSchema(url, new StringReader(text), new String[0], null, fErrors, rw);
        }
        else if (kind == 4) {
            SchemaValidator xerces = (SchemaValidator)plugin.loadInternalClass(XERCES_VALIDATOR);
            fWalker = xerces.validateSchema(url, new StringReader(text), new String[0], null, fErrors, rw);
        }
        else
            validateInstance(dtdParams == null ? new DTDParams() : dtdParams, url, text, encoding, doctype, rw);
        if (fWalker == null)
            fWalker = new EmptyWalker();
    }

    private void validateInstance(DTDParams params, String url, String text, String encoding, String doctype,
                                  ResourceWatcherCallback rw) {
        XMLPlugin plugin = XMLPlugin.getDefault();
        IFile file = BaseEditor.uriToIFile(url);
        String rng = new XMLSchemaSettings("com.ralnonor.xmleditor.rng").getSchema(file);
        String rnc = rng != null ? null : new XMLSchemaSettings("com.ralnonor.xmleditor.rnc").getSchema(file);
        if (rng != null || rnc != null) {
            SchemaValidator jing = (SchemaValidator)plugin.loadInternalClass(JING_VALIDATOR);
            fWalker = jing.validate(url, new StringReader(text), new String[] {rng != null ? "rng" : "rnc"},
                                    Misc.getAbsUrl(url, rng != null ? rng : rnc), fErrors, rw);
            return;
        }
        XMLSchemaSettings xsd = new XMLSchemaSettings("com.ralnonor.xmleditor.xsd");
        String noNamespace = xsd.getSchema(file);
        String[] nsmap = xsd.getNamespaceMap();
        boolean schema = noNamespace != null || text.indexOf(XSI) >= 0 && text.indexOf("chemaLocation") >= 0;
        for (int i = 0; i < nsmap.length; i += 3) {
            schema |= text.indexOf(nsmap[i]) >= 0;
            nsmap[i + 1] = Misc.getAbsUrl(url, nsmap[i + 1]);
        }

        // The DOCTYPE is replaced (settings), kept (it names a DTD) or blanked (no DTD), keeping
        // every line where it was.
        int at = doctype == null ? -1 : text.indexOf(doctype);
        if (at < 0)
            doctype = "";
        int root = rootOffset(text, at < 0 ? 0 : at + doctype.length());
        String rootName = root < 0 ? "_" : name(text, root + 1);
        String replacement = null;
        boolean dtd = true;
        if (params.auto != null)
            replacement = "<!DOCTYPE " + rootName + " [" + params.auto.replace('\r', ' ').replace('\n', ' ') + "]>";
        else if (params.tdtd)
            replacement = DTDDecl.getFakeDoctype(rootName, params.pub, params.sys);
        else if (params.epub == null && params.esys == null && params.beg == params.end) {
            replacement = "";
            dtd = false;
        }
        if (replacement != null) {
            int from = at >= 0 ? at : root >= 0 ? root : 0;
            text = text.substring(0, from) + replacement + doctype.replaceAll("[^\r\n]", "")
                + text.substring(from + doctype.length());
        }

        ErrorCollector declErrors = fErrors;
        if (dtd || schema) {
            SchemaValidator xerces = (SchemaValidator)plugin.loadInternalClass(XERCES_VALIDATOR);
            fWalker = xerces.validate(url, new StringReader(text), nsmap,
                                      noNamespace == null ? null : Misc.getAbsUrl(url, noNamespace), fErrors, rw);
            declErrors = new ErrorCollector();
        }
        if (dtd || !schema) {
            // Reads the DTD for the walker; without any grammar this is the well-formedness check.
            DTDDeclReader reader = (DTDDeclReader)plugin.loadInternalClass(DECL_READER);
            DTDDecl decl = reader.parse(false, new StringReader(text), url, params.tdtd ? params.pub : params.epub,
                                        params.tdtd ? params.sys : params.esys, declErrors, encoding);
            if (dtd && (!params.prim || fWalker == null || fWalker instanceof EmptyWalker))
                fWalker = new Flattener().flatten(decl);
        }
    }

    /** The offset of the root element's "<" from from on, or -1. */
    private static int rootOffset(String text, int from) {
        for (int i = text.indexOf('<', from); i >= 0 && i + 1 < text.length(); i = text.indexOf('<', i + 1)) {
            if (text.startsWith("<!--", i))
                i = text.indexOf("-->", i);
            else if (text.startsWith("<?", i))
                i = text.indexOf("?>", i);
            else if (text.charAt(i + 1) != '!')
                return i;
            if (i < 0)
                break;
        }
        return -1;
    }

    private static String name(String text, int from) {
        int end = from;
        while (end < text.length() && XMLCharacter.isIDPart(text.charAt(end)))
            end++;
        return end > from ? text.substring(from, end) : "_";
    }

    /** The walker of the grammar validated against; the empty walker when there was none. */
    public IWalker getWalker() {
        return fWalker;
    }

    /**
     * Replaces the markers on the validated file with one per problem found. Problems located in
     * other files (a DTD, a schema) are marked on the first line, named by their file and line.
     */
    public void showValidateErrors(BaseEditor editor) {
        final IFile file = editor != null ? editor.getFile() : fUrl == null ? null : BaseEditor.uriToIFile(fUrl);
        if (file == null || !file.exists())
            return;
        try {
            file.getWorkspace().run(new IWorkspaceRunnable() {
                public void run(IProgressMonitor monitor) throws CoreException {
                    file.deleteMarkers(MARKER_TYPE, true, IResource.DEPTH_ZERO);
                    for (Iterator it = fErrors.getErrors().iterator(); it.hasNext(); ) {
                        ErrorCollector.Problem problem = (ErrorCollector.Problem)it.next();
                        LocatorInfo loc = problem.locator;
                        String system = loc == null ? null : loc.getSystemId();
                        boolean here = system == null || system.equals(fUrl) || file.equals(BaseEditor.uriToIFile(system));
                        IMarker marker = file.createMarker(MARKER_TYPE);
                        marker.setAttribute(IMarker.SEVERITY,
                                            problem.severity <= 1 ? IMarker.SEVERITY_WARNING : IMarker.SEVERITY_ERROR);
                        marker.setAttribute(IMarker.MESSAGE, here ? problem.message : problem.toString());
                        marker.setAttribute(IMarker.LINE_NUMBER, here && loc != null && loc.getLineNumber() > 0 ? loc.getLineNumber() : 1);
                    }
                }
            }, file.getWorkspace().getRuleFactory().markerRule(file), 0, null);
        }
        catch (CoreException e) {
            XMLPlugin.log(e);
        }
    }

    /**
     * Removes the validation markers of the editor's file: on revert (false), as the text they
     * were made for is gone, and when the editor closes (true).
     */
    public void clear(boolean closing) {
        IFile file = fEditor == null ? null : fEditor.getFile();
        if (file == null || !file.exists())
            return;
        try {
            file.deleteMarkers(MARKER_TYPE, true, IResource.DEPTH_ZERO);
        }
        catch (CoreException e) {
            XMLPlugin.log(e);
        }
    }
}
