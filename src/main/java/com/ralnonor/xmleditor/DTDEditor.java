package com.ralnonor.xmleditor;

import com.ralnonor.xmleditor.partition.XMLNode;

/**
 * The editor of DTD text (kind 1), the text page of the DTD design editor. Validation reads the
 * DTD itself; the outline lists its declarations.
 */
public class DTDEditor extends XMLEditor
{
    public int getEditorKind()
    {
        return 1;
    }

    public String getEditorId()
    {
        return "com.ralnonor.xmleditor.XMLEditor.dtd";
    }

    protected BaseContentOutlinePage createContentOutlinePage()
    {
        return new BaseContentOutlinePage(getDocumentProvider(), this)
        {
            // Element, attribute-list, entity and notation declarations; not conditional sections.
            protected boolean isOutlineNode(XMLNode node)
            {
                String type = node.getType();
                return type == XMLConstants.XML_ELEMENT_DECL
                    || type == XMLConstants.XML_DTD_DECL && !node.getContents().startsWith("<![");
            }

            // The keyword and the declared name, e.g. "ATTLIST book" or "ENTITY % common".
            protected String getLabel(XMLNode node)
            {
                return node.getContents().replaceFirst("(?s)<!(\\w+)\\s+(%\\s+)?([^\\s>]*).*", "$1 $2$3");
            }
        };
    }
}
