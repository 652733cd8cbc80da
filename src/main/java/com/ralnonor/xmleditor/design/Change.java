/*
 * Records one text replacement at an offset in the document of the editor open for a URL, and
 * replays it in either direction. The undo and redo checks and actions all look the document up
 * again on each call. They compare the text at the offset with the string that should be there
 * before reporting or changing anything.
 */
package com.ralnonor.xmleditor.design;

import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;

import java.util.LinkedList;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorPart;

public class Change {
	private String fUrl;
	private IEditorPart fEditor;
	private long fMod;
	private int fOffset;
	private String fOriginal;
	private String fReplacement;
	private LinkedList fReplacements = new LinkedList();
	
	public Change(String url, int offset, String original, String replacement)
	{
		fUrl = url;
		fOffset = offset;
		fOriginal = original;
		fReplacement = replacement;
	}
	
	public boolean isUndoable()
	{					
		return validText(fReplacement);
	}

	public boolean isRedoable()
	{					
		return validText(fOriginal);
	}
	
	/**
	 * Returns true only if the document holds compare at fOffset: with offset 10 and "abc", chars
	 * 10 to 12 must read "abc". A range past the end gives false.
	 */
	private boolean validText(String compare)
	{
		IDocument doc = getDocument();
		if(doc == null)
			return false;
		String current;
		try
		{
			current = doc.get(fOffset, compare.length());
		}		
		catch(BadLocationException e)
		{
			return false;
		}
		return current.equals(compare);		
	}
	
	public void undo()
	{
		replaceText(fReplacement, fOriginal);
	}
	
	public void redo()
	{
		replaceText(fOriginal, fReplacement);
	}
	
	/**
	 * The text is checked again here, so undo or redo does nothing if the document changed since
	 * the check.
	 */
	private void replaceText(String oldText, String newText)
	{
		IDocument doc = getDocument();
		if(doc == null)
			return;
		String current;
		try
		{
			current = doc.get(fOffset, oldText.length());
		}		
		catch(BadLocationException e)
		{			
			return;
		}
		if(!current.equals(oldText))
			return;
		try
		{
			doc.replace(fOffset, oldText.length(), newText);
		}		
		catch(BadLocationException e)
		{
			XMLPlugin.log(e);
		}
	}
				
	/**
	 * Returns null when no editor is open for the URL or its text page is not an XMLEditor; a DTD
	 * design editor is unwrapped to its text page first.
	 */
	private IDocument getDocument()
	{
		IEditorPart part = BaseEditor.findExistingEditor(fUrl);
		if(part == null)
			return null;		
		if(part instanceof DTDDesignEditor)
			part = ((DTDDesignEditor)part).getTextEditor();
		if(!(part instanceof XMLEditor))
			return null;			
		return ((XMLEditor)part).getDocument();
	}
}
