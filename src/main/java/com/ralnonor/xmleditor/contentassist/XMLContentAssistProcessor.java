/*
 * Builds completion proposals from the whole document text and the caret offset.
 * computeCompletionProposals first sets the context: an editor of kind 1 is treated as DTD text
 * throughout, and any other text is read by Scan, which tracks the open elements, their attributes
 * and their earlier children up to the caret. Depending on the context, it offers entity names,
 * the element types of a DTD, or markup. For markup, addMarkup replays the scanned elements into
 * the editor's walker, so the walker reports what may come next. Proposals collects the results,
 * dropping any that do not start with the name typed before the caret and any repeated display
 * string.
 */
package com.ralnonor.xmleditor.contentassist;

import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.BaseEditor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;

/**
 * Completion proposals for XML and DTD text. The instances differ only in their activation
 * characters: the context is read from the text before the caret, and the editor's walker, led
 * through the open elements and their earlier children, tells what the grammar allows there.
 */
public class XMLContentAssistProcessor implements IContentAssistProcessor
{
    // Where the caret is, as found by scan.
    private static final int NONE = 0, TEXT = 1, TAG_NAME = 2, END_TAG = 3, ATTR_NAME = 4, ATTR_VALUE = 5,
        DTD = 6;
    /**
     * Offered after '&' in text, in attribute values and in a DTD, ahead of declared entities;
     * never after '%'.
     */
    private static final String[] PREDEFINED = {"amp", "apos", "gt", "lt", "quot"};
    // Group 2 is "%" for a parameter entity, group 3 the declared name.
    private static final Pattern DECLS = Pattern.compile("<!(ELEMENT|ENTITY)\\s+(%\\s+)?([^\\s>(%]+)");

    /**
     * Returned unchanged by the auto-activation getters; these two arrays are the only
     * per-instance state.
     */
    private char[] fProposalChars;
    private char[] fContextChars;

    public XMLContentAssistProcessor(char[] proposalChars, char[] contextChars)
    {
        fProposalChars = proposalChars;
        fContextChars = contextChars;
    }

