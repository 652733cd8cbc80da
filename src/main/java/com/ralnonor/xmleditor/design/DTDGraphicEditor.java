/*
 * Draws a DTD as a tree graph and edits the DTD by rewriting the text editor's document.
 * graphFromText parses the document into a DTDStructure whenever its modification stamp changes.
 * fillGraph then adds one top item per element declaration (its content model, then its
 * attributes) and per parameter entity, and fills the item/model maps. Menu actions, keys and
 * mouse events read the Model behind the selected item. Edits build the new document text and pass
 * it to apply, which records the differing span as an undoable Change and reparses. After each
 * reparse the selection is restored by kind, name and count, or else by its path of sibling
 * positions.
 */
package com.ralnonor.xmleditor.design;

import com.ralnonor.draw.Graph;
import com.ralnonor.draw.IColorProvider;
import com.ralnonor.draw.Item;
import com.ralnonor.parser.DTDStructure;
import com.ralnonor.parser.Element;
import com.ralnonor.parser.Model;
import com.ralnonor.util.Local;
import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.XMLConstants;
import com.ralnonor.xmleditor.partition.XMLNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension4;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INavigationLocation;
import org.eclipse.ui.INavigationLocationProvider;

/**
 * Graphic design editor for DTDs: the elements and parameter entities drawn as trees of
 * their content models and attributes. Every edit changes the DTD text through a Change
 * and redraws the graph from the text.
 */
public class DTDGraphicEditor implements DesignEditor, INavigationLocationProvider {
	/**
	 * Filter field above the graph; each keystroke runs doModifyShow, which selects a matching top
	 * item.
	 */
	private Text fShow;
	/**
	 * Canvas upon which the DTD graph lies.
	 */
	private Canvas fCanvas;
	/**
	 * Holds the canvas; its origin is the view position that the keys, reveal and resetView move.
	 */
	private ScrolledComposite fScroller;
	private ImageProviderFactory fImageFactory;
	private DTDDesignEditor fEditor;
	/**
	 * Item to Model for every drawn item, rebuilt from scratch by fillGraph on each parse, so
	 * items from an older parse have no entry.
	 */
	private HashMap fItemToModel;
	/**
	 * Model to its Item; findElement uses it to reach a declaration's top item from the parsed
	 * structure.
	 */
	private HashMap fModelToItem;
	/**
	 * Element name to the list of ELEMENT_REF items carrying that name, in creation order; a name
	 * is a key only if it is referenced at least once.
	 */
	private HashMap fModelToItems;
	private DTDStructure fStructure;
	private Graph fGraph;
	private IColorProvider fColorProvider;
	/**
	 * Group 1 is the keyword, group 2 is "%" for a parameter entity or empty, group 3 is the
	 * declared name; "<!ENTITY % inline" gives ENTITY, %, inline.
	 */
	private static final Pattern DECLARATION = Pattern.compile("<!(ELEMENT|ATTLIST|ENTITY)\\s+(%?)\\s*([^\\s>]+)");
	/**
	 * One name token, optionally prefixed by % or #; gotoDesign scans these after the declaration
	 * head to count earlier references of the same name.
	 */
	private static final Pattern NAME = Pattern.compile("[%#]?[\\p{L}\\p{N}_.:-]+");
	
	
	/**
	 * Model kind (as Integer) to an "r,g,b" string passed to Graph.add as the item background.
	 */
	private HashMap fBack;
	/**
	 * Modification stamp of the document text last parsed; graphFromText reparses only when the
	 * current stamp differs.
	 */
	private long fLastMod;
	/**
	 * Name-based form of the selection, taken inside graphFromText before the rebuild and cleared
	 * at the end of every graphFromText call.
	 */
	private SyntheticSelection fSavedSelection;
	private Point fClickPosition;
	/**
	 * Pixels per scroll-bar step and per Ctrl+arrow scroll in add.
	 */
	private static final int VERTICAL_SCROLL_INCREMENT = 16;
	private static final int HORIZONTAL_SCROLL_INCREMENT = 16;
	/**
	 * Identifier used for the context menu.
	 */
	private static final String CONTEXT_MENU_ID = "com.ralnonor.dtddiagrameditor"; //$NON-NLS-1$
	/**
	 * Separators are created in this order on every menu show, so the groups appear in the menu in
	 * this order.
	 */
	private static final String GROUP_UNDO = "group.undo"; //$NON-NLS-1$
	private static final String GROUP_COPY = "group.copy"; //$NON-NLS-1$
	private static final String GROUP_PRINT = "group.print"; //$NON-NLS-1$
	private static final String GROUP_EDIT = "group.edit"; //$NON-NLS-1$
	private static final String GROUP_FIND = "group.find"; //$NON-NLS-1$
	private static final String GROUP_REFACTOR = "group.refactor"; //$NON-NLS-1$
	private static final String GROUP_ADD = "group.add"; //$NON-NLS-1$

	/**
	 * Created once on first request and reused by the context menu manager.
	 */
	private IMenuListener fMenuListener;
	private Menu fContextMenu;

	/**
	 * A single class serves both entries; the flag picks the label and whether doUndoRedo undoes
	 * or redoes.
	 */
	private class UndoRedoAction extends Action {
		private boolean undo;
		public UndoRedoAction(boolean undo) {
			super();
			this.undo = undo;
			setText(Local.getString(undo ? "Undo" : "Redo"));
		}
		public void run() {
			doUndoRedo(undo);
		}
	}

	private UndoRedoAction fUndoAction;
	private UndoRedoAction fRedoAction;
	/**
	 * Selects every reference to the selected element; enabled only when fModelToItems has
	 * references for that name.
	 */
	private class FindAction extends Action {
		public FindAction() {
			super();
			setText(Local.getString("Find References"));
		}
		public void run() {
			doFind();
		}
	}
	
