package com.ralnonor.xmleditor.design;

import java.net.URL;
import java.util.HashSet;
import java.util.TreeMap;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Widget;

 /**
  * Hands out images for widgets and tracks the widgets it is connected to.
  */
 public class ImageProviderFactory
 { 
 	
		private HashSet fWidgets;
		private int fRefCount;

		private WidgetListener fListener;
		
		/**
		 * TreeMap keeps its keys in sorted order.
		 */
		private TreeMap fImageMap;
		  		  		 	 	
 		URL fInstallUrl;
 		 				
		public ImageProviderFactory()
		{		
			throw new Error("Unresolved compilation problems: \n\tThe import com.ralnonor.draw cannot be resolved\n\tIImageProvider cannot be resolved (or is not a valid return type) for the method makeProvider\n\tIImageProvider cannot be resolved or is not a valid superinterface\n");
		}
		
		private Image getImage(String relImageUrl)
		{
			throw new Error("Unresolved compilation problem: \n");
		}
		
		public void connect(Widget widget)
		{
			throw new Error("Unresolved compilation problem: \n");
		}
		
		private void disconnect(Widget widget)
		{
			throw new Error("Unresolved compilation problem: \n");
		}
		
		private void disposeAll()
		{
			throw new Error("Unresolved compilation problem: \n");
		}
		
		
		/**
		 * Each provider is tied to a single image URL, held relative in fRelUrl.
		 */
		private class Provider
		{
			private String fRelUrl;
			public Provider(String relUrl)
			{
				throw new Error("Unresolved compilation problems: \n\tThe import com.ralnonor.draw cannot be resolved\n\tIImageProvider cannot be resolved (or is not a valid return type) for the method makeProvider\n\tIImageProvider cannot be resolved or is not a valid superinterface\n");
			}
			
			public Image getImage()
			{
				throw new Error("Unresolved compilation problem: \n");
			}
		}
	
		/**
		 * As an SWT DisposeListener, widgetDisposed runs when a widget it is registered on is
		 * disposed.
		 */
		private class WidgetListener implements DisposeListener
		{
			WidgetListener()
			{
				throw new Error("Unresolved compilation problems: \n\tThe import com.ralnonor.draw cannot be resolved\n\tIImageProvider cannot be resolved (or is not a valid return type) for the method makeProvider\n\tIImageProvider cannot be resolved or is not a valid superinterface\n");
			}
			
		    public void widgetDisposed(DisposeEvent e)
			{
				throw new Error("Unresolved compilation problem: \n");
			}	
		}
	
 }
