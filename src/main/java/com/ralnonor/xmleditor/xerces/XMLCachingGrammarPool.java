/*
 * Supplies Xerces with XML Schema grammars from a cache that every instance shares. The cache is
 * keyed by namespace and holds entries through soft references, so the garbage collector may drop
 * them, and it checks each entry against a modification stamp from BaseEditor so that a changed
 * schema file is reloaded. Schema locations come from constructor triples and an optional
 * no-namespace location, and uncached grammars are loaded through XercesSchemaReader's pool.
 * Grammars passed in through cacheGrammars are also recorded per instance, and getWalker combines
 * those into one schema walker. All access to the shared map is synchronized on it.
 */
package com.ralnonor.xmleditor.xerces;

import com.ralnonor.util.Misc;
import com.ralnonor.util.UnimplementedException;
import com.ralnonor.walker.EmptyWalker;
import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.ErrorCallback;
import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;
import com.thaiopensource.relaxng.impl.PatternPool;
import com.thaiopensource.relaxng.impl.SchemaWalkerFactory;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.grammars.XMLGrammarPool;
import org.apache.xerces.xni.grammars.XMLSchemaDescription;

public class XMLCachingGrammarPool implements XMLGrammarPool {

    /**
     * The array is read in triples of namespace, schema location and prefix, so its length must be
     * a multiple of three or indexing runs past the end; an empty prefix adds no prefix entry, and
     * a repeated namespace overwrites the earlier one.
     */
    public XMLCachingGrammarPool(String[] nsmap, String noNamespaceSchemaLocation, ErrorCallback ecb, ResourceWatcherCallback rw) {
        this.noNamespaceSchemaLocation = noNamespaceSchemaLocation;
        this.errorCallback = ecb;
        this.resourceWatcher = rw;
        for (int i = 0; i < nsmap.length; i += 3) {
            this.nsmap.put(nsmap[i], nsmap[i + 1]);
            if (nsmap[i + 2].length() > 0)
                this.pfxmap.put(nsmap[i], nsmap[i + 2]);
        }
    }

    /**
     * Returns the head entry for ns, or null; a cleared soft reference has its key removed so
     * later lookups see a plain miss. Callers hold the grammarMap lock.
     */
    private CachedGrammar getCachedGrammar(String ns) {
        CachedGrammar n = null;
        SoftReference sr = (SoftReference)grammarMap.get(ns);
        if(sr != null) {
            n = (CachedGrammar)sr.get();
            if(n == null) grammarMap.remove(ns);
        }
        return n;
    }

    /**
     * Entries under "" form a chain with one node per location, so this walks it looking for the
     * configured location, returns that grammar if its stamp still matches, and otherwise unlinks
     * the stale node while leaving other locations in place.
     */
    public Grammar getNoNamespaceGrammar() {
        if(noNamespaceSchemaLocation == null) return null;
        synchronized(grammarMap) {
            CachedGrammar head = getCachedGrammar(""), prev = null;
            CachedGrammar n = head;
            while(n != null) {
                if(noNamespaceSchemaLocation.equals(n.uri)) {
                    if(getMod(n.uri) == n.mod) {
                        return n.grammar;
                    }else{
                        // Unlinking the head stores its successor under a fresh soft reference or
                        // removes the key when nothing follows; prev is not advanced after an
                        // unlink, so it still names the last kept node.
                        if(prev != null) prev.next = n.next;
                        else if(n.next != null)
                            grammarMap.put("", new SoftReference(n.next));
                        else
                            grammarMap.remove("");
                    }
                }else{
                    prev = n;
                }
                n = n.next;
            }
            // The head may have been unlinked above.
            head = getCachedGrammar("");
            XMLGrammarPool p = XercesSchemaReader.getGrammarPool(noNamespaceSchemaLocation, errorCallback, resourceWatcher);
            Grammar[] g = p.retrieveInitialGrammarSet("http://www.w3.org/2001/XMLSchema");
            for(int i = 0; i < g.length; i++) {
                SchemaGrammar sg = (SchemaGrammar)g[i];
                XMLGrammarDescription desc = sg.getGrammarDescription();
                if(noNamespaceSchemaLocation.equals(desc.getExpandedSystemId())) {
                    CachedGrammar ng = makeCache("", sg, noNamespaceSchemaLocation, "http://www.w3.org/2001/XMLSchema", getMod(noNamespaceSchemaLocation));
                    // The new node goes in second, after the existing head, or becomes the head
                    // when the chain is empty; it is not added to grammarList.
                    if(head != null) {
                        ng.next = head.next;
                        head.next = ng;
                    }else{
                        grammarMap.put("", new SoftReference(ng));
                    }
                    return sg;
                }
            }
            // Reached when no loaded grammar has an expanded system id equal to the configured
            // location.
            return null;
        }
    }