	private FindAction fFindAction;
	/**
	 * Adds a new particle at the end of the selected sequence or choice group.
	 */
	private class AppendAction extends Action {
		private boolean element;
		public AppendAction(boolean element) {
			super();
			this.element = element;
			setText(Local.getString(element ? "Element" : "Operator"));
		}
		public void run() {
			Model group = (Model)fItemToModel.get(getSelectedItem());
			String text = ask(element ? "Append Element" : "Append Operator", element, "");
			if(text == null)
				return;
			// A group whose first child is #PCDATA is mixed content; it must end in '*' and
			// separate with '|'. Example: appending b to "(#PCDATA)" gives "(#PCDATA | b)*".
			boolean mixed = ((Model)group.children.get(0)).kind == Model.PCDATA;
			// The '*' is written at group.end() before the insert at a lower offset, so the insert
			// position is still valid when the second edit is made.
			StringBuilder buffer = new StringBuilder(getDocumentText());
			// Mixed content is a choice repeated with '*'.
			if(mixed && group.occurrence != '*')
				buffer.replace(group.offset + group.length, group.end(), "*");
			// Before the closing parenthesis; a parameter entity's value has none.
			int end = group.offset + group.length - (inParentheses(group) ? 1 : 0);
			// For an operator, ask returns the content already wrapped in parentheses, so it
			// enters as one nested group.
			buffer.insert(end, separator(group) + text);
			apply(buffer.toString());
		}
	}
	
	private AppendAction fAppendElementAction;
	private AppendAction fAppendOperatorAction;
	/**
	 * Inserts a new particle in front of the selected one, followed by the parent's separator;
	 * selecting b in "(a, b)" and inserting c gives "(a, c, b)".
	 */
	private class InsertAction extends Action {
		private boolean element;
		public InsertAction(boolean element) {
			super();
			this.element = element;
			setText(Local.getString(element ? "Element" : "Operator"));
		}
		public void run() {
			Model model = (Model)fItemToModel.get(getSelectedItem());
			String text = ask(element ? "Insert Element" : "Insert Operator", element, "");
			if(text != null)
				replace(model.offset, 0, text + separator(model.parent));
		}
	}
	
	private InsertAction fInsertElementAction;
	private InsertAction fInsertOperatorAction;

	
	/**
	 * Common action for the refactoring operations Delete and Rename.
	 */
	private class RefactorAction extends Action {
		private int kind;
		private Item item;
		RefactorAction(int kind, Item item) {
			super(Local.getString(REFACTOR_KEYS[kind]));
			this.kind = kind;
			this.item = item;
		}
		public void run() {
			doRefactorOperation(item);
		}

		/**
		 * Delete removes the text span chosen by deletable. Rename rewrites every collected name
		 * offset in one new text, applied as one Change.
		 */
		private void doRefactorOperation(Item item) {
			Model model = (Model)fItemToModel.get(item);
			if(kind == DELETE) {
				delete(deletable(model));
				return;
			}
			String name = ask("Rename", true, model.name);
			if(name == null)
				return;
			// An attribute is renamed alone, an element in its declarations and references.
			List offsets = new ArrayList();
			if(model.kind == Model.ATTRIBUTE)
				offsets.add(Integer.valueOf(model.nameOffset));
			else {
				findReferences(fStructure.getElements(), model.name, offsets);
				findReferences(fStructure.getAttLists(), model.name, offsets);
				findReferences(fStructure.getEntities(), model.name, offsets);
			}
			// Replacing from the highest offset down keeps the lower offsets valid when the new
			// name has a different length. Example: renaming "a" to "abc" at 20 and then at 5
			// leaves offset 5 untouched by the first edit.
			Collections.sort(offsets, Collections.reverseOrder());
			StringBuilder buffer = new StringBuilder(getDocumentText());
			for(Iterator i = offsets.iterator(); i.hasNext();) {
				int offset = ((Integer)i.next()).intValue();
				// Each offset is assumed to start the old name, so exactly model.name.length()
				// characters are replaced there.
				buffer.replace(offset, offset + model.name.length(), name);
			}
			apply(buffer.toString());
		}
	}

	

	/**
	 * Indices into REFACTOR_KEYS and values of RefactorAction.kind.
	 */
	private static final int DELETE = 0;
	private static final int RENAME = 1;
	private static String[] REFACTOR_KEYS;
	static {
		REFACTOR_KEYS = new String[] {"Delete", "Rename"};
	}
	
	/**
	 * setItem must be called before run; contextMenuAboutToShow does this each time the menu is
	 * shown.
	 */
	private class ToggleRequiredAction extends Action {
		private boolean makeOptional;
		public ToggleRequiredAction(boolean makeOptional) {
			super();
			this.makeOptional = makeOptional;
			setText(Local.getString(makeOptional ? "Make Optional" : "Make Required"));
		}
		private Item item;
		public void setItem(Item item) {
			this.item = item;
		}
		public void run() {
			doToggleRequiredOperation(item);
		}

		/* '?' and '*' are optional, '+' and none required; an attribute is required by #REQUIRED. */
		private void doToggleRequiredOperation(Item item) {
			Model model = (Model)fItemToModel.get(item);
			if(model.kind == Model.ATTRIBUTE) {
				replace(model.defaultOffset, model.defaultValue.length(), makeOptional ? "#IMPLIED" : "#REQUIRED");
				return;
			}
			// Occurrence 0 means no marker, which becomes an empty string of length 0, so the
			// replace is then a pure insert.
			String occurrence = model.occurrence == 0 ? "" : String.valueOf(model.occurrence);
			String next;
			if(makeOptional)
				next = occurrence.equals("+") ? "*" : "?";
			else
				next = occurrence.equals("*") ? "+" : "";
			replace(model.offset + model.length, occurrence.length(), next);
		}
	}
	
