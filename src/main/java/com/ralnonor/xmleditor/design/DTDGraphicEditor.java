package com.ralnonor.xmleditor.design;

import com.ralnonor.xmleditor.partition.XMLNode;

import java.util.HashMap;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INavigationLocation;
import org.eclipse.ui.INavigationLocationProvider;

/**
 * Graphic design editor for DTDs. Every member fails with an unresolved
 * compilation problem because the drawing and parser packages it depends on
 * are missing.
 */
public class DTDGraphicEditor implements DesignEditor, INavigationLocationProvider {
	private Text fShow;
	/**
	 * Canvas upon which the DTD graph lies.
	 */
	private Canvas fCanvas;
	private ScrolledComposite fScroller;
	private ImageProviderFactory fImageFactory;
	private DTDDesignEditor fEditor;
	private HashMap fItemToModel;
	private HashMap fModelToItem;
	private HashMap fModelToItems;
	
	
	private HashMap fBack;
	private long fLastMod;
	private SyntheticSelection fSavedSelection;
	private Point fClickPosition;
	private static final int VERTICAL_SCROLL_INCREMENT = 16;
	private static final int HORIZONTAL_SCROLL_INCREMENT = 16;
	/**
	 * Identifier used for the context menu.
	 */
	private static final String CONTEXT_MENU_ID = "com.ralnonor.dtddiagrameditor"; //$NON-NLS-1$
	private static final String GROUP_UNDO = "group.undo"; //$NON-NLS-1$
	private static final String GROUP_COPY = "group.copy"; //$NON-NLS-1$
	private static final String GROUP_PRINT = "group.print"; //$NON-NLS-1$
	private static final String GROUP_EDIT = "group.edit"; //$NON-NLS-1$
	private static final String GROUP_FIND = "group.find"; //$NON-NLS-1$
	private static final String GROUP_REFACTOR = "group.refactor"; //$NON-NLS-1$
	private static final String GROUP_ADD = "group.add"; //$NON-NLS-1$

	private IMenuListener fMenuListener;
	private Menu fContextMenu;

	private class UndoRedoAction extends Action {
		private boolean undo;
		public UndoRedoAction(boolean undo) {
			super();
			throw new Error("Unresolved compilation problems: \n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tDTDStructure cannot be resolved (or is not a valid type) for the field DTDGraphicEditor.fStructure\n\tGraph cannot be resolved (or is not a valid type) for the field DTDGraphicEditor.fGraph\n\tIColorProvider cannot be resolved (or is not a valid type) for the field DTDGraphicEditor.fColorProvider\n\tIColorProvider cannot be resolved (or is not a valid type) for the parameter colorProvider of the method DTDGraphicEditor\n\tfColorProvider cannot be resolved\n\tfGraph cannot be resolved\n\tGraph cannot be resolved or is not a type\n\tfGraph cannot be resolved\n\tfGraph cannot be resolved\n\tItem cannot be resolved or is not a type\n\tfGraph cannot be resolved\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method isOptional\n\tItem cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method isElementRef\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method isAttribute\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method hasElementParent\n\tItem cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method isNAryOperator\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the field RefactorAction.item\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method RefactorAction\n\titem cannot be resolved or is not a field\n\titem cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method doRefactorOperation\n\tItem cannot be resolved (or is not a valid type) for the field ToggleRequiredAction.item\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method setItem\n\titem cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method doToggleRequiredOperation\n\tItem cannot be resolved or is not a type\n\tfGraph cannot be resolved\n\tItem cannot be resolved or is not a type\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method findPreviousSibling\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method findNextSibling\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method findFirstSibling\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method findLastSibling\n\tItem cannot be resolved (or is not a valid type) for the parameter next of the method getFirstChild\n\tItem cannot be resolved (or is not a valid type) for the parameter next of the method getLastChild\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method select\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method makeVisible\n\tItem cannot be resolved or is not a type\n\tfStructure cannot be resolved\n\tElement cannot be resolved (or is not a valid type) for the parameter model of the method addElement\n\tItem cannot be resolved (or is not a valid type) for the parameter parent of the method addChildren\n\tModel cannot be resolved (or is not a valid type) for the parameter model of the method addRecursive\n\tModel cannot be resolved (or is not a valid type) for the parameter model of the method makeItem\n\tDTDStructure cannot be resolved (or is not a valid type) for the parameter structure of the method setStructure\n\tfGraph cannot be resolved\n\tItem cannot be resolved or is not a type\n\tItem cannot be resolved (or is not a valid return type) for the method findElement\n\tItem cannot be resolved or is not a type\n\tItem cannot be resolved or is not a type\n\tModel cannot be resolved (or is not a valid type) for the parameter model of the method findRefInEntity\n\tfGraph cannot be resolved\n\tItem[] cannot be resolved or is not a type\n\tItem[] cannot be resolved or is not a type\n\tItem cannot be resolved or is not a type\n\tItem cannot be resolved (or is not a valid type) for the field ItemWrapper.item\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method ItemWrapper\n\twrapper.item cannot be resolved or is not a field\n\tItem cannot be resolved (or is not a valid return type) for the method getSelectedItem\n\tItem cannot be resolved (or is not a valid type) for the parameter selected of the method pushSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter toHere of the method pushSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter selected of the method getSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter toHere of the method getSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter toHere of the method getSelectionCommon\n\tItem cannot be resolved (or is not a valid type) for the parameter parent of the method findSelection\n\tItem[] cannot be resolved or is not a type\n\tItem cannot be resolved (or is not a valid type) for the parameter parent of the method restoreSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method getTopParent\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method getBottomChild\n");
		}
		public void run() {
			throw new Error("Unresolved compilation problem: \n");
		}
	}

