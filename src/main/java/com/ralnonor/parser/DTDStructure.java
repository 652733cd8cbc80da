package com.ralnonor.parser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A DTD parsed from its text, keeping the offsets of every declaration, name and particle: the
 * element declarations, attribute lists and parameter entities in document order. Comments,
 * processing instructions, general entities and notations are skipped, and so are the markers of
 * conditional sections (their declarations are read). A declaration that cannot be parsed keeps
 * what was read before the fault; an entity value that is no content model has no children.
 */
public class DTDStructure
{
	private String fText;
	/** End of the declaration or entity value being parsed. */
	private int fEnd;
	private List fElements = new ArrayList();
	private List fAttLists = new ArrayList();
	private List fEntities = new ArrayList();

	private static class ParseError extends RuntimeException
	{
	}

	public DTDStructure(String text)
	{
		fText = text;
		int n = text.length();
		int pos = 0;
		while(pos < n)
		{
			if(text.startsWith("<!--", pos))
				pos = skipPast(pos + 4, "-->");
			else if(text.startsWith("<?", pos))
				pos = skipPast(pos + 2, "?>");
			else if(text.startsWith("<![", pos))
				pos = skipPast(pos + 3, "[");
			else if(text.startsWith("<!", pos))
			{
				fEnd = declarationEnd(pos + 2);
				try
				{
					if(text.startsWith("<!ELEMENT", pos))
						parseElement(pos);
					else if(text.startsWith("<!ATTLIST", pos))
						parseAttList(pos);
					else if(text.startsWith("<!ENTITY", pos))
						parseEntity(pos);
				}
				catch(ParseError e)
				{
				}
				pos = fEnd < n && text.charAt(fEnd) == '>' ? fEnd + 1 : fEnd;
			}
			else
				pos++;
		}
	}

	public List getElements()
	{
		return fElements;
	}

	public List getAttLists()
	{
		return fAttLists;
	}

	public List getEntities()
	{
		return fEntities;
	}

	public Element getElement(String name)
	{
		for(Iterator i = fElements.iterator(); i.hasNext();)
		{
			Element element = (Element)i.next();
			if(element.name.equals(name))
				return element;
		}
		return null;
	}

	private int skipPast(int pos, String end)
	{
		int i = fText.indexOf(end, pos);
		return i < 0 ? fText.length() : i + end.length();
	}

	/** The closing '>', or the '<' of the next markup when it is missing; quoted text is skipped. */
	private int declarationEnd(int p)
	{
		int n = fText.length();
		while(p < n)
		{
			char c = fText.charAt(p);
			if(c == '>' || c == '<')
				return p;
			if(c == '"' || c == '\'')
			{
				int q = fText.indexOf(c, p + 1);
				if(q < 0)
					return n;
				p = q;
			}
			p++;
		}
		return n;
	}

	private char ch(int p)
	{
		return p < fEnd ? fText.charAt(p) : 0;
	}

	private int skipSpace(int p)
	{
		while(p < fEnd && Character.isWhitespace(fText.charAt(p)))
			p++;
		return p;
	}

	private int nameEnd(int p)
	{
		int q = p;
		while(q < fEnd && (Character.isLetterOrDigit(fText.charAt(q)) || "_:.-".indexOf(fText.charAt(q)) >= 0))
			q++;
		if(q == p)
			throw new ParseError();
		return q;
	}

	private int readName(Model model, int p)
	{
		int end = nameEnd(p);
		model.name = fText.substring(p, end);
		model.nameOffset = p;
		return end;
	}

	private int quoted(int p)
	{
		int end = fText.indexOf(fText.charAt(p), p + 1);
		if(end < 0 || end >= fEnd)
			throw new ParseError();
		return end + 1;
	}

	private void declaration(Model model, List list)
	{
		model.length = Math.min(fEnd + 1, fText.length()) - model.offset;
		list.add(model);
	}

	private void parseElement(int start)
	{
		Element element = new Element(start);
		int p = readName(element, skipSpace(start + 9));
		declaration(element, fElements);
		p = skipSpace(p);
		Model content;
		if(fText.startsWith("EMPTY", p) || fText.startsWith("ANY", p))
		{
			content = new Model(fText.charAt(p) == 'E' ? Model.EMPTY : Model.ANY, p);
			content.length = nameEnd(p) - p;
		}
		else if(ch(p) == '(' || ch(p) == '%')
			content = parseParticle(p);
		else
			throw new ParseError();
		element.add(content);
	}