	private ToggleRequiredAction fMakeRequiredAction;
	private ToggleRequiredAction fMakeOptionalAction;

	/**
	 * Actions are created once; contextMenuAboutToShow only re-enables them and adds them to the
	 * freshly cleared menu.
	 */
	public DTDGraphicEditor(DTDDesignEditor editor, ImageProviderFactory imageFactory, IColorProvider colorProvider) {
		fEditor = editor;
		fImageFactory = imageFactory;
		fColorProvider = colorProvider;
		fUndoAction = new UndoRedoAction(true);
		fRedoAction = new UndoRedoAction(false);
		fFindAction = new FindAction();
		fAppendElementAction = new AppendAction(true);
		fAppendOperatorAction = new AppendAction(false);
		fInsertElementAction = new InsertAction(true);
		fInsertOperatorAction = new InsertAction(false);
		fMakeRequiredAction = new ToggleRequiredAction(false);
		fMakeOptionalAction = new ToggleRequiredAction(true);
		// Background colors by model kind.
		fBack = new HashMap();
		fBack.put(Integer.valueOf(Model.ELEMENT), "198,219,255");
		fBack.put(Integer.valueOf(Model.ELEMENT_REF), "255,255,224");
		fBack.put(Integer.valueOf(Model.SEQUENCE), "224,224,224");
		fBack.put(Integer.valueOf(Model.CHOICE), "224,224,224");
		fBack.put(Integer.valueOf(Model.PCDATA), "224,255,224");
		fBack.put(Integer.valueOf(Model.EMPTY), "224,255,224");
		fBack.put(Integer.valueOf(Model.ANY), "224,255,224");
		fBack.put(Integer.valueOf(Model.ATTRIBUTE), "255,232,216");
		fBack.put(Integer.valueOf(Model.PENTITY), "240,224,255");
		fBack.put(Integer.valueOf(Model.PENTITY_REF), "240,224,255");
	}
	