	private UndoRedoAction fUndoAction;
	private UndoRedoAction fRedoAction;
	private class FindAction extends Action {
		public FindAction() {
			super();
			throw new Error("Unresolved compilation problems: \n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tDTDStructure cannot be resolved (or is not a valid type) for the field DTDGraphicEditor.fStructure\n\tGraph cannot be resolved (or is not a valid type) for the field DTDGraphicEditor.fGraph\n\tIColorProvider cannot be resolved (or is not a valid type) for the field DTDGraphicEditor.fColorProvider\n\tIColorProvider cannot be resolved (or is not a valid type) for the parameter colorProvider of the method DTDGraphicEditor\n\tfColorProvider cannot be resolved\n\tfGraph cannot be resolved\n\tGraph cannot be resolved or is not a type\n\tfGraph cannot be resolved\n\tfGraph cannot be resolved\n\tItem cannot be resolved or is not a type\n\tfGraph cannot be resolved\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method isOptional\n\tItem cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method isElementRef\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method isAttribute\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method hasElementParent\n\tItem cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method isNAryOperator\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the field RefactorAction.item\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method RefactorAction\n\titem cannot be resolved or is not a field\n\titem cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method doRefactorOperation\n\tItem cannot be resolved (or is not a valid type) for the field ToggleRequiredAction.item\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method setItem\n\titem cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method doToggleRequiredOperation\n\tItem cannot be resolved or is not a type\n\tfGraph cannot be resolved\n\tItem cannot be resolved or is not a type\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method findPreviousSibling\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method findNextSibling\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method findFirstSibling\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method findLastSibling\n\tItem cannot be resolved (or is not a valid type) for the parameter next of the method getFirstChild\n\tItem cannot be resolved (or is not a valid type) for the parameter next of the method getLastChild\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method select\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method makeVisible\n\tItem cannot be resolved or is not a type\n\tfStructure cannot be resolved\n\tElement cannot be resolved (or is not a valid type) for the parameter model of the method addElement\n\tItem cannot be resolved (or is not a valid type) for the parameter parent of the method addChildren\n\tModel cannot be resolved (or is not a valid type) for the parameter model of the method addRecursive\n\tModel cannot be resolved (or is not a valid type) for the parameter model of the method makeItem\n\tDTDStructure cannot be resolved (or is not a valid type) for the parameter structure of the method setStructure\n\tfGraph cannot be resolved\n\tItem cannot be resolved or is not a type\n\tItem cannot be resolved (or is not a valid return type) for the method findElement\n\tItem cannot be resolved or is not a type\n\tItem cannot be resolved or is not a type\n\tModel cannot be resolved (or is not a valid type) for the parameter model of the method findRefInEntity\n\tfGraph cannot be resolved\n\tItem[] cannot be resolved or is not a type\n\tItem[] cannot be resolved or is not a type\n\tItem cannot be resolved or is not a type\n\tItem cannot be resolved (or is not a valid type) for the field ItemWrapper.item\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method ItemWrapper\n\twrapper.item cannot be resolved or is not a field\n\tItem cannot be resolved (or is not a valid return type) for the method getSelectedItem\n\tItem cannot be resolved (or is not a valid type) for the parameter selected of the method pushSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter toHere of the method pushSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter selected of the method getSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter toHere of the method getSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter toHere of the method getSelectionCommon\n\tItem cannot be resolved (or is not a valid type) for the parameter parent of the method findSelection\n\tItem[] cannot be resolved or is not a type\n\tItem cannot be resolved (or is not a valid type) for the parameter parent of the method restoreSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method getTopParent\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method getBottomChild\n");
		}
		public void run() {
			throw new Error("Unresolved compilation problem: \n");
		}
	}
	