    public Grammar[] retrieveInitialGrammarSet(String grammarType) {
        // Only the no-namespace schema is handed out up front; other grammars are requested later
        // through retrieveGrammar.
        if(noNamespaceSchemaLocation != null && XMLGrammarDescription.XML_SCHEMA.equals(grammarType)) {
            Grammar g = getNoNamespaceGrammar();
            if(g != null) return new Grammar[] { g };
        }
        return new Grammar[0];
    }

    public void cacheGrammars(String grammarType, Grammar[] grammars) {
        // While locked, offered grammars are neither cached nor recorded, so getWalker will not
        // see them.
        if(fLocked) return;
        synchronized(grammarMap) {
            for(int i = 0; i < grammars.length; i++) {
                Grammar g = grammars[i];
                XMLGrammarDescription desc = g.getGrammarDescription();
                if(desc.getGrammarType() == XMLGrammarDescription.XML_SCHEMA) {
                    String uri = desc.getExpandedSystemId();
                    // The literal id is the fallback when no expanded id exists.
                    if(uri == null) uri = desc.getLiteralSystemId();
                    String ns = desc.getNamespace();
                    long mod = getMod(uri);
                    CachedGrammar n = getCachedGrammar(ns);
                    // A new single node replaces any chain under the namespace when the entry is
                    // missing, its stamp differs or its location differs; otherwise the existing
                    // node is reused.
                    if(n == null || mod != n.mod || !uri.equals(n.uri))
                        n = addToCache(ns, g, uri, desc.getGrammarType(), mod);
                    // grammarList is per instance and supplies the grammars that getWalker
                    // combines; addToCache has already added a new entry to it.
                    else
                        grammarList.add(n);
                }
            }
        }
    }

    /**
     * Builds a node without registering it in the map or the list.
     */
    private CachedGrammar makeCache(String ns, Grammar grammar, String uri, String grammarType, long mod) {
        CachedGrammar cn = new CachedGrammar();
        cn.grammar = grammar;
        cn.uri = uri;
        cn.ns = ns;
        cn.grammarType = grammarType;
        cn.mod = mod;
        return cn;
    }

    /**
     * Replaces whatever was stored under ns and records the node for getWalker.
     */
    private CachedGrammar addToCache(String ns, Grammar grammar, String uri, String grammarType, long mod) {
        CachedGrammar cn = makeCache(ns, grammar, uri, grammarType, mod);
        grammarMap.put(ns, new SoftReference(cn));
        grammarList.add(cn);
        return cn;
    }

    /**
     * Builds a new walker on each call over a fresh PatternPool. Each grammar's walker is
     * converted once and kept on its shared cache node, and the shared empty walker is returned
     * when no schema grammars were recorded.
     */
    public IWalker getWalker() {
        synchronized(grammarMap) {
            if(grammarList.size() == 0) return emptyWalker;
            PatternPool pp = new PatternPool();
            XMLSchemaWalker xsw = new XMLSchemaWalker(pp);
            xsw.setDefaultPrefixMap(pfxmap);
            Iterator iter = grammarList.iterator();
            while(iter.hasNext()) {
                CachedGrammar g = (CachedGrammar)iter.next();
                if(g.grammarType.equals("http://www.w3.org/2001/XMLSchema")) {
                    if(g.walker == null)
                        g.walker = SchemaWalkerFactory.schemaToWalker((SchemaGrammar)g.grammar, pp);
                    xsw.addWalker(g.ns, g.walker);
                }
            }
            if(xsw.numSchemas() == 0) return emptyWalker;
            return xsw;
        }
    }

