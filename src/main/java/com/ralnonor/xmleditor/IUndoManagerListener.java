package com.ralnonor.xmleditor;

/**
 * Told about undo and redo: reason 0 an undo starts, 1 a redo starts, 2 an undo is done, 3 a
 * redo is done.
 */
public interface IUndoManagerListener
{
    public void undoManagerChanged(int reason);
}