	private Model parseParticle(int p)
	{
		Model model;
		char c = ch(p);
		if(c == '(')
		{
			model = new Model(Model.SEQUENCE, p);
			p = parseList(model, p + 1);
			if(ch(p) != ')')
				throw new ParseError();
			model.length = p + 1 - model.offset;
		}
		else if(c == '#')
		{
			model = new Model(Model.PCDATA, p);
			model.length = nameEnd(p + 1) - p;
			if(!fText.startsWith("#PCDATA", p) || model.length != 7)
				throw new ParseError();
		}
		else if(c == '%')
		{
			model = new Model(Model.PENTITY_REF, p);
			p = readName(model, p + 1);
			if(ch(p) != ';')
				throw new ParseError();
			model.length = p + 1 - model.offset;
		}
		else
		{
			model = new Model(Model.ELEMENT_REF, p);
			model.length = readName(model, p) - p;
		}
		c = ch(model.offset + model.length);
		if(c != 0 && "?*+".indexOf(c) >= 0)
			model.occurrence = c;
		return model;
	}

	/** Particles separated by all ',' or all '|'; answers the offset of the character after them. */
	private int parseList(Model group, int p)
	{
		char separator = 0;
		while(true)
		{
			Model child = parseParticle(skipSpace(p));
			group.add(child);
			p = skipSpace(child.end());
			char c = ch(p);
			if(c != ',' && c != '|')
				return p;
			if(separator != 0 && c != separator)
				throw new ParseError();
			separator = c;
			group.kind = c == '|' ? Model.CHOICE : Model.SEQUENCE;
			p++;
		}
	}

	private void parseAttList(int start)
	{
		Model list = new Model(Model.ATTLIST, start);
		int p = readName(list, skipSpace(start + 9));
		declaration(list, fAttLists);
		while(true)
		{
			p = skipSpace(p);
			if(ch(p) == 0)
				return;
			if(ch(p) == '%')
			{
				p = nameEnd(p + 1) + 1;
				continue;
			}
			Model attribute = new Model(Model.ATTRIBUTE, p);
			p = skipSpace(readName(attribute, p));
			if(ch(p) != '(')
			{
				int type = p;
				p = nameEnd(p);
				if(fText.startsWith("NOTATION", type))
					p = skipSpace(p);
			}
			if(ch(p) == '(')
			{
				p = fText.indexOf(')', p) + 1;
				if(p == 0 || p > fEnd)
					throw new ParseError();
			}
			p = skipSpace(p);
			attribute.defaultOffset = p;
			if(ch(p) == '#')
			{
				p = nameEnd(p + 1);
				if(fText.startsWith("#FIXED", attribute.defaultOffset))
					p = skipSpace(p);
			}
			if(ch(p) == '"' || ch(p) == '\'')
				p = quoted(p);
			if(p == attribute.defaultOffset)
				throw new ParseError();
			attribute.defaultValue = fText.substring(attribute.defaultOffset, p);
			attribute.length = p - attribute.offset;
			list.add(attribute);
		}
	}

	/**
	 * Only parameter entities. A value that is a content model, or particles separated by ',' or
	 * '|', becomes the child; several particles are held by a group without parentheses from the
	 * first particle to the end of the last.
	 */
	private void parseEntity(int start)
	{
		int p = skipSpace(start + 8);
		if(ch(p) != '%')
			return;
		Model entity = new Model(Model.PENTITY, start);
		p = skipSpace(readName(entity, skipSpace(p + 1)));
		declaration(entity, fEntities);
		if(ch(p) != '"' && ch(p) != '\'')
			return;
		int declEnd = fEnd;
		fEnd = quoted(p) - 1;
		try
		{
			int value = skipSpace(p + 1);
			if(value == fEnd)
				return;
			Model group = new Model(Model.SEQUENCE, value);
			if(parseList(group, value) != fEnd)
				return;
			group.length = ((Model)group.children.get(group.children.size() - 1)).end() - value;
			entity.add(group.children.size() == 1 ? (Model)group.children.get(0) : group);
		}
		finally
		{
			fEnd = declEnd;
		}
	}
}