	private FindAction fFindAction;
	private class AppendAction extends Action {
		private boolean element;
		public AppendAction(boolean element) {
			super();
			throw new Error("Unresolved compilation problems: \n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tDTDStructure cannot be resolved (or is not a valid type) for the field DTDGraphicEditor.fStructure\n\tGraph cannot be resolved (or is not a valid type) for the field DTDGraphicEditor.fGraph\n\tIColorProvider cannot be resolved (or is not a valid type) for the field DTDGraphicEditor.fColorProvider\n\tIColorProvider cannot be resolved (or is not a valid type) for the parameter colorProvider of the method DTDGraphicEditor\n\tfColorProvider cannot be resolved\n\tfGraph cannot be resolved\n\tGraph cannot be resolved or is not a type\n\tfGraph cannot be resolved\n\tfGraph cannot be resolved\n\tItem cannot be resolved or is not a type\n\tfGraph cannot be resolved\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method isOptional\n\tItem cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method isElementRef\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method isAttribute\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method hasElementParent\n\tItem cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method isNAryOperator\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the field RefactorAction.item\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method RefactorAction\n\titem cannot be resolved or is not a field\n\titem cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method doRefactorOperation\n\tItem cannot be resolved (or is not a valid type) for the field ToggleRequiredAction.item\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method setItem\n\titem cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method doToggleRequiredOperation\n\tItem cannot be resolved or is not a type\n\tfGraph cannot be resolved\n\tItem cannot be resolved or is not a type\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method findPreviousSibling\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method findNextSibling\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method findFirstSibling\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method findLastSibling\n\tItem cannot be resolved (or is not a valid type) for the parameter next of the method getFirstChild\n\tItem cannot be resolved (or is not a valid type) for the parameter next of the method getLastChild\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method select\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method makeVisible\n\tItem cannot be resolved or is not a type\n\tfStructure cannot be resolved\n\tElement cannot be resolved (or is not a valid type) for the parameter model of the method addElement\n\tItem cannot be resolved (or is not a valid type) for the parameter parent of the method addChildren\n\tModel cannot be resolved (or is not a valid type) for the parameter model of the method addRecursive\n\tModel cannot be resolved (or is not a valid type) for the parameter model of the method makeItem\n\tDTDStructure cannot be resolved (or is not a valid type) for the parameter structure of the method setStructure\n\tfGraph cannot be resolved\n\tItem cannot be resolved or is not a type\n\tItem cannot be resolved (or is not a valid return type) for the method findElement\n\tItem cannot be resolved or is not a type\n\tItem cannot be resolved or is not a type\n\tModel cannot be resolved (or is not a valid type) for the parameter model of the method findRefInEntity\n\tfGraph cannot be resolved\n\tItem[] cannot be resolved or is not a type\n\tItem[] cannot be resolved or is not a type\n\tItem cannot be resolved or is not a type\n\tItem cannot be resolved (or is not a valid type) for the field ItemWrapper.item\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method ItemWrapper\n\twrapper.item cannot be resolved or is not a field\n\tItem cannot be resolved (or is not a valid return type) for the method getSelectedItem\n\tItem cannot be resolved (or is not a valid type) for the parameter selected of the method pushSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter toHere of the method pushSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter selected of the method getSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter toHere of the method getSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter toHere of the method getSelectionCommon\n\tItem cannot be resolved (or is not a valid type) for the parameter parent of the method findSelection\n\tItem[] cannot be resolved or is not a type\n\tItem cannot be resolved (or is not a valid type) for the parameter parent of the method restoreSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method getTopParent\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method getBottomChild\n");
		}
		public void run() {
			throw new Error("Unresolved compilation problem: \n");
		}
	}
	