    public Grammar retrieveGrammar(XMLGrammarDescription desc) {
        String[] ns = null;
        // For redefine, include and import, the target namespace is looked up. For element,
        // attribute and xsi:type, the triggering component's namespace is used, or the enclosing
        // element's when that is empty. Preparse leaves ns[0] null so the method returns null, and
        // other contexts throw.
        if(desc.getGrammarType() == "http://www.w3.org/2001/XMLSchema") {
            XMLSchemaDescription d = (XMLSchemaDescription)desc;
            short ct = d.getContextType();
            if(ct == XMLSchemaDescription.CONTEXT_REDEFINE
            || ct == XMLSchemaDescription.CONTEXT_INCLUDE
            || ct == XMLSchemaDescription.CONTEXT_IMPORT) {
                ns = new String[1];
                ns[0] = d.getTargetNamespace();
            }else if(ct == XMLSchemaDescription.CONTEXT_ELEMENT
                  || ct == XMLSchemaDescription.CONTEXT_ATTRIBUTE
                  || ct == XMLSchemaDescription.CONTEXT_XSITYPE) {
                ns = new String[1];
                QName qn = d.getTriggeringComponent();
                if(qn.uri != null && qn.uri.length() > 0) {
                    ns[0] = qn.uri;
                }else{
                    qn = d.getEnclosingElementName();
                    if(qn != null)
                        ns[0] = qn.uri;
                }
            }else if(ct == XMLSchemaDescription.CONTEXT_PREPARSE) {
                // no namespace to look up
                ns = new String[1];
            }else{
                throw new UnimplementedException();
            }
        }else if(desc.getGrammarType() == "http://www.w3.org/TR/REC-xml") {
            // For DTDs the expanded system id serves as the cache key.
            ns = new String[1];
            ns[0] = desc.getExpandedSystemId();
        }
        if(ns == null || ns[0] == null) return null;

        synchronized(grammarMap) {
            for(int nsi = 0; nsi < ns.length; nsi++) {
                String n = ns[nsi];

                // A cached grammar is served if its stamp is unchanged and, when a location is
                // configured for this namespace, that location equals the cached one; the
                // configured location (null if none) is written back into desc.
                CachedGrammar cn = getCachedGrammar(n);
                 if(cn != null) {
                    String u = (String)nsmap.get(n);
                    boolean locationMatches = u == null || u.equals(cn.uri);
                    if(getMod(cn.uri) == cn.mod && locationMatches) {
                        desc.setLiteralSystemId(u);
                        return cn.grammar;
                    }
                }
            }

            // Loading happens only for namespaces with a configured location, and a relative
            // location is first resolved against the description's base system id.
            for(int nsi = 0; nsi < ns.length; nsi++) {
                String n = ns[nsi];

                String u = (String)nsmap.get(n);

                if(u != null) {
                    if(!Misc.isAbsolute(u)) u = Misc.getAbsUrl(desc.getBaseSystemId(), u);
                    XMLGrammarPool p = XercesSchemaReader.getGrammarPool(u, errorCallback, resourceWatcher);
                    if(p != null) {
                        Grammar[] g = p.retrieveInitialGrammarSet("http://www.w3.org/2001/XMLSchema");
                        for(int i = 0; i < g.length; i++) {
                            SchemaGrammar sg = (SchemaGrammar)g[i];
                            XMLGrammarDescription d = sg.getGrammarDescription();
                            // This path matches on the literal system id, while the no-namespace
                            // path compares expanded ids. The grammar is cached but not added to
                            // grammarList.
                            if(u.equals(d.getLiteralSystemId())) {
                                CachedGrammar cn = makeCache(n, sg, u, "http://www.w3.org/2001/XMLSchema", getMod(u));
                                grammarMap.put(n, new SoftReference(cn));
                                desc.setLiteralSystemId(u);
                                return sg;
                            }
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Throughout the class, a stored stamp that equals this value means the entry is fresh.
     */
    private long getMod(String uri) {
        return BaseEditor.getMod(uri);
    }    

    private ErrorCallback errorCallback;
    private ResourceWatcherCallback resourceWatcher;
    private String noNamespaceSchemaLocation;
    /**
     * Maps namespace to schema location; pfxmap maps namespace to the default prefix passed to the
     * walker.
     */
    private TreeMap nsmap = new TreeMap();
    private TreeMap pfxmap = new TreeMap();
    /**
     * Per instance, unlike the cache; holds the grammars getWalker combines.
     */
    private LinkedList grammarList = new LinkedList();
    /**
     * Shared by every pool, so one instance's loads serve all others; values are soft references
     * to CachedGrammar heads.
     */
    private static HashMap grammarMap = new HashMap();
    private boolean fLocked;

    private static final EmptyWalker emptyWalker = new EmptyWalker();

    public void lockPool() { fLocked = true; }
    public void unlockPool() { fLocked = false; }
    /**
     * Clearing is unsupported and always throws.
     */
    public void clear() { throw new UnimplementedException(); }

    /**
     * The next field is used only for the no-namespace chain, and walker is filled lazily by
     * getWalker.
     */
    private static class CachedGrammar {
        Grammar grammar;
        String ns;
        String uri;
        String grammarType;
        long mod;
        IWalker walker;
        CachedGrammar next;
    }

}
