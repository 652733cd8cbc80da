package com.ralnonor.xmleditor.design;

import com.ralnonor.xmleditor.partition.XMLNode;

/**
 * Interface shared by editors which can sync
 * text and graphics in two tab folder pages.
 * 
 */
 
 public interface DesignEditor{
	
	 /**
	  * selStart and selEnd give the text selection that goes with node.
	  */
	 public boolean canGotoDesign(XMLNode node, int selStart, int selEnd);
	 public void gotoDesign(XMLNode node, int selStart, int selEnd);
	 /**
	  * nextPage is a page index such as TEXT_PAGE or GRAPHICS_PAGE.
	  */
	 public void newPage(int nextPage);
	 
 }