    public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset)
    {
        IDocument doc = viewer.getDocument();
        BaseEditor editor = BaseEditor.findEditor(doc);
        // Without an editor or a walker, only end tags, the predefined entities and names declared
        // in the text itself can be proposed.
        IWalker walker = editor == null ? null : editor.getWalker();
        String text = doc.get();
        Scan s = new Scan();
        if (editor != null && editor.getEditorKind() == 1)
            s.context = DTD;
        else
            s.scan(text, offset);
        // The name typed so far is replaced by the chosen proposal; plain text is no name.
        int start = offset;
        // Backs up over name characters so that the proposal replaces the partial name. For
        // example, with text "<ite" and the caret at 4, start becomes 1 and the prefix "ite".
        while (start > 0 && isNameChar(text.charAt(start - 1)))
            start--;
        // The character just before the typed name, or 0 at the start of the document; it decides
        // between entity and markup completion.
        char before = start > 0 ? text.charAt(start - 1) : 0;
        // In text, a name counts as typed only after '&', as an entity reference; otherwise the
        // word is ordinary content, so the prefix is reset to empty and element proposals are not
        // filtered by it.
        if (s.context == TEXT && before != '&')
            start = offset;
        Proposals result = new Proposals(start, text.substring(start, offset));
        if (s.context == DTD)
        {
            // In DTD text, '%' asks for parameter entities and '&' for general ones.
            if (before == '%' || before == '&')
                addEntities(result, walker, text, before == '%');
            else
            {
                // decl is -1 when no declaration precedes the caret. For a DTD editor dtdStart
                // stays 0, so any declaration counts; inside a doctype, only those after its '['
                // count.
                int decl = text.lastIndexOf("<!", offset - 1);
                String part = decl < s.dtdStart ? "" : text.substring(decl, start);
                // Element names are offered only inside an unfinished content model, that is,
                // after '(' and before any '>'.
                if (part.startsWith("<!ELEMENT") && part.indexOf('(') > 0 && part.indexOf('>') < 0)
                {
                    for (Iterator it = declared(walker, text, "ELEMENT", false).iterator(); it.hasNext(); )
                    {
                        String name = (String)it.next();
                        result.add(name, name, name.length());
                    }
                }
            }
        }
        else if (before == '&' && (s.context == TEXT || s.context == ATTR_VALUE))
            addEntities(result, walker, text, false);
        else if (s.context != NONE)
            addMarkup(result, walker, s);
        // An empty array is returned when nothing matches.
        return result.toArray();
    }

    /**
     * Elements and the end tag in text, attributes in a tag, values in an attribute value, each
     * as the walker allows them after the document before the caret.
     */
    private void addMarkup(Proposals result, IWalker walker, Scan s)
    {
        // The innermost open element, or null at top level.
        Elem open = s.stack.isEmpty() ? null : (Elem)s.stack.get(s.stack.size() - 1);
        if (s.context == END_TAG)
        {
            // Completes the end tag of the innermost open element, adding '>' and placing the
            // caret after it.
            if (open != null)
                result.add(open.qName, open.qName + ">", open.qName.length() + 1);
            return;
        }
        // In text the proposal has to supply the '<' itself; in the TAG_NAME context the '<' is
        // already typed.
        String lt = s.context == TEXT ? "<" : "";
        if (walker != null)
        {
            // The walker is reset and replayed from the root on every request. Each open element
            // is entered after passing the siblings that closed before it, so the walker's state
            // matches the caret position.
            walker.setRootContext();
            for (int k = 0; k < s.stack.size(); k++)
            {
                Elem e = (Elem)s.stack.get(k);
                if (k > 0)
                    skipChildren(walker, (Elem)s.stack.get(k - 1), e);
                accept(walker, e);
                walker.skipAttributes();
            }
            // Passes every child of the innermost element that has already been read, so the
            // walker's answers reflect what may follow them.
            if (open != null)
                skipChildren(walker, open, null);
            if (s.context == TEXT || s.context == TAG_NAME)
            {
                String[] names = walker.getElements();
                // getElements returns namespace and local-name pairs, hence the step of two; a
                // trailing odd entry is ignored.
                for (int i = 0; names != null && i + 1 < names.length; i += 2)
                {
                    String qn = qName(open, names[i], names[i + 1], false);
                    // Inserts a start and end tag pair with the caret after the start tag's '>'.
                    // For example, with lt "<" and qn "item", it inserts "<item></item>" with the
                    // cursor at 1 + 4 + 1 = 6.
                    result.add(qn, lt + qn + "></" + qn + ">", lt.length() + qn.length() + 1);
                }
            }
            else
            {
                // Enters the tag the caret is in, so that attribute and value queries refer to
                // that tag.
                accept(walker, s.tag);
                if (s.context == ATTR_NAME)
                {
                    String[] names = walker.getAttributes();
                    for (int i = 0; names != null && i + 1 < names.length; i += 2)
                    {
                        String qn = qName(s.tag, names[i], names[i + 1], true);
                        // Attributes already written on the tag are not offered again.
                        if (!s.tag.attrs.containsKey(qn))
                            result.add(qn, qn + "=\"\"", qn.length() + 2);
                    }
                }
                else
                {
                    // The value query needs the attribute's namespace, which is resolved so that
                    // an attribute without a prefix has none.
                    String[] values = walker.getAttributeValues(s.tag.uri(s.attr, true), localName(s.attr),
                        s.attr);
                    for (int i = 0; values != null && i < values.length; i++)
                        result.add(values[i], values[i], values[i].length());
                }
            }
        }
        // The end tag of the innermost element is offered even without a walker, and sorts among
        // the rest as "/name".
        if (open != null && (s.context == TEXT || s.context == TAG_NAME))
            result.add("/" + open.qName, lt + "/" + open.qName + ">", lt.length() + open.qName.length() + 2);
    }

    private static void accept(IWalker walker, Elem e)
    {
        walker.acceptElement(e.uri(e.qName, false), localName(e.qName), e.qName);
    }

    /**
     * Passes the children of parent that come before the child stop (all of them when stop is
     * null), each as a whole element.
     */
    private static void skipChildren(IWalker walker, Elem parent, Elem stop)
    {
        for (Iterator it = parent.children.iterator(); it.hasNext(); )
        {
            Elem c = (Elem)it.next();
            if (c == stop)
                break;
            accept(walker, c);
            walker.skipAttributes();
            walker.skipContents();
            // Each passed child is closed as a whole: its attributes and content are skipped, then
            // its end tag is accepted.
            walker.acceptEndTag(c.uri(c.qName, false), localName(c.qName), c.qName);
        }
    }

    /**
     * Duplicates between predefined and declared names are dropped by Proposals, which also sorts
     * them all.
     */
    private static void addEntities(Proposals result, IWalker walker, String text, boolean parameter)
    {
        if (!parameter)
        {
            for (int i = 0; i < PREDEFINED.length; i++)
                result.add(PREDEFINED[i], PREDEFINED[i] + ";", PREDEFINED[i].length() + 1);
        }
        for (Iterator it = declared(walker, text, "ENTITY", parameter).iterator(); it.hasNext(); )
        {
            String name = (String)it.next();
            result.add(name, name + ";", name.length() + 1);
        }
    }

    /**
     * The names the walker knows (element types, general or parameter entities) together with the
     * ones declared in the text itself, which may not have been validated yet.
     */
    private static ArrayList declared(IWalker walker, String text, String keyword, boolean parameter)
    {
        // May hold duplicates when the walker already knows a name that is also declared in the
        // text; Proposals drops them.
        ArrayList names = new ArrayList();
        String[] known = walker == null ? null : keyword.equals("ELEMENT") ? walker.getElementTypes()
            : parameter ? walker.getPEs() : walker.getGEs();
        for (int i = 0; known != null && i < known.length; i++)
            names.add(known[i]);
        Matcher m = DECLS.matcher(text);
        while (m.find())
        {
            // Keeps only declarations of the requested keyword whose '%' matches parameter, so an
            // ELEMENT lookup, made with parameter false, keeps only declarations without '%'.
            if (m.group(1).equals(keyword) && (m.group(2) != null) == parameter)
                names.add(m.group(3));
        }
        return names;
    }

    /**
     * The name to write for (ns, local) where scope is open: unprefixed for no namespace or the
     * default one, else with a prefix bound in scope.
     */
    private static String qName(Elem scope, String ns, String local, boolean attr)
    {
        // No namespace means no prefix is needed.
        if (ns == null || ns.length() == 0)
            return local;
        String p = null;
        // Searches from scope outward and stops at the first element that binds ns; within one
        // element, the last matching attribute wins.
        for (Elem e = scope; e != null && p == null; e = e.parent)
        {
            for (Iterator it = e.attrs.entrySet().iterator(); it.hasNext(); )
            {
                Map.Entry a = (Map.Entry)it.next();
                String qn = (String)a.getKey();
                // Attributes cannot use the default namespace, so only "xmlns:" bindings count for
                // them; an element can also use "xmlns", which yields an empty prefix.
                if (ns.equals(a.getValue()) && (qn.startsWith("xmlns:") || (!attr && qn.equals("xmlns"))))
                    p = qn.substring(Math.min(6, qn.length()));
            }
        }
        // Without a binding, or with the default namespace, only the local name is written. For
        // example, xmlns:x="urn:a" on an ancestor turns ("urn:a", "b") into "x:b".
        return p == null || p.length() == 0 ? local : p + ":" + local;
    }

    /**
     * The text after the first colon, or the whole name when there is no colon, since indexOf then
     * gives -1.
     */
    private static String localName(String qName)
    {
        return qName.substring(qName.indexOf(':') + 1);
    }

    private static boolean isNameChar(char c)
    {
        return XMLCharacter.isIDPart(c);
    }

    /**
     * No context information is offered; null is returned here and for its validator.
     */
    public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset)
    {
        return null;
    }

    public char[] getCompletionProposalAutoActivationCharacters()
    {
        return fProposalChars;
    }

    public char[] getContextInformationAutoActivationCharacters()
    {
        return fContextChars;
    }

    /**
     * Null means no error message is reported.
     */
    public String getErrorMessage()
    {
        return null;
    }

    public IContextInformationValidator getContextInformationValidator()
    {
        return null;
    }

    /**
     * Sorted proposals without duplicates that start with the typed name, each replacing it.
     */
    private static class Proposals
    {
        /**
         * Keyed by the display string, so entries are sorted by it and the first addition for a
         * given display string is kept.
         */
        private TreeMap fMap = new TreeMap();
        private int fStart;
        private String fPrefix;

        Proposals(int start, String prefix)
        {
            fStart = start;
            fPrefix = prefix;
        }

        /**
         * cursor is the caret position, relative to the start of insert, after the proposal is
         * applied; the replaced range runs from fStart over the typed prefix.
         */
        void add(String display, String insert, int cursor)
        {
            // The prefix match is case-sensitive.
            if (display.startsWith(fPrefix) && !fMap.containsKey(display))
                fMap.put(display, new CompletionProposal(insert, fStart, fPrefix.length(), cursor, null, display,
                    null, null));
        }

        ICompletionProposal[] toArray()
        {
            return (ICompletionProposal[])fMap.values().toArray(new ICompletionProposal[fMap.size()]);
        }
    }

    /**
     * An element seen before the caret: its attributes, and the children started in it.
     */
    private static class Elem
    {
        Elem parent;
        String qName;
        /**
         * Attributes in source order, with values stored without their quotes; namespace
         * declarations are kept here too and read by uri and qName.
         */
        Map attrs = new LinkedHashMap();
        /**
         * Children started directly inside this element, in order and including empty tags;
         * skipChildren replays them.
         */
        ArrayList children = new ArrayList();

        Elem(Elem parent)
        {
            this.parent = parent;
        }

        /**
         * The namespace of qn as written on this element; attributes without a prefix have none.
         */
        String uri(String qn, boolean attr)
        {
            // For example, "x:a" looks up "xmlns:x" on this element and then on each ancestor,
            // while an element named "a" looks up "xmlns"; an unbound prefix gives "".
            int colon = qn.indexOf(':');
            if (colon < 0 && attr)
                return "";
            String prefix = colon < 0 ? "" : qn.substring(0, colon);
            // The xml prefix is bound by definition and needs no declaration.
            if (prefix.equals("xml"))
                return "http://www.w3.org/XML/1998/namespace";
            String key = colon < 0 ? "xmlns" : "xmlns:" + prefix;
            for (Elem e = this; e != null; e = e.parent)
            {
                String v = (String)e.attrs.get(key);
                if (v != null)
                    return v;
            }
            return "";
        }
    }

    /**
     * Reads the XML text before the caret: the open elements and where the caret stands.
     */
    private static class Scan
    {
        /**
         * scan returns as soon as a step changes this value, so the context is the first one other
         * than TEXT that it finds, or TEXT when the caret is in content.
         */
        int context = TEXT;
        /**
         * Elements open at the caret, outermost first.
         */
        ArrayList stack = new ArrayList();
        Elem tag;          // the start tag the caret is in
        String attr;       // the attribute whose value the caret is in
        int dtdStart;      // where the internal subset the caret is in begins

        void scan(String text, int offset)
        {
            int i = 0;
            while (i < offset)
            {
                // Text between tags is skipped by jumping to the next '<'; when none comes before
                // the caret, the caret is in content.
                int lt = text.indexOf('<', i);
                if (lt < 0 || lt >= offset)
                    return;
                i = lt;
                // Order matters: the comment, CDATA and processing-instruction openers must be
                // tested before the generic "<!".
                if (text.startsWith("<!--", i))
                    i = skip(text, i, "-->", offset);
                else if (text.startsWith("<![CDATA[", i))
                    i = skip(text, i, "]]>", offset);
                else if (text.startsWith("<?", i))
                    i = skip(text, i, "?>", offset);
                else if (text.startsWith("<!", i))
                    i = doctype(text, i, offset);
                else if (i + 1 >= offset)
                    context = TAG_NAME;
                else if (text.charAt(i + 1) == '/')
                    i = endTag(text, i, offset);
                else if (isNameChar(text.charAt(i + 1)))
                    i = startTag(text, i, offset);
                else
                    i++;
                // Any context other than TEXT means the caret lies inside the construct just read,
                // so scanning stops.
                if (context != TEXT)
                    return;
            }
        }

        /**
         * Returns the index just past the terminator. For example, "<!-- a -->" at 0 with the
         * caret at 20 returns 10. An unterminated construct, or one whose end passes the caret,
         * puts the caret inside it and sets NONE.
         */
        private int skip(String text, int i, String end, int offset)
        {
            int e = text.indexOf(end, i + 2);
            if (e < 0 || e + end.length() > offset)
            {
                context = NONE;
                return offset;
            }
            return e + end.length();
        }

        /**
         * Skips a declaration such as the doctype, with its internal subset and quoted ids; the
         * caret inside that subset reads as DTD text.
         */
        private int doctype(String text, int i, int offset)
        {
            // -1 before any '[', then the start of the internal subset once '[' is seen, and -2
            // after ']' closes it.
            int subset = -1;
            for (int j = i + 2; j < offset; j++)
            {
                char c = text.charAt(j);
                // Quoted strings are skipped whole so that brackets or '>' inside them do not
                // count; an unclosed quote ends the loop.
                if (c == '"' || c == '\'')
                {
                    j = text.indexOf(c, j + 1);
                    if (j < 0)
                        break;
                }
                else if (c == '[' && subset < 0)
                    subset = j + 1;
                else if (c == ']')
                    subset = -2;
                else if (c == '>' && subset < 0)
                    return j + 1;
                else if (c == '<' && subset >= 0 && text.startsWith("<!--", j))
                {
                    // Comments inside the subset are skipped so that a '>' or ']' in them is
                    // ignored.
                    j = text.indexOf("-->", j);
                    if (j < 0)
                        break;
                }
            }
            // Reached when the declaration is not closed before the caret: inside an open subset
            // the caret is in DTD text, otherwise it is in the declaration itself.
            context = subset >= 0 ? DTD : NONE;
            dtdStart = subset;
            return offset;
        }

        private int endTag(String text, int i, int offset)
        {
            // An end tag not closed before the caret is still being typed.
            int e = text.indexOf('>', i);
            if (e < 0 || e >= offset)
            {
                context = END_TAG;
                return offset;
            }
            String qn = text.substring(i + 2, e).trim();
            // Pops back to the nearest open element with this name, closing any elements left open
            // inside it; an end tag that matches no open element leaves the stack unchanged.
            for (int k = stack.size() - 1; k >= 0; k--)
            {
                if (((Elem)stack.get(k)).qName.equals(qn))
                {
                    while (stack.size() > k)
                        stack.remove(stack.size() - 1);
                    break;
                }
            }
            return e + 1;
        }

        private int startTag(String text, int i, int offset)
        {
            Elem top = stack.isEmpty() ? null : (Elem)stack.get(stack.size() - 1);
            Elem e = new Elem(top);
            // A name that runs up to the caret is still being typed.
            int j = nameEnd(text, i + 1, offset);
            if (j >= offset)
            {
                context = TAG_NAME;
                return offset;
            }
            e.qName = text.substring(i + 1, j);
            while (true)
            {
                // Each pass reads one attribute or the end of the tag.
                while (j < offset && Character.isWhitespace(text.charAt(j)))
                    j++;
                if (j >= offset)
                    break;
                char c = text.charAt(j);
                // A '<' ends an unclosed tag without being consumed, so the next tag is read from
                // there.
                if (c == '>' || c == '<' || text.startsWith("/>", j))
                {
                    // The child is recorded in its parent even when it is empty, so that
                    // skipChildren can replay it.
                    if (top != null)
                        top.children.add(e);
                    // Empty tags are not pushed, since they have no content the caret could be in.
                    if (c == '/')
                        return j + 2;
                    stack.add(e);
                    return c == '>' ? j + 1 : j;
                }
                int n = nameEnd(text, j, offset);
                if (n >= offset)
                    break;
                // A character that neither ends the tag nor starts a name, such as a stray quote
                // or '/', is stepped over.
                if (n == j)
                {
                    j++;
                    continue;
                }
                String name = text.substring(j, n);
                while (n < offset && Character.isWhitespace(text.charAt(n)))
                    n++;
                // The '=' is optional here, so a name without one has its value read from the next
                // character that is not white space.
                if (n < offset && text.charAt(n) == '=')
                    n++;
                while (n < offset && Character.isWhitespace(text.charAt(n)))
                    n++;
                if (n >= offset)
                {
                    context = NONE;
                    return offset;
                }
                char q = text.charAt(n);
                // An unquoted value is not read as a value: close becomes n - 1, so an empty value
                // is stored and scanning resumes at n.
                int close = q == '"' || q == '\'' ? text.indexOf(q, n + 1) : n - 1;
                // An opening quote with no closing quote before the caret means the caret is in
                // this value.
                if (close < 0 || close >= offset)
                {
                    tag = e;
                    attr = name;
                    context = ATTR_VALUE;
                    return offset;
                }
                // Stores the text between the quotes, without the quotes themselves.
                e.attrs.put(name, text.substring(n + 1, Math.max(close, n + 1)));
                j = close + 1;
            }
            // Reached when the tag is unfinished at the caret, with the caret after the tag name,
            // between attributes or in a partly typed attribute name.
            tag = e;
            context = ATTR_NAME;
            return offset;
        }

        /**
         * Returns j itself when the character there is not a name character, and never more than
         * offset.
         */
        private static int nameEnd(String text, int j, int offset)
        {
            while (j < offset && isNameChar(text.charAt(j)))
                j++;
            return j;
        }
    }
}
