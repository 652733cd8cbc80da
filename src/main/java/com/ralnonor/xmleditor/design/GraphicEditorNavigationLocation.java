/*
 * Navigation location for the graphic editor's selection. It is stored as an array of memento
 * items, each holding a name, position and model kind. Items are saved to a memento as a chain of
 * nested children and read back the same way. Restoring hands the array back to the graphic
 * editor. Two locations merge when their item arrays match exactly.
 */
package com.ralnonor.xmleditor.design;

import java.util.LinkedList;

import org.eclipse.ui.IMemento;
import org.eclipse.ui.INavigationLocation;
import org.eclipse.ui.NavigationLocation;

/**
 * Remembers the selection in the graphic editor
 */
public class GraphicEditorNavigationLocation extends NavigationLocation
{

  private DTDGraphicEditor fGraphicEditor;
  private DTDGraphicEditor.MementoItem[] fMementoItems;
  private DTDDesignEditor fDesignEditor;

  public void dispose()
  {
        super.dispose();
    
  }

  /**
   * With restoreSelection false, the location holds no items and stands for an empty selection.
   */
  public GraphicEditorNavigationLocation(DTDGraphicEditor graphicEditor, DTDDesignEditor designEditor, boolean restoreSelection)
  {
    super(designEditor);
    fGraphicEditor = graphicEditor;
    fDesignEditor = designEditor;
    if(restoreSelection)
		fMementoItems = fGraphicEditor.getMementoSelection();    
  }

  /**
   * Each item becomes a child of the previous one, not a sibling: items A and B are saved as
   * memento → item A → item B.
   */
  public void saveState(IMemento memento)
  {
	  
	  IMemento lastChild = null;
	  
	  if(fMementoItems == null)
		  return;
	  
	  for(int i = 0; i < fMementoItems.length; i++)
	  {
		  DTDGraphicEditor.MementoItem item = fMementoItems[i];
		  if(lastChild == null)
		  		lastChild = memento.createChild(MEMENTO_ITEM);
		  else
		  		lastChild = lastChild.createChild(MEMENTO_ITEM);
		  lastChild.putString(NAME, item.name);
		  lastChild.putInteger(POS, item.position);
		  lastChild.putInteger(KIND, item.modelKind);
	  }	  
  }

  private static final String MEMENTO_ITEM = "com.ralnonor.selection_item";
  private static final String NAME = "name";
  private static final String POS = "pos";
  private static final String KIND = "kind";
  
  /**
   * Walks the same nested chain in order; an empty chain leaves the items null, like an empty
   * location.
   */
  public void restoreState(IMemento memento)
  {	  
	LinkedList itemList = new LinkedList();
	IMemento nextChild = memento.getChild(MEMENTO_ITEM);
	
	while(nextChild != null)
	{
		DTDGraphicEditor.MementoItem item = new DTDGraphicEditor.MementoItem();
		itemList.add(item);
		item.name = nextChild.getString(NAME);
		item.position = nextChild.getInteger("pos");
		item.modelKind = nextChild.getInteger("kind");
		nextChild = nextChild.getChild(MEMENTO_ITEM);		
	}
	  
	if(itemList.size() > 0)
		fMementoItems = (DTDGraphicEditor.MementoItem[])itemList.toArray(new DTDGraphicEditor.MementoItem[itemList.size()]);
	else
		fMementoItems = null;
   }
     
  /**
   * The items may be null here when nothing was selected or restored.
   */
  public void restoreLocation()
  {
  		fGraphicEditor.restoreMementoSelection(fMementoItems);
  }

  /**
   * Returns true when both item arrays are null, or when they have the same length and each pair
   * has equal names (null matching only null), positions and kinds.
   */
  public boolean mergeInto(INavigationLocation currentLocation)
  {
	  if(!(currentLocation instanceof GraphicEditorNavigationLocation))
		return false;
	  GraphicEditorNavigationLocation location = (GraphicEditorNavigationLocation)currentLocation;
	  if(fMementoItems == null)
	  {
		  if(location.fMementoItems == null)
		  	return true;
		else
			return false;		  
	  }
	  
	  if(location.fMementoItems == null || fMementoItems.length != location.fMementoItems.length)
	  	return false;	  
	  for(int i = 0; i < fMementoItems.length; i++)
	  {
		  DTDGraphicEditor.MementoItem item = fMementoItems[i];
		  DTDGraphicEditor.MementoItem other = location.fMementoItems[i];
		  if(item.name == null)
		  {
			  if(other.name != null)
				return false;
		  }
		  else if(!item.name.equals(other.name)) 
		  		return false;
		  if(item.position != other.position  ||
		  	item.modelKind != other.modelKind)
		  		return false;
	  }
	  
	  return true;	  
  }

  public void update()
  {
  }
       
}
