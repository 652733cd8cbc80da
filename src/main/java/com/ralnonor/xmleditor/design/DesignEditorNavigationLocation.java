/*
 * Navigation location for a two-page design editor that wraps one page's own location. It records
 * the page it was made on. Saving, restoring, updating and merging pass through to the wrapped
 * location. Restoring first asks the design editor to show the recorded page.
 */
package com.ralnonor.xmleditor.design;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.INavigationLocation;
import org.eclipse.ui.NavigationLocation;

/**
 * Manages navigation for design editor
 * Merely forwards main navigation to the specific 
 * design editor page
 */
public class DesignEditorNavigationLocation extends NavigationLocation
{

  private DesignEditor fDesignEditor;
  private INavigationLocation fLocation;
  private int fPageNumber;
  

  public void dispose()
  {
        super.dispose();
  }

  /**
   * part is the editor this location belongs to; location is the page-specific location that does
   * the real work.
   */
  public DesignEditorNavigationLocation(DesignEditor designEditor, IEditorPart part, int pageNumber, INavigationLocation location)
  {
    super(part);
    fPageNumber = pageNumber;
    fLocation = location;
    fDesignEditor = designEditor;
  }

  /**
   * Only the wrapped location's state goes into the memento; the page number stays in the field.
   */
  public void saveState(IMemento memento)
  {
    fLocation.saveState(memento);
  }

  public void restoreState(IMemento memento)
  {
    fLocation.restoreState(memento);    
  }
     
  /**
   * The page is switched before the wrapped location restores, so that location acts on the
   * visible page.
   */
  public void restoreLocation()
  {
     fDesignEditor.newPage(fPageNumber);
     fLocation.restoreLocation();
  }

  public boolean mergeInto(INavigationLocation currentLocation)
  {
    // Only a location on the same page merges, as the wrapped locations decide.
    if (!(currentLocation instanceof DesignEditorNavigationLocation)
        || ((DesignEditorNavigationLocation)currentLocation).fPageNumber != fPageNumber)
      return false;
    return fLocation.mergeInto(((DesignEditorNavigationLocation)currentLocation).fLocation);
  }

  public void update()
  {
      fLocation.update();
  }
       
}