	private AppendAction fAppendElementAction;
	private AppendAction fAppendOperatorAction;
	private class InsertAction extends Action {
		private boolean element;
		public InsertAction(boolean element) {
			super();
			throw new Error("Unresolved compilation problems: \n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tDTDStructure cannot be resolved (or is not a valid type) for the field DTDGraphicEditor.fStructure\n\tGraph cannot be resolved (or is not a valid type) for the field DTDGraphicEditor.fGraph\n\tIColorProvider cannot be resolved (or is not a valid type) for the field DTDGraphicEditor.fColorProvider\n\tIColorProvider cannot be resolved (or is not a valid type) for the parameter colorProvider of the method DTDGraphicEditor\n\tfColorProvider cannot be resolved\n\tfGraph cannot be resolved\n\tGraph cannot be resolved or is not a type\n\tfGraph cannot be resolved\n\tfGraph cannot be resolved\n\tItem cannot be resolved or is not a type\n\tfGraph cannot be resolved\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method isOptional\n\tItem cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method isElementRef\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method isAttribute\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method hasElementParent\n\tItem cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method isNAryOperator\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the field RefactorAction.item\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method RefactorAction\n\titem cannot be resolved or is not a field\n\titem cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method doRefactorOperation\n\tItem cannot be resolved (or is not a valid type) for the field ToggleRequiredAction.item\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method setItem\n\titem cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method doToggleRequiredOperation\n\tItem cannot be resolved or is not a type\n\tfGraph cannot be resolved\n\tItem cannot be resolved or is not a type\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method findPreviousSibling\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method findNextSibling\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method findFirstSibling\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method findLastSibling\n\tItem cannot be resolved (or is not a valid type) for the parameter next of the method getFirstChild\n\tItem cannot be resolved (or is not a valid type) for the parameter next of the method getLastChild\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method select\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method makeVisible\n\tItem cannot be resolved or is not a type\n\tfStructure cannot be resolved\n\tElement cannot be resolved (or is not a valid type) for the parameter model of the method addElement\n\tItem cannot be resolved (or is not a valid type) for the parameter parent of the method addChildren\n\tModel cannot be resolved (or is not a valid type) for the parameter model of the method addRecursive\n\tModel cannot be resolved (or is not a valid type) for the parameter model of the method makeItem\n\tDTDStructure cannot be resolved (or is not a valid type) for the parameter structure of the method setStructure\n\tfGraph cannot be resolved\n\tItem cannot be resolved or is not a type\n\tItem cannot be resolved (or is not a valid return type) for the method findElement\n\tItem cannot be resolved or is not a type\n\tItem cannot be resolved or is not a type\n\tModel cannot be resolved (or is not a valid type) for the parameter model of the method findRefInEntity\n\tfGraph cannot be resolved\n\tItem[] cannot be resolved or is not a type\n\tItem[] cannot be resolved or is not a type\n\tItem cannot be resolved or is not a type\n\tItem cannot be resolved (or is not a valid type) for the field ItemWrapper.item\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method ItemWrapper\n\twrapper.item cannot be resolved or is not a field\n\tItem cannot be resolved (or is not a valid return type) for the method getSelectedItem\n\tItem cannot be resolved (or is not a valid type) for the parameter selected of the method pushSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter toHere of the method pushSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter selected of the method getSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter toHere of the method getSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter toHere of the method getSelectionCommon\n\tItem cannot be resolved (or is not a valid type) for the parameter parent of the method findSelection\n\tItem[] cannot be resolved or is not a type\n\tItem cannot be resolved (or is not a valid type) for the parameter parent of the method restoreSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method getTopParent\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method getBottomChild\n");
		}
		public void run() {
			throw new Error("Unresolved compilation problem: \n");
		}
	}
	
