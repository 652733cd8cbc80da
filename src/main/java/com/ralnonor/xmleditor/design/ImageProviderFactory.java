/*
 * Hands out image providers for paths relative to the plugin's install root and caches the loaded
 * images by path. Widgets are registered with connect. When the last registered widget is
 * disposed, every cached image is disposed and the cache is emptied. Images are loaded lazily on
 * the first getImage call of a provider.
 */
package com.ralnonor.xmleditor.design;

import com.ralnonor.draw.IImageProvider;
import com.ralnonor.xmleditor.XMLPlugin;

import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

 public class ImageProviderFactory
 { 
 	
		private HashSet fWidgets;
		/**
		 * Counts registered widgets; it always equals the size of fWidgets.
		 */
		private int fRefCount;

		private WidgetListener fListener;
		
		private TreeMap fImageMap;
		  		  		 	 	
 		/**
 		 * Install root of the plugin bundle; stays null when the plugin is not loaded.
 		 */
 		URL fInstallUrl;
 		 				
		public ImageProviderFactory()
		{		
			fWidgets = new HashSet();
			fListener = new WidgetListener();
			fImageMap = new TreeMap();
			XMLPlugin plugin = XMLPlugin.getDefault();
			if(plugin != null)
				fInstallUrl = plugin.getBundle().getEntry("/");
		}
		
		private Image getImage(String relImageUrl)
		{
			// A missing image is kept as null, so it is looked for only once.
			if(fImageMap.containsKey(relImageUrl))
				return (Image)fImageMap.get(relImageUrl);
			Image image = null;
			try
			{
				// The relative path is resolved against the install root; any failure to open or
				// decode caches null.
				InputStream in = new URL(fInstallUrl, relImageUrl).openStream();
				try
				{
					image = new Image(Display.getCurrent(), in);
				}
				finally
				{
					in.close();
				}
			}
			catch(Exception e)
			{
			}
			fImageMap.put(relImageUrl, image);
			return image;
		}
		
		/**
		 * A widget already registered is ignored, so its dispose is counted only once.
		 */
		public void connect(Widget widget)
		{
			if(fWidgets.add(widget))
			{
				fRefCount++;
				widget.addDisposeListener(fListener);
			}
		}
		
		/**
		 * After the last widget goes, the cache is empty and later requests load the images again.
		 */
		private void disconnect(Widget widget)
		{
			if(fWidgets.remove(widget) && --fRefCount == 0)
				disposeAll();
		}
		
		private void disposeAll()
		{
			for(Iterator i = fImageMap.values().iterator(); i.hasNext();)
			{
				Image image = (Image)i.next();
				if(image != null)
					image.dispose();
			}
			fImageMap.clear();
		}

		/**
		 * The provider keeps only the path; the image is loaded or taken from the cache on each
		 * getImage call.
		 */
		public IImageProvider makeProvider(String relUrl)
		{
			return new Provider(relUrl);
		}
		
		
		private class Provider implements IImageProvider
		{
			private String fRelUrl;
			public Provider(String relUrl)
			{
				fRelUrl = relUrl;
			}
			
			public Image getImage()
			{
				return ImageProviderFactory.this.getImage(fRelUrl);
			}
		}
	
		private class WidgetListener implements DisposeListener
		{
			WidgetListener()
			{
			}
			
		    public void widgetDisposed(DisposeEvent e)
			{
				disconnect(e.widget);
			}	
		}
	
 }
