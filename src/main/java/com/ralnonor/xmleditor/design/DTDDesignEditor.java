/*
 * Multi-page editor that shows a DTD both as text and as a design graph. The text page edits the
 * editor input and owns the document. The design page is a graphic editor drawn in the container.
 * Switching to the design page rebuilds the graph from the text. Saving, markers and adapter
 * lookups go to the text editor. Navigation locations wrap the active page's own location together
 * with its page index, so restoring one can switch back to that page.
 */
package com.ralnonor.xmleditor.design;

import com.ralnonor.util.Local;
import com.ralnonor.xmleditor.DTDEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.partition.XMLNode;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.INavigationLocation;
import org.eclipse.ui.INavigationLocationProvider;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.MultiPageEditorPart;

public class DTDDesignEditor extends MultiPageEditorPart implements DesignEditor, INavigationLocationProvider
{
    private DesignUndoManager fUndoManager;
    private long fLastMod = -1;

    
	public static final int TEXT_PAGE = 0;
	public static final int GRAPHICS_PAGE = 1;
	
	/**
	 * Static, so every instance of this editor shares one image factory and its cache of loaded
	 * images.
	 */
	private static final ImageProviderFactory fImageFactory = new ImageProviderFactory();  

	private DTDGraphicEditor fGraphicEditor;
	private DTDEditor fEditor;
	
	/**
	 * Falls back to the text editor for adapters the multi-page part does not supply; this needs
	 * createPages to have run.
	 */
	public Object getAdapter(Class adapter)
	{
		Object result = super.getAdapter(adapter);
		if(result == null)
			result = fEditor.getAdapter(adapter);
		return result;
	}	
	
	/**
	 * Page order matters: the text page is added first so its index is TEXT_PAGE and the design
	 * page's is GRAPHICS_PAGE.
	 */
	protected void createPages()
	{
		createPage0();
		createPage1();
	}
	
	void createPage0()
	{
		try 
		{
			fEditor = new DTDEditor();
			fEditor.setDesignEditor(this);
			IEditorInput input = getEditorInput();
			int index = addPage(fEditor, input);
			setPageText(index, Local.getString("Text"));
			// The tab title comes from the storage input's name when the input is one.
			if(input instanceof IStorageEditorInput )
			{
				setTitle(((IStorageEditorInput)input).getName());
			}			
		} 
		catch (PartInitException e) 
		{
			XMLPlugin.log(e);
			ErrorDialog.openError(
				getSite().getShell(),
				Local.getString("Error creating DTD design editor"),
				null,
				e.getStatus());
		}
	}

	void createPage1()
	{
		// The graphic editor gets this editor, the shared image factory and colors from the
		// plugin's environment.
		fGraphicEditor = new DTDGraphicEditor(this, fImageFactory, new ColorProvider(XMLPlugin.getDefault().getXMLEditorEnvironment()));
		int index = addPage(fGraphicEditor.createPartControl(getContainer()));
		setPageText(index, Local.getString("Design"));
	}

	public DTDEditor getTextEditor()
	{
		return fEditor;
	}
	
	public DTDGraphicEditor getGraphicEditor()
	{
		return fGraphicEditor;
	}
	
	/**
	 * @see IEditorPart#doSave(IProgressMonitor)
	 */
	public void doSave(IProgressMonitor monitor) 
	{
		// The text editor owns the document, so saving is delegated to it.
		syncGraphToText();
		fEditor.doSave(monitor);	
	}
	
	private void syncGraphToText()
	{
	}
	
	private void syncTextToGraph()
	{
		fGraphicEditor.graphFromText();
	}
		
	/**
	 * @see IEditorPart#doSaveAs()
	 */
	public void doSaveAs() {
		syncGraphToText();
		fEditor.doSaveAs();
	}

	public void init(IEditorSite site, IEditorInput editorInput)
		throws PartInitException 
	{		
		super.init(site, editorInput);
	}

	/**
	 * Markers refer to text positions, so the text page is activated before the marker is shown.
	 */
	public void gotoMarker(IMarker marker) 
	{
		setActivePage(TEXT_PAGE);
		fEditor.gotoMarker(marker);
		syncGraphToText();
	}
	
	public boolean isSaveAsAllowed() 
	{
		return fEditor.isSaveAsAllowed();
	}

	/**
	 * Moving to the design page rebuilds the graph so edits made on the text page show there.
	 */
	protected void pageChange(int newPageIndex) 
	{
		super.pageChange(newPageIndex);
		if(newPageIndex == TEXT_PAGE)
			syncGraphToText();
		else
			syncTextToGraph();
	}
	
	public void changePage(int pageIndex)
	{
		if(!(getContainer() instanceof CTabFolder))
			return;		
		((CTabFolder)getContainer()).setSelection(pageIndex);		
	}
		
	/**
	 * Returns false until the design page has been created.
	 */
	public boolean canGotoDesign(XMLNode node, int selStart, int selEnd)
	{
		if(fGraphicEditor != null)
			return fGraphicEditor.canGotoDesign(node, selStart, selEnd);
		return false;
	}

	public void gotoDesign(XMLNode node, int selStart, int selEnd)
	{
		if(fGraphicEditor != null)
			fGraphicEditor.gotoDesign(node, selStart, selEnd);
	}

    /**
     * The wrapped location comes from whichever page is active and is tagged with that page's
     * index.
     */
    public INavigationLocation createEmptyNavigationLocation()
    {
        if(getActivePage() == TEXT_PAGE)
            return new DesignEditorNavigationLocation(this, fEditor, TEXT_PAGE, fEditor.createEmptyNavigationLocation());
        else
            return new DesignEditorNavigationLocation(fGraphicEditor, this, GRAPHICS_PAGE, fGraphicEditor.createEmptyNavigationLocation());
    }

    public INavigationLocation createNavigationLocation()
    {
        if(getActivePage() == TEXT_PAGE)
            return new DesignEditorNavigationLocation(this, fEditor, TEXT_PAGE, fEditor.createNavigationLocation());
        else
            return new DesignEditorNavigationLocation(fGraphicEditor, this, GRAPHICS_PAGE, fGraphicEditor.createNavigationLocation());
    }
    
	/**
	 * Only changes the selection when the requested page is not already active.
	 */
	public void newPage(int nextPage)
	{
		if(getActivePage() != nextPage)
			changePage(nextPage);
	}

  /**
   * Created on first use and kept for the life of this editor.
   */
  public DesignUndoManager getUndoManager()
  {
      if(fUndoManager == null)
          fUndoManager = new DesignUndoManager();
      return fUndoManager;
  }

  
}