	private InsertAction fInsertElementAction;
	private InsertAction fInsertOperatorAction;

	
	/**
	 * Common action for the refactoring operations Delete and Rename.
	 */
	private class RefactorAction extends Action {
		private int kind;
		public void run() {
			throw new Error("Unresolved compilation problem: \n\titem cannot be resolved\n");
		}
	}

	

	private static final int DELETE = 0;
	private static final int RENAME = 1;
	private static String[] REFACTOR_KEYS;
	
	private class ToggleRequiredAction extends Action {
		private boolean makeOptional;
		public ToggleRequiredAction(boolean makeOptional) {
			super();
			throw new Error("Unresolved compilation problems: \n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tDTDStructure cannot be resolved (or is not a valid type) for the field DTDGraphicEditor.fStructure\n\tGraph cannot be resolved (or is not a valid type) for the field DTDGraphicEditor.fGraph\n\tIColorProvider cannot be resolved (or is not a valid type) for the field DTDGraphicEditor.fColorProvider\n\tIColorProvider cannot be resolved (or is not a valid type) for the parameter colorProvider of the method DTDGraphicEditor\n\tfColorProvider cannot be resolved\n\tfGraph cannot be resolved\n\tGraph cannot be resolved or is not a type\n\tfGraph cannot be resolved\n\tfGraph cannot be resolved\n\tItem cannot be resolved or is not a type\n\tfGraph cannot be resolved\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method isOptional\n\tItem cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method isElementRef\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method isAttribute\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method hasElementParent\n\tItem cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method isNAryOperator\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the field RefactorAction.item\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method RefactorAction\n\titem cannot be resolved or is not a field\n\titem cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method doRefactorOperation\n\tItem cannot be resolved (or is not a valid type) for the field ToggleRequiredAction.item\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method setItem\n\titem cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method doToggleRequiredOperation\n\tItem cannot be resolved or is not a type\n\tfGraph cannot be resolved\n\tItem cannot be resolved or is not a type\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method findPreviousSibling\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method findNextSibling\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method findFirstSibling\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method findLastSibling\n\tItem cannot be resolved (or is not a valid type) for the parameter next of the method getFirstChild\n\tItem cannot be resolved (or is not a valid type) for the parameter next of the method getLastChild\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method select\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method makeVisible\n\tItem cannot be resolved or is not a type\n\tfStructure cannot be resolved\n\tElement cannot be resolved (or is not a valid type) for the parameter model of the method addElement\n\tItem cannot be resolved (or is not a valid type) for the parameter parent of the method addChildren\n\tModel cannot be resolved (or is not a valid type) for the parameter model of the method addRecursive\n\tModel cannot be resolved (or is not a valid type) for the parameter model of the method makeItem\n\tDTDStructure cannot be resolved (or is not a valid type) for the parameter structure of the method setStructure\n\tfGraph cannot be resolved\n\tItem cannot be resolved or is not a type\n\tItem cannot be resolved (or is not a valid return type) for the method findElement\n\tItem cannot be resolved or is not a type\n\tItem cannot be resolved or is not a type\n\tModel cannot be resolved (or is not a valid type) for the parameter model of the method findRefInEntity\n\tfGraph cannot be resolved\n\tItem[] cannot be resolved or is not a type\n\tItem[] cannot be resolved or is not a type\n\tItem cannot be resolved or is not a type\n\tItem cannot be resolved (or is not a valid type) for the field ItemWrapper.item\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method ItemWrapper\n\twrapper.item cannot be resolved or is not a field\n\tItem cannot be resolved (or is not a valid return type) for the method getSelectedItem\n\tItem cannot be resolved (or is not a valid type) for the parameter selected of the method pushSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter toHere of the method pushSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter selected of the method getSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter toHere of the method getSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter toHere of the method getSelectionCommon\n\tItem cannot be resolved (or is not a valid type) for the parameter parent of the method findSelection\n\tItem[] cannot be resolved or is not a type\n\tItem cannot be resolved (or is not a valid type) for the parameter parent of the method restoreSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method getTopParent\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method getBottomChild\n");
		}
		public void run() {
			throw new Error("Unresolved compilation problem: \n\titem cannot be resolved\n");
		}
	}
	
