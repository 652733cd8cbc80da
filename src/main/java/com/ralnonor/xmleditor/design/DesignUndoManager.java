/*
 * Keeps two stacks of Change objects: undo takes the newest from the undo list and moves it to the
 * redo list, and redo does the reverse.
 */
package com.ralnonor.xmleditor.design;

import java.util.LinkedList;

public class DesignUndoManager
{
		LinkedList fUndoList = new LinkedList();
		LinkedList fRedoList = new LinkedList();
		
		/**
		 * If the newest change no longer matches the document, the whole undo list is dropped, not
		 * just that entry.
		 */
		public boolean isUndoable()
		{
			if(fUndoList.size() == 0)
				return false;
			if(!((Change)fUndoList.getLast()).isUndoable())
			{
				fUndoList.clear();
				return false;
			}
			return true;
		}
		
		public boolean isRedoable()
		{
			if(fRedoList.size() == 0)
				return false;
			if(!((Change)fRedoList.getLast()).isRedoable())
			{
				fRedoList.clear();
				return false;
			}
			return true;
		}
		
		/**
		 * The change moves to the redo list even when Change.undo finds the text altered and
		 * leaves it alone.
		 */
		public void undo()
		{
			if(fUndoList.size() == 0)
				return;
			Change tail = (Change)fUndoList.removeLast();	
			tail.undo();
			fRedoList.addLast(tail);			
		}
		
		public void redo()
		{
			if(fRedoList.size() == 0)
				return;
			Change tail = (Change)fRedoList.removeLast();	
			tail.redo();
			fUndoList.addLast(tail);			
		}
		
		public void addChange(Change change)
		{
			fUndoList.addLast(change);
		}
}