	/**
	 * Two-column grid: the label and filter on the first row, and the scroller spanning both
	 * columns below. Button 3 selects the item under the pointer on mouse down, so the context
	 * menu acts on it. Button 1 selects on release and opens the text on double click.
	 */
	public Control createPartControl(Composite parent) {
		Composite top = new Composite(parent, SWT.NONE);
		top.setLayout(new GridLayout(2, false));
		new Label(top, SWT.NONE).setText(Local.getString("Show:"));
		fShow = new Text(top, SWT.SINGLE | SWT.BORDER);
		fShow.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fShow.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				doModifyShow();
			}
		});
		fScroller = new ScrolledComposite(top, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		fScroller.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		fScroller.setExpandHorizontal(true);
		fScroller.setExpandVertical(true);
		fScroller.getVerticalBar().setIncrement(VERTICAL_SCROLL_INCREMENT);
		fScroller.getHorizontalBar().setIncrement(HORIZONTAL_SCROLL_INCREMENT);
		fCanvas = new Canvas(fScroller, SWT.DOUBLE_BUFFERED);
		fCanvas.setBackground(fColorProvider.getColor(255, 255, 255));
		fScroller.setContent(fCanvas);
		fGraph = new Graph(fCanvas, fColorProvider);
		fImageFactory.connect(fCanvas);
		fCanvas.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				setFocus();
				if(e.button == 3)
					doRightClick(e.x, e.y, e.stateMask);
			}
			public void mouseUp(MouseEvent e) {
				if(e.button == 1)
					doMouseUp(e.x, e.y, e.stateMask);
			}
			public void mouseDoubleClick(MouseEvent e) {
				if(e.button == 1)
					doDoubleClick(e.x, e.y, e.stateMask);
			}
		});
		fCanvas.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				doKeyPressed(e.character, e.stateMask, e.keyCode);
			}
		});
		MenuManager manager = new MenuManager(CONTEXT_MENU_ID, CONTEXT_MENU_ID);
		// The menu is emptied before each showing, so contextMenuAboutToShow rebuilds its groups
		// and entries every time.
		manager.setRemoveAllWhenShown(true);
		manager.addMenuListener(getContextMenuListener());
		fContextMenu = manager.createContextMenu(fCanvas);
		fCanvas.setMenu(fContextMenu);
		return top;
	}

	/**
	 * The selection is set before the menu shows, so contextMenuAboutToShow sees the item that was
	 * right-clicked.
	 */
	protected void doRightClick(int x, int y, int mask) {
		// The menu acts on the item under the pointer.
		doMouseUp(x, y, mask);
	}

	protected final IMenuListener getContextMenuListener() {
		if(fMenuListener == null) {
			fMenuListener = new IMenuListener() {
				public void menuAboutToShow(IMenuManager manager) {
					contextMenuAboutToShow(manager);
				}
			};
		}
		return fMenuListener;
	}
	
	/**
	 * Undo and Redo are always present. The other entries are added only when an item is selected,
	 * each enabled by the kind of its Model and of the parent model.
	 */
	private void contextMenuAboutToShow(IMenuManager manager) {
		String[] groups = {GROUP_UNDO, GROUP_COPY, GROUP_PRINT, GROUP_EDIT, GROUP_FIND, GROUP_REFACTOR, GROUP_ADD};
		for(int i = 0; i < groups.length; i++)
			manager.add(new Separator(groups[i]));
		fUndoAction.setEnabled(fEditor.getUndoManager().isUndoable());
		fRedoAction.setEnabled(fEditor.getUndoManager().isRedoable());
		manager.appendToGroup(GROUP_UNDO, fUndoAction);
		manager.appendToGroup(GROUP_UNDO, fRedoAction);
		Item item = getSelectedItem();
		if(item == null)
			return;
		Model model = (Model)fItemToModel.get(item);
		// Only declared elements and element references carry a renamable, findable element name.
		boolean named = model.kind == Model.ELEMENT || isElementRef(item);
		// Insert needs a parent sequence or choice to take a separator; #PCDATA is excluded so it
		// stays first in a mixed group.
		boolean particle = model.parent != null && isGroup(model.parent) && model.kind != Model.PCDATA;
		// Occurrences are toggled on references and on groups written in parentheses.
		boolean toggles = isAttribute(item) || isElementRef(item)
			|| isNAryOperator(item) && inParentheses(model);
		fMakeOptionalAction.setItem(item);
		fMakeOptionalAction.setEnabled(toggles && !isOptional(item));
		fMakeRequiredAction.setItem(item);
		fMakeRequiredAction.setEnabled(toggles && isOptional(item));
		manager.appendToGroup(GROUP_EDIT, fMakeRequiredAction);
		manager.appendToGroup(GROUP_EDIT, fMakeOptionalAction);
		fFindAction.setEnabled(named && fModelToItems.containsKey(model.name));
		manager.appendToGroup(GROUP_FIND, fFindAction);
		RefactorAction delete = new RefactorAction(DELETE, item);
		delete.setEnabled(deletable(model) != null);
		RefactorAction rename = new RefactorAction(RENAME, item);
		rename.setEnabled(named || isAttribute(item));
		manager.appendToGroup(GROUP_REFACTOR, delete);
		manager.appendToGroup(GROUP_REFACTOR, rename);
		fAppendElementAction.setEnabled(isNAryOperator(item));
		fAppendOperatorAction.setEnabled(isNAryOperator(item));
		IMenuManager append = makeSubMenu(manager, "Append");
		append.add(fAppendElementAction);
		append.add(fAppendOperatorAction);
		fInsertElementAction.setEnabled(particle);
		fInsertOperatorAction.setEnabled(particle);
		IMenuManager insert = makeSubMenu(manager, "Insert");
		insert.add(fInsertElementAction);
		insert.add(fInsertOperatorAction);
	}

	/**
	 * An attribute is optional unless its default is #REQUIRED; a particle is optional when its
	 * marker is '?' or '*'.
	 */
	private boolean isOptional(Item item) {
		Model model = (Model)fItemToModel.get(item);
		if(model.kind == Model.ATTRIBUTE)
			return !"#REQUIRED".equals(model.defaultValue);
		return model.occurrence == '?' || model.occurrence == '*';
	}

	private boolean isElementRef(Item item) {
		return ((Model)fItemToModel.get(item)).kind == Model.ELEMENT_REF;
	}

	private boolean isAttribute(Item item) {
		return ((Model)fItemToModel.get(item)).kind == Model.ATTRIBUTE;
	}

	private boolean isNAryOperator(Item item) {
		return isGroup((Model)fItemToModel.get(item));
	}

	private static boolean isGroup(Model model) {
		return model.kind == Model.SEQUENCE || model.kind == Model.CHOICE;
	}

	/** False for the group of particles that is a parameter entity's value. */
	private static boolean inParentheses(Model group) {
		return ((Model)group.children.get(0)).offset > group.offset;
	}

	
	/**
	 * A new submenu is made on every showing and placed in GROUP_ADD, labelled with the localized
	 * id.
	 */
	private IMenuManager makeSubMenu(IMenuManager menu, String id) {
		MenuManager subMenu = new MenuManager(Local.getString(id), id);
		menu.appendToGroup(GROUP_ADD, subMenu);
		return subMenu;
	}
	
	/* true to undo, false to redo */
	private void doUndoRedo(boolean doundo) {
		if(doundo)
			fEditor.getUndoManager().undo();
		else
			fEditor.getUndoManager().redo();
		graphFromText();
	}

	private void resetView() {	
		fScroller.setOrigin(0, 0);
	}

	
	
	private void setFocus() {
		fCanvas.setFocus();
	}

	/**
	 * Switches to the text page, selects the name when the model has one or else its whole range,
	 * and records the location.
	 */
	protected void doDoubleClick(int x, int y, int mask) {
		Item item = fGraph.itemAt(x, y);
		if(item == null)
			return;
		// A reference shows the declaration it refers to, any other item its own text.
		Model model = (Model)fItemToModel.get(item);
		Model declaration = null;
		if(model.kind == Model.ELEMENT_REF)
			declaration = fStructure.getElement(model.name);
		else if(model.kind == Model.PENTITY_REF)
			declaration = findEntity(model.name);
		if(declaration != null)
			model = declaration;
		fEditor.newPage(DTDDesignEditor.TEXT_PAGE);
		BaseEditor text = fEditor.getTextEditor();
		if(model.name != null)
			text.selectAndReveal(model.nameOffset, model.name.length());
		else
			text.selectAndReveal(model.offset, model.length);
		text.setFocus();
		markLocation();
	}
	
	/**
	 * Looks only at top items (declarations and parameter entities). An exact match wins over an
	 * earlier prefix match, so with tops "para" and "p", typing "p" selects "p". An empty filter
	 * selects nothing and keeps the current selection.
	 */
	protected void doModifyShow() {
		// An element of that name, else the first whose name starts so.
		String name = fShow.getText().trim();
		Item found = null;
		for(Iterator i = fGraph.getRoots().iterator(); i.hasNext() && name.length() > 0;) {
			Item item = (Item)i.next();
			String itemName = ((Model)fItemToModel.get(item)).name;
			if(itemName.equals(name)) {
				found = item;
				break;
			}
			if(found == null && itemName.startsWith(name))
				found = item;
		}
		if(found != null) {
			select(found);
			markLocation();
		}
	}
	
	/**
	 * Ctrl with any key, or Page Up/Down, scrolls the view. Plain arrows, Home and End move the
	 * selection through the tree: up and down to siblings, left to the parent, right to the first
	 * child. With nothing selected, any key with KEYCODE_BIT set selects the first top item.
	 */
	protected void doKeyPressed(char character, int mask, int keyCode) {
		if((mask & SWT.CTRL) != 0 || keyCode == SWT.PAGE_UP || keyCode == SWT.PAGE_DOWN) {
			Point origin = fScroller.getOrigin();
			fScroller.setOrigin(add(keyCode, mask, origin.x, origin.y));
			return;
		}
		Item item = getSelectedItem();
		Item next = null;
		if(item == null) {
			if((keyCode & SWT.KEYCODE_BIT) != 0 && !fGraph.getRoots().isEmpty())
				next = (Item)fGraph.getRoots().get(0);
		}
		else if(keyCode == SWT.ARROW_UP)
			next = findPreviousSibling(item);
		else if(keyCode == SWT.ARROW_DOWN)
			next = findNextSibling(item);
		else if(keyCode == SWT.ARROW_LEFT)
			next = item.getParent();
		else if(keyCode == SWT.ARROW_RIGHT)
			next = getFirstChild(item);
		else if(keyCode == SWT.HOME)
			next = findFirstSibling(item);
		else if(keyCode == SWT.END)
			next = findLastSibling(item);
		if(next != null) {
			select(next);
			markLocation();
		}
	}
	/**
	 * Returns the new scroll origin for the key: arrows move one increment and pages move one
	 * client-area height. Other keys keep the origin, and negative results are clamped to 0.
	 */
	private Point add(int keyCode, int mask, int x, int y) {
		int page = fScroller.getClientArea().height;
		switch(keyCode) {
		case SWT.ARROW_UP: y -= VERTICAL_SCROLL_INCREMENT; break;
		case SWT.ARROW_DOWN: y += VERTICAL_SCROLL_INCREMENT; break;
		case SWT.ARROW_LEFT: x -= HORIZONTAL_SCROLL_INCREMENT; break;
		case SWT.ARROW_RIGHT: x += HORIZONTAL_SCROLL_INCREMENT; break;
		case SWT.PAGE_UP: y -= page; break;
		case SWT.PAGE_DOWN: y += page; break;
		}
		return new Point(Math.max(x, 0), Math.max(y, 0));
	}
	/**
	 * Scrolls as little as needed to show rect. Example: origin y 0, view height 100, rect at y
	 * 150 with height 20 gives y = max(min(0, 150), 170 - 100) = 70.
	 */
	private void reveal(Rectangle rect) {
		Point origin = fScroller.getOrigin();
		Rectangle area = fScroller.getClientArea();
		int x = Math.max(Math.min(origin.x, rect.x), rect.x + rect.width - area.width);
		int y = Math.max(Math.min(origin.y, rect.y), rect.y + rect.height - area.height);
		// The left and top edges win over the right and bottom ones.
		fScroller.setOrigin(Math.min(x, rect.x), Math.min(y, rect.y));
	}

	/**
	 * Top items have no parent, so their siblings are the graph roots.
	 */
	private List siblings(Item item) {
		return item.getParent() == null ? fGraph.getRoots() : item.getParent().getChildren();
	}

	private Item findPreviousSibling(Item item) {
		int index = siblings(item).indexOf(item);
		return index > 0 ? (Item)siblings(item).get(index - 1) : null;
	}

	private Item findNextSibling(Item item) {
		int index = siblings(item).indexOf(item);
		return index + 1 < siblings(item).size() ? (Item)siblings(item).get(index + 1) : null;
	}

	/**
	 * Non-empty because item itself is in the list.
	 */
	private Item findFirstSibling(Item item) {
		return (Item)siblings(item).get(0);
	}

	private Item findLastSibling(Item item) {
		return (Item)siblings(item).get(siblings(item).size() - 1);
	}

	private Item getFirstChild(Item next) {
		return next.getChildren().isEmpty() ? null : (Item)next.getChildren().get(0);
	}

	/** Selects item alone (none when null) and scrolls it into view. */
	private void select(Item item) {
		fGraph.setSelection(item == null ? new Item[0] : new Item[] {item});
		if(item != null)
			makeVisible(item);
	}

	private void makeVisible(Item item) {
		reveal(item.getBounds());
	}

	/** Records the selection in the navigation history (ignored while the history navigates). */
	private void markLocation() {
		fEditor.getSite().getPage().getNavigationHistory().markLocation(fEditor);
	}

	/**
	 * A click on empty canvas clears the selection but records no location.
	 */
	protected void doMouseUp(int x, int y, int mask) {
		Item item = fGraph.itemAt(x, y);
		select(item);
		if(item != null)
			markLocation();
	}

	/**
	 * The maps are replaced, not cleared, and roots come in a fixed order: elements in structure
	 * order, then parameter entities. saveSelection's position paths rely on that order.
	 */
	private void fillGraph() {
		fGraph.clear();
		fItemToModel = new HashMap();
		fModelToItem = new HashMap();
		fModelToItems = new HashMap();
		for(Iterator i = fStructure.getElements().iterator(); i.hasNext();)
			addElement((Element)i.next());
		for(Iterator i = fStructure.getEntities().iterator(); i.hasNext();)
			addRecursive((Model)i.next(), null);
		repaint();
	}

	private void addElement(Element model) {
		addChildren(makeItem(model, null), model);
	}

	/** The content model, then the attributes of every attribute list of the element. */
	private void addChildren(Item parent, Element element) {
		if(element.getContent() != null)
			addRecursive(element.getContent(), parent);
		for(Iterator i = fStructure.getAttLists().iterator(); i.hasNext();) {
			Model list = (Model)i.next();
			if(list.name.equals(element.name))
				for(Iterator j = list.children.iterator(); j.hasNext();)
					makeItem((Model)j.next(), parent);
		}
	}

	private void addRecursive(Model model, Item parent) {
		Item item = makeItem(model, parent);
		for(Iterator i = model.children.iterator(); i.hasNext();)
			addRecursive((Model)i.next(), item);
	}

	private Item makeItem(Model model, Item parent) {
		String occurrence = model.occurrence == 0 ? "" : String.valueOf(model.occurrence);
		String text;
		switch(model.kind) {
		case Model.SEQUENCE: text = "( , )" + occurrence; break;
		case Model.CHOICE: text = "( | )" + occurrence; break;
		case Model.PCDATA: text = "#PCDATA"; break;
		case Model.EMPTY: text = "EMPTY"; break;
		case Model.ANY: text = "ANY"; break;
		case Model.ATTRIBUTE: text = "@" + model.name + ("#REQUIRED".equals(model.defaultValue) ? "" : "?"); break;
		case Model.PENTITY:
		case Model.PENTITY_REF: text = "%" + model.name + ";" + occurrence; break;
		default: text = model.name + occurrence;
		}
		// fBack holds string colors keyed by Integer, matching the keys written in the
		// constructor.
		Item item = fGraph.add(parent, text, (String)fBack.get(Integer.valueOf(model.kind)));
		fItemToModel.put(item, model);
		fModelToItem.put(model, item);
		if(model.kind == Model.ELEMENT_REF) {
			List references = (List)fModelToItems.get(model.name);
			if(references == null)
				fModelToItems.put(model.name, references = new ArrayList());
			references.add(item);
		}
		return item;
	}

	private void setStructure(DTDStructure structure) {
		fStructure = structure;
		fillGraph();
	}

	/**
	 * The laid-out graph size becomes the scroller's minimum, so scroll bars appear once the graph
	 * outgrows the view.
	 */
	private void repaint() {
		fScroller.setMinSize(fGraph.layout());
		fCanvas.redraw();
	}

	/**
	 * Node types are compared by identity with the constants. The text must start with an ELEMENT,
	 * ATTLIST or ENTITY head, and the offset must touch a name.
	 */
	public boolean canGotoDesign(XMLNode node, int offset, int selEnd) {
		String type = node.getType();
		return (type == XMLConstants.XML_ELEMENT_DECL || type == XMLConstants.XML_DTD_DECL)
			&& DECLARATION.matcher(node.getContents()).lookingAt() && getTokenAtOffset(node.getContents(), offset) != null;
	}

	/**
	 * An offset in the head, or anywhere in an attribute list, goes to the declaration's own item.
	 * Otherwise name tokens after the head are scanned up to the first one ending at or past the
	 * offset. That token is the target, and count is how many equal tokens came before it.
	 * Example: in "<!ELEMENT p (a, b, a)>" with the cursor on the last a, before is [a, b] and
	 * count is 1.
	 */
	public void gotoDesign(XMLNode node, int offset, int selEnd) {
		String text = node.getContents();
		Matcher declaration = DECLARATION.matcher(text);
		if(!declaration.lookingAt() || getTokenAtOffset(text, offset) == null)
			return;
		String name = declaration.group(3);
		boolean entity = declaration.group(2).length() > 0;
		if(offset <= declaration.end() || declaration.group(1).equals("ATTLIST")) {
			// Records the current location before moving, so navigation history can return to it.
			markLocation();
			gotoElement(declaration.group(2) + name);
			return;
		}
		// Which reference of that name it is in the declaration.
		markLocation();
		List before = new ArrayList();
		Matcher names = NAME.matcher(text).region(declaration.end(), text.length());
		boolean found;
		while((found = names.find()) && names.end() < offset)
			before.add(names.group());
		if(!found)
			return;
		String ref = names.group();
		int count = Collections.frequency(before, ref);
		if(ref.startsWith("%"))
			gotoElement(ref);
		else if(ref.startsWith("#"))
			gotoElement(declaration.group(2) + name);
		else if(entity)
			gotoElementRefInPEntity(name, ref, count);
		else
			gotoElementRef(name, ref, count);
	}

	private void gotoElement(String name) {
		showDesign();
		Item item = findElement(name);
		if(item != null) {
			select(item);
			markLocation();
		}
	}
	
	/**
	 * The declaration is selected first; restoreSelection replaces that only when the count-th
	 * matching reference exists.
	 */
	private void gotoElementRef(String mel, String refName, int cmel) {
		SyntheticSelection ss = new SyntheticSelection();
		ss.elementName = mel;
		ss.kind = Model.ELEMENT_REF;
		ss.name = refName;
		ss.count = cmel;
		showDesign();
		// The declaration when the reference is not found.
		Item item = findElement(mel);
		if(item == null)
			return;
		select(item);
		restoreSelection(ss);
		markLocation();
	}
	
	/**
	 * Entity tops are looked up under "%"-prefixed names by findElement.
	 */
	private void gotoElementRefInPEntity(String pe, String refName, int cpe) {
		gotoElementRef("%" + pe, refName, cpe);
	}

	/**
	 * The page switch comes before graphFromText so the graph reflects the current text before
	 * searching it.
	 */
	private void showDesign() {
		fEditor.newPage(DTDDesignEditor.GRAPHICS_PAGE);
		graphFromText();
		setFocus();
	}

	/** The top item of an element, or of a parameter entity given as "%name". */
	private Item findElement(String name) {
		Model model = name.startsWith("%") ? findEntity(name.substring(1)) : fStructure.getElement(name);
		return model == null ? null : (Item)fModelToItem.get(model);
	}

	/**
	 * Linear scan; the first entity with that name wins.
	 */
	private Model findEntity(String name) {
		for(Iterator i = fStructure.getEntities().iterator(); i.hasNext();) {
			Model entity = (Model)i.next();
			if(entity.name.equals(name))
				return entity;
		}
		return null;
	}

	/**
	 * Grows left and right from pos over name characters, so a position right after a name still
	 * finds it. In "(a, bc)", a pos between b and c gives "bc"; a pos touching no name character
	 * gives null.
	 */
	private String getTokenAtOffset(String text, int pos) {
		int start = pos;
		int end = pos;
		while(start > 0 && isNameChar(text.charAt(start - 1)))
			start--;
		while(end < text.length() && isNameChar(text.charAt(end)))
			end++;
		return start < end ? text.substring(start, end) : null;
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || "_.:-".indexOf(c) >= 0;
	}
		
	/**
	 * Reparses only on the first call or when the stamp has changed. The old selection is captured
	 * first as a position path and as kind, name and count, because the rebuild discards every
	 * item. The name-based form is tried first and the path is used as fallback; the view scrolls
	 * to the top only after the first parse.
	 */
	public void graphFromText() {
		IDocument document = fEditor.getTextEditor().getDocument();
		long mod = ((IDocumentExtension4)document).getModificationStamp();
		if(fStructure == null || mod != fLastMod) {
			boolean first = fStructure == null;
			// The selection comes back by names, else by positions.
			ItemWrapper[] old = saveSelection();
			if(fSavedSelection == null)
				fSavedSelection = getSelection(getSelectedItem());
			fLastMod = mod;
			setStructure(new DTDStructure(document.get()));
			if(fSavedSelection != null)
				restoreSelection(fSavedSelection);
			if(getSelectedItem() == null)
				restoreSelection(old);
			if(first)
				resetView();
		}
		fSavedSelection = null;
	}

	private Item getSelectedItem() {
		Item[] selection = fGraph.getSelection();
		return selection.length > 0 ? selection[0] : null;
	}

	/** Selects every reference to the selected element. */
	private void doFind() {
		List references = (List)fModelToItems.get(((Model)fItemToModel.get(getSelectedItem())).name);
		if(references == null)
			return;
		fGraph.setSelection((Item[])references.toArray(new Item[references.size()]));
		makeVisible((Item)references.get(0));
	}

	/** Asks for a name, or (name false) for particles to put in parentheses; null when cancelled. */
	private String ask(String title, final boolean name, String initial) {
		InputDialog dialog = new InputDialog(fCanvas.getShell(), Local.getString(title),
			Local.getString(name ? "Name:" : "Content, such as a | b:"), initial, new IInputValidator() {
			public String isValid(String text) {
				Model content = new DTDStructure("<!ELEMENT x (" + text + ")>").getElement("x").getContent();
				if(name ? text.matches("[\\p{L}_:][\\p{L}\\p{N}_.:-]*") : content != null && content.length == text.length() + 2)
					return null;
				return Local.getString(name ? "Not a name" : "Not a content model");
			}
		});
		if(dialog.open() != Window.OK)
			return null;
		return name ? dialog.getValue() : "(" + dialog.getValue() + ")";
	}

	/**
	 * Mixed content always uses '|' even when parsed as a sequence; other groups use ", " or " | "
	 * by kind.
	 */
	private static String separator(Model group) {
		boolean mixed = ((Model)group.children.get(0)).kind == Model.PCDATA;
		return group.kind == Model.CHOICE || mixed ? " | " : ", ";
	}

	private String getDocumentText() {
		return fEditor.getTextEditor().getDocument().get();
	}

	private void replace(int offset, int length, String text) {
		apply(new StringBuilder(getDocumentText()).replace(offset, offset + length, text).toString());
	}

	/** Makes the text newText through one undoable Change over the part that differs, and redraws. */
	private void apply(String newText) {
		String text = getDocumentText();
		if(text.equals(newText))
			return;
		int start = 0;
		int end = 0;
		while(start < text.length() && start < newText.length() && text.charAt(start) == newText.charAt(start))
			start++;
		while(end < text.length() - start && end < newText.length() - start
			&& text.charAt(text.length() - 1 - end) == newText.charAt(newText.length() - 1 - end))
			end++;
		Change change = new Change(fEditor.getTextEditor().getUrl(), start, text.substring(start, text.length() - end),
			newText.substring(start, newText.length() - end));
		// The change is run with redo() and then handed to the undo manager, so undo can reverse
		// exactly this span; the graph is then rebuilt.
		change.redo();
		fEditor.getUndoManager().addChange(change);
		graphFromText();
	}

	/**
	 * What deleting model removes: a declaration or attribute itself; a particle, or the group that
	 * holds only it, when it has siblings; else null.
	 */
	private static Model deletable(Model model) {
		if(model.kind == Model.ELEMENT || model.kind == Model.PENTITY || model.kind == Model.ATTRIBUTE)
			return model;
		while(model.parent != null && isGroup(model.parent) && model.parent.children.size() == 1)
			model = model.parent;
		return model.parent != null && isGroup(model.parent) ? model : null;
	}

	/** Removes a declaration with its line end, an attribute with the space before it, a particle with a separator. */
	private void delete(Model model) {
		String text = getDocumentText();
		int start = model.offset;
		int end = model.end();
		if(model.kind == Model.ELEMENT || model.kind == Model.PENTITY)
			end += text.startsWith("\r\n", end) ? 2 : text.startsWith("\n", end) ? 1 : 0;
		else if(model.kind == Model.ATTRIBUTE)
			while(Character.isWhitespace(text.charAt(start - 1)))
				start--;
		else {
			List siblings = model.parent.children;
			int index = siblings.indexOf(model);
			if(index > 0)
				start = ((Model)siblings.get(index - 1)).end();
			else
				end = ((Model)siblings.get(1)).offset;
		}
		replace(start, end - start, "");
	}

	/** Offsets of the declarations, attribute lists and references naming the element. */
	private static void findReferences(List models, String name, List offsets) {
		for(Iterator i = models.iterator(); i.hasNext();) {
			Model model = (Model)i.next();
			boolean element = model.kind == Model.ELEMENT || model.kind == Model.ELEMENT_REF || model.kind == Model.ATTLIST;
			if(element && name.equals(model.name))
				offsets.add(Integer.valueOf(model.nameOffset));
			findReferences(model.children, name, offsets);
		}
	}

	
	/**
	 * Walks down by stored sibling positions and stops at the first position out of range,
	 * selecting the deepest item reached. An empty or null path clears the selection.
	 */
	private void restoreSelection(ItemWrapper[] oldSelection) {
		List siblings = fGraph.getRoots();
		Item item = null;
		for(int i = 0; oldSelection != null && i < oldSelection.length && oldSelection[i].position < siblings.size(); i++) {
			item = (Item)siblings.get(oldSelection[i].position);
			siblings = item.getChildren();
		}
		select(item);
	}
	
	/**
	 * Reparses first if needed. At each level the stored position is used when the item there
	 * still has the same kind and name; otherwise the first sibling with that kind and name is
	 * used. The walk stops at the first level with no match and selects the deepest item found.
	 */
	public void restoreMementoSelection(MementoItem[] selection) {
		// Each level by its position when name and kind still match there, else by name and kind.
		graphFromText();
		List siblings = fGraph.getRoots();
		Item item = null;
		for(int i = 0; selection != null && i < selection.length; i++) {
			MementoItem memento = selection[i];
			Item next = null;
			if(memento.position < siblings.size() && matches((Item)siblings.get(memento.position), memento))
				next = (Item)siblings.get(memento.position);
			for(Iterator j = siblings.iterator(); next == null && j.hasNext();) {
				Item sibling = (Item)j.next();
				if(matches(sibling, memento))
					next = sibling;
			}
			if(next == null)
				break;
			item = next;
			siblings = item.getChildren();
		}
		select(item);
	}

	private boolean matches(Item item, MementoItem memento) {
		Model model = (Model)fItemToModel.get(item);
		return model.kind == memento.modelKind && Objects.equals(model.name, memento.name);
	}
	
	/**
	 * Position path from the top item down to the selection; empty when nothing is selected.
	 */
	private ItemWrapper[] saveSelection() {
		// The path from the top item down to the selected one.
		LinkedList path = new LinkedList();
		for(Item item = getSelectedItem(); item != null; item = item.getParent())
			path.addFirst(new ItemWrapper(item, siblings(item).indexOf(item)));
		return (ItemWrapper[])path.toArray(new ItemWrapper[path.size()]);
	}
	
	/**
	 * Adds each level's kind and name to the position path so restoreMementoSelection can match
	 * items after the text changes; null when nothing is selected.
	 */
	public MementoItem[] getMementoSelection() {
		ItemWrapper[] path = saveSelection();
		if(path.length == 0)
			return null;
		MementoItem[] items = new MementoItem[path.length];
		for(int i = 0; i < path.length; i++) {
			ItemWrapper wrapper = path[i];
			Model model = (Model)fItemToModel.get(wrapper.item);
			items[i] = new MementoItem();
			items[i].name = model.name;
			items[i].position = wrapper.position;
			items[i].modelKind = model.kind;
		}
		return items;
	}

	/**
	 * The two factories differ only in the boolean passed to the location.
	 */
	public INavigationLocation createEmptyNavigationLocation() {
		return new GraphicEditorNavigationLocation(this, fEditor, false);
	}
	public INavigationLocation createNavigationLocation() {
		return new GraphicEditorNavigationLocation(this, fEditor, true);
	}
	public void newPage(int newPage) {
		fEditor.newPage(newPage);
	}
	/**
	 * Selects the count-th pre-order match under the named top item; when there are fewer matches,
	 * the current selection is left as it is.
	 */
	private void restoreSelection(SyntheticSelection ss) {
		Item top = findElement(ss.elementName);
		if(top == null)
			return;
		List found = new ArrayList();
		findSelection(top, ss, found);
		if(ss.count >= 0 && ss.count < found.size())
			select((Item)found.get(ss.count));
	}

	/** The items like ss (kind and name) in the tree of parent, in pre-order. */
	private void findSelection(Item parent, SyntheticSelection ss, List found) {
		Model model = (Model)fItemToModel.get(parent);
		if(model.kind == ss.kind && Objects.equals(model.name, ss.name))
			found.add(parent);
		for(Iterator i = parent.getChildren().iterator(); i.hasNext();)
			findSelection((Item)i.next(), ss, found);
	}

	/** The selection as the top item's name and which item of its kind and name it is. */
	private SyntheticSelection getSelection(Item selected) {
		if(selected == null)
			return null;
		Item top = getTopParent(selected);
		Model model = (Model)fItemToModel.get(top);
		SyntheticSelection ss = new SyntheticSelection();
		ss.elementName = model.kind == Model.PENTITY ? "%" + model.name : model.name;
		model = (Model)fItemToModel.get(selected);
		ss.kind = model.kind;
		ss.name = model.name;
		List found = new ArrayList();
		findSelection(top, ss, found);
		ss.count = found.indexOf(selected);
		return ss;
	}

	private Item getTopParent(Item item) {
		while(item.getParent() != null)
			item = item.getParent();
		return item;
	}
	/**
	 * Locates an item by its top item's name plus the count-th item of a given kind and name below
	 * it; this survives edits that shift positions.
	 */
	private static class SyntheticSelection {
		String elementName;
		int kind;
		String name;
		int count;

		SyntheticSelection() {
		}
	}

	/**
	 * One level of a selection path: the item and its index among its siblings.
	 */
	private static class ItemWrapper {
		public int position;
		public Item item;

		ItemWrapper(Item item, int position) {
			this.item = item;
			this.position = position;
		}
	}

	/**
	 * One level of a selection stored for navigation history: name, sibling index and model kind,
	 * holding no reference to items of a particular parse.
	 */
	public static class MementoItem {
		public String name;
		public int position;
		public int modelKind;

		public MementoItem() {
		}
	}


	

}