	private ToggleRequiredAction fMakeRequiredAction;
	private ToggleRequiredAction fMakeOptionalAction;
	


	public Control createPartControl(Composite parent) {
		throw new Error("Unresolved compilation problems: \n\tfGraph cannot be resolved\n\tfGraph cannot be resolved\n");
	}

	protected void doRightClick(int x, int y, int mask) {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Final, so subclasses can obtain this listener but cannot replace it.
	 */
	protected final IMenuListener getContextMenuListener() {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void contextMenuAboutToShow(IMenuManager manager) {
		throw new Error("Unresolved compilation problems: \n\tItem cannot be resolved or is not a type\n\tfGraph cannot be resolved\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n");
	}

	
	private IMenuManager makeSubMenu(IMenuManager menu, String id) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/* true to undo, false to redo */
	private void doUndoRedo(boolean doundo) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void resetView() {	
		throw new Error("Unresolved compilation problem: \n");
	}

	
	
	private void setFocus() {
		throw new Error("Unresolved compilation problem: \n");
	}

	protected void doDoubleClick(int x, int y, int mask) {
		throw new Error("Unresolved compilation problem: \n\tItem cannot be resolved or is not a type\n");
	}
	
	protected void doModifyShow() {
		throw new Error("Unresolved compilation problem: \n\tfGraph cannot be resolved\n");
	}
	
	protected void doKeyPressed(char character, int mask, int keyCode) {
		throw new Error("Unresolved compilation problem: \n\tItem cannot be resolved or is not a type\n");
	}
	private Point add(int keyCode, int mask, int x, int y) {
		throw new Error("Unresolved compilation problem: \n");
	}
	private void reveal(Rectangle rect) {
		throw new Error("Unresolved compilation problem: \n");
	}

	protected void doMouseUp(int x, int y, int mask) {
		throw new Error("Unresolved compilation problem: \n\tItem cannot be resolved or is not a type\n");
	}

	private void fillGraph() {
		throw new Error("Unresolved compilation problem: \n\tfStructure cannot be resolved\n");
	}

	private void repaint() {
		throw new Error("Unresolved compilation problem: \n\tfGraph cannot be resolved\n");
	}

	public boolean canGotoDesign(XMLNode node, int offset, int length) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void gotoDesign(XMLNode node, int offset, int length) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void gotoElement(String name) {
		throw new Error("Unresolved compilation problem: \n\tItem cannot be resolved or is not a type\n");
	}
	
	private void gotoElementRef(String mel, String refName, int cmel) {
		throw new Error("Unresolved compilation problem: \n\tItem cannot be resolved or is not a type\n");
	}
	
	private void gotoElementRefInPEntity(String pe, String refName, int cpe) {
		throw new Error("Unresolved compilation problem: \n\tItem cannot be resolved or is not a type\n");
	}

	private String getTokenAtOffset(String text, int pos) {
		throw new Error("Unresolved compilation problem: \n");
	}
		
	public void graphFromText() {
		throw new Error("Unresolved compilation problem: \n\tfGraph cannot be resolved\n");
	}

	
	/**
	 * Overloaded with restoreSelection(SyntheticSelection), and the argument's declared type picks
	 * which one runs. A bare null argument fits neither one better, so it does not compile without
	 * a cast.
	 */
	private void restoreSelection(ItemWrapper[] oldSelection) {
		throw new Error("Unresolved compilation problem: \n\tItem[] cannot be resolved or is not a type\n");
	}
	
	public void restoreMementoSelection(MementoItem[] selection) {
		throw new Error("Unresolved compilation problem: \n\tItem[] cannot be resolved or is not a type\n");
	}
	
	private ItemWrapper[] saveSelection() {
		throw new Error("Unresolved compilation problem: \n\tItem cannot be resolved or is not a type\n");
	}
	
	/**
	 * Returns the same array type that restoreMementoSelection takes, so a caller can keep the
	 * result and hand it back later.
	 */
	public MementoItem[] getMementoSelection() {
		throw new Error("Unresolved compilation problem: \n\twrapper.item cannot be resolved or is not a field\n");
	}

	public INavigationLocation createEmptyNavigationLocation() {
		throw new Error("Unresolved compilation problem: \n");
	}
	public INavigationLocation createNavigationLocation() {
		throw new Error("Unresolved compilation problem: \n");
	}
	public void newPage(int newPage) {
		throw new Error("Unresolved compilation problem: \n");
	}
	private void restoreSelection(SyntheticSelection ss) {
		throw new Error("Unresolved compilation problem: \n\tItem[] cannot be resolved or is not a type\n");
	}
	/**
	 * Holds a selection only as Strings and ints, so a saved instance in fSavedSelection keeps no
	 * reference to any graph object.
	 */
	private static class SyntheticSelection {
		String elementName;
		int kind;
		String name;
		int count;

		SyntheticSelection() {
			throw new Error("Unresolved compilation problems: \n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tDTDStructure cannot be resolved (or is not a valid type) for the field DTDGraphicEditor.fStructure\n\tGraph cannot be resolved (or is not a valid type) for the field DTDGraphicEditor.fGraph\n\tIColorProvider cannot be resolved (or is not a valid type) for the field DTDGraphicEditor.fColorProvider\n\tIColorProvider cannot be resolved (or is not a valid type) for the parameter colorProvider of the method DTDGraphicEditor\n\tfColorProvider cannot be resolved\n\tfGraph cannot be resolved\n\tGraph cannot be resolved or is not a type\n\tfGraph cannot be resolved\n\tfGraph cannot be resolved\n\tItem cannot be resolved or is not a type\n\tfGraph cannot be resolved\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method isOptional\n\tItem cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method isElementRef\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method isAttribute\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method hasElementParent\n\tItem cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method isNAryOperator\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the field RefactorAction.item\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method RefactorAction\n\titem cannot be resolved or is not a field\n\titem cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method doRefactorOperation\n\tItem cannot be resolved (or is not a valid type) for the field ToggleRequiredAction.item\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method setItem\n\titem cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method doToggleRequiredOperation\n\tItem cannot be resolved or is not a type\n\tfGraph cannot be resolved\n\tItem cannot be resolved or is not a type\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method findPreviousSibling\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method findNextSibling\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method findFirstSibling\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method findLastSibling\n\tItem cannot be resolved (or is not a valid type) for the parameter next of the method getFirstChild\n\tItem cannot be resolved (or is not a valid type) for the parameter next of the method getLastChild\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method select\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method makeVisible\n\tItem cannot be resolved or is not a type\n\tfStructure cannot be resolved\n\tElement cannot be resolved (or is not a valid type) for the parameter model of the method addElement\n\tItem cannot be resolved (or is not a valid type) for the parameter parent of the method addChildren\n\tModel cannot be resolved (or is not a valid type) for the parameter model of the method addRecursive\n\tModel cannot be resolved (or is not a valid type) for the parameter model of the method makeItem\n\tDTDStructure cannot be resolved (or is not a valid type) for the parameter structure of the method setStructure\n\tfGraph cannot be resolved\n\tItem cannot be resolved or is not a type\n\tItem cannot be resolved (or is not a valid return type) for the method findElement\n\tItem cannot be resolved or is not a type\n\tItem cannot be resolved or is not a type\n\tModel cannot be resolved (or is not a valid type) for the parameter model of the method findRefInEntity\n\tfGraph cannot be resolved\n\tItem[] cannot be resolved or is not a type\n\tItem[] cannot be resolved or is not a type\n\tItem cannot be resolved or is not a type\n\tItem cannot be resolved (or is not a valid type) for the field ItemWrapper.item\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method ItemWrapper\n\twrapper.item cannot be resolved or is not a field\n\tItem cannot be resolved (or is not a valid return type) for the method getSelectedItem\n\tItem cannot be resolved (or is not a valid type) for the parameter selected of the method pushSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter toHere of the method pushSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter selected of the method getSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter toHere of the method getSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter toHere of the method getSelectionCommon\n\tItem cannot be resolved (or is not a valid type) for the parameter parent of the method findSelection\n\tItem[] cannot be resolved or is not a type\n\tItem cannot be resolved (or is not a valid type) for the parameter parent of the method restoreSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method getTopParent\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method getBottomChild\n");
		}
	}

	/**
	 * Private, and used only as the parameter of restoreSelection(ItemWrapper[]) and the result of
	 * saveSelection, so instances never leave this class.
	 */
	private static class ItemWrapper {
		public int position;
	}

	/**
	 * Public, unlike ItemWrapper, because it is the element type of getMementoSelection's result
	 * and restoreMementoSelection's parameter, so callers outside this class must be able to hold
	 * and pass back these arrays.
	 */
	public static class MementoItem {
		public String name;
		public int position;
		public int modelKind;

		public MementoItem() {
			throw new Error("Unresolved compilation problems: \n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.draw cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tThe import com.ralnonor.parser cannot be resolved\n\tDTDStructure cannot be resolved (or is not a valid type) for the field DTDGraphicEditor.fStructure\n\tGraph cannot be resolved (or is not a valid type) for the field DTDGraphicEditor.fGraph\n\tIColorProvider cannot be resolved (or is not a valid type) for the field DTDGraphicEditor.fColorProvider\n\tIColorProvider cannot be resolved (or is not a valid type) for the parameter colorProvider of the method DTDGraphicEditor\n\tfColorProvider cannot be resolved\n\tfGraph cannot be resolved\n\tGraph cannot be resolved or is not a type\n\tfGraph cannot be resolved\n\tfGraph cannot be resolved\n\tItem cannot be resolved or is not a type\n\tfGraph cannot be resolved\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method isOptional\n\tItem cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method isElementRef\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method isAttribute\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method hasElementParent\n\tItem cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method isNAryOperator\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved or is not a type\n\tModel cannot be resolved\n\tModel cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the field RefactorAction.item\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method RefactorAction\n\titem cannot be resolved or is not a field\n\titem cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method doRefactorOperation\n\tItem cannot be resolved (or is not a valid type) for the field ToggleRequiredAction.item\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method setItem\n\titem cannot be resolved\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method doToggleRequiredOperation\n\tItem cannot be resolved or is not a type\n\tfGraph cannot be resolved\n\tItem cannot be resolved or is not a type\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method findPreviousSibling\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method findNextSibling\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method findFirstSibling\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method findLastSibling\n\tItem cannot be resolved (or is not a valid type) for the parameter next of the method getFirstChild\n\tItem cannot be resolved (or is not a valid type) for the parameter next of the method getLastChild\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method select\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method makeVisible\n\tItem cannot be resolved or is not a type\n\tfStructure cannot be resolved\n\tElement cannot be resolved (or is not a valid type) for the parameter model of the method addElement\n\tItem cannot be resolved (or is not a valid type) for the parameter parent of the method addChildren\n\tModel cannot be resolved (or is not a valid type) for the parameter model of the method addRecursive\n\tModel cannot be resolved (or is not a valid type) for the parameter model of the method makeItem\n\tDTDStructure cannot be resolved (or is not a valid type) for the parameter structure of the method setStructure\n\tfGraph cannot be resolved\n\tItem cannot be resolved or is not a type\n\tItem cannot be resolved (or is not a valid return type) for the method findElement\n\tItem cannot be resolved or is not a type\n\tItem cannot be resolved or is not a type\n\tModel cannot be resolved (or is not a valid type) for the parameter model of the method findRefInEntity\n\tfGraph cannot be resolved\n\tItem[] cannot be resolved or is not a type\n\tItem[] cannot be resolved or is not a type\n\tItem cannot be resolved or is not a type\n\tItem cannot be resolved (or is not a valid type) for the field ItemWrapper.item\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method ItemWrapper\n\twrapper.item cannot be resolved or is not a field\n\tItem cannot be resolved (or is not a valid return type) for the method getSelectedItem\n\tItem cannot be resolved (or is not a valid type) for the parameter selected of the method pushSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter toHere of the method pushSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter selected of the method getSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter toHere of the method getSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter toHere of the method getSelectionCommon\n\tItem cannot be resolved (or is not a valid type) for the parameter parent of the method findSelection\n\tItem[] cannot be resolved or is not a type\n\tItem cannot be resolved (or is not a valid type) for the parameter parent of the method restoreSelection\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method getTopParent\n\tItem cannot be resolved (or is not a valid type) for the parameter item of the method getBottomChild\n");
		}
	}


	

}
