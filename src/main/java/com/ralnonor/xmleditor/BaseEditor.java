/*
 * Provides shared behaviour for the plugin's XML-family text editors on top of TextEditor, leaving
 * parsing, outlines, cursor stepping and document providers to subclasses. Edits reach
 * documentChanged through the DL and DPL listeners, and that method updates the outline tree,
 * debounces an outline refresh on a short-lived thread, shifts the watch position, notifies the
 * resource and dependency managers, calls the subclass and schedules background validation.
 * Validation snapshots are guarded by fValidateObject and outline refreshes by fUpdater, and their
 * results return to the UI thread through Display.asyncExec. Static registries track live editors
 * and the editor owning each document, and helper methods cover tab arithmetic, block shifting,
 * selection stepping, save-as and opening other resources by URI.
 */
package com.ralnonor.xmleditor;

import com.ralnonor.util.Local;
import com.ralnonor.util.Misc;
import com.ralnonor.walker.EmptyWalker;
import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xml.io.DefaultDocumentReaderFactory;
import com.ralnonor.xml.io.Encoding;
import com.ralnonor.xml.schema.IExternalEntity;
import com.ralnonor.xml.schema.UnknownPublicIdentifierException;
import com.ralnonor.xml.schema.impl.ExternalEntity;
import com.ralnonor.xmleditor.actions.ActionUtils;
import com.ralnonor.xmleditor.actions.DefinitionTarget;
import com.ralnonor.xmleditor.actions.DependencyManager;
import com.ralnonor.xmleditor.actions.EditorActionDelegate;
import com.ralnonor.xmleditor.actions.GenerateXMLAction;
import com.ralnonor.xmleditor.actions.OkDialog;
import com.ralnonor.xmleditor.actions.Storage;
import com.ralnonor.xmleditor.actions.VersionAction;
import com.ralnonor.xmleditor.design.DesignEditor;
import com.ralnonor.xmleditor.partition.XMLNode;
import com.ralnonor.xmleditor.properties.IFilePropertyChangeListener;
import com.ralnonor.xmleditor.properties.PropertyChangeManager;
import com.ralnonor.xmleditor.resources.ResourceWatcher;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;
import com.ralnonor.xmleditor.resources.XMLResourceManager;
import com.ralnonor.xmleditor.validate.XMLValidationShell;
import com.ralnonor.xmleditor.wizards.WizardUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IDocumentPartitioningListener;
import org.eclipse.jface.text.IDocumentPartitioningListenerExtension;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IKeyBindingService;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.editors.text.FileDocumentProvider;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.IEditorStatusLine;
import org.eclipse.ui.texteditor.IStatusField;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * Subclasses supply the environment, document provider, viewer configuration, outline page and
 * tree, node lookup and the left/right stepping rules through the abstract methods below. The
 * constructor registers the instance with the environment, the editor registry, both preference
 * stores and the property change manager, and dispose removes each of those registrations again.
 */
public abstract class BaseEditor
   extends TextEditor
   implements IPropertyChangeListener, ResourceWatcher, IFilePropertyChangeListener, IUndoManagerListener,
              IAdaptable
{
   private GotoDesignAction       fGotoDesignAction;
   private DesignEditor           fDesignEditor;
   private boolean                fPro; // Prompt for a PRO license and close the editor when set.
   /**
    * Shared by every editor instance, created lazily by addSelectListener and read or changed only
    * while holding the BaseEditor.class monitor.
    */
   private static LinkedList      fSelectListeners;
   /**
    * Set while a SelectNotify runnable is queued on the display, so a burst of selection events
    * posts one notification pass; SelectNotify.run clears it when the pass ends.
    */
   private boolean                fNotifyingSelectListeners;
   private OpenUriAction          fOpenUriAction;
   /**
    * True while a whole-document reparse runs from createPartControl or doSetInput;
    * documentChanged checks it to skip telling the dependency manager about what is only an
    * initial load.
    */
   private boolean                fInitializingDocument;
   private GenerateXMLAction      fGenerateXMLAction;
   /**
    * Driven by undoManagerChanged and read through isInUndoRedo, so subclasses can tell undo or
    * redo edits apart from typing.
    */
   private boolean                fInUndoRedo;
   private OpenSchemaAction       fOpenSchemaAction;

   private GotoDefinitionAction   fGotoDefinitionAction;
   private static boolean         fTextOutline; // Include text blocks in outlines.
   private boolean                fFlowShort;   // Auto-flow short lines.
   private boolean                fFlowLong;    // Auto-flow long lines.
   protected int                  fWrapMax;     // Wrap margin when line wrapping/flowing.
   private Object                 fPropertyListener;
   /**
    * Counts resource-change callbacks received since the last focus; checkDeferredUpdate turns any
    * positive count into one revalidation and resets it to zero.
    */
   private int                    fDeferredUpdate             = 0;

   // Stuff to manage validation asynchronously from the user interface.
   private int                    fValidateDelay;               // Defer validation.
   /**
    * Absolute time in milliseconds before which the validation thread keeps waiting; every
    * doDelayedValidate call moves it to now plus the delay, so validation starts only after a
    * quiet period. getMod also reports it for open editors.
    */
   private long                   fValidateTime;
   /**
    * Modification stamp captured with the latest snapshot and handed to
    * backgroundHandleDependencies after each background pass.
    */
   private long                   fValidateModStamp;
   /**
    * Monitor for fChange, fValidateInProgress and all the fValidate snapshot fields, and the
    * object the validation thread waits on until its deadline.
    */
   private Object                 fValidateObject             = new Object();
   /**
    * The fChange value whose snapshot the current background pass is validating; compared with
    * fChange afterwards to detect edits made during the pass.
    */
   private int                    fValidatingChange;
   /**
    * Guarantees one validation thread per editor at a time; set when the thread starts and cleared
    * by that thread just before it exits.
    */
   private boolean                fValidateInProgress;
   /**
    * Incremented by every doDelayedValidate call, so any difference from fValidatingChange means
    * the text changed after the snapshot was taken.
    */
   private int                    fChange;

   // Auto-validation controls.
   private boolean                fValidateOnChange;            // Auto-validate on editor changes.

   /**
    * An offset subclasses register through setWatchPos or getWatchPos; updateWatchPos keeps it
    * pointing at the same text as edits insert or delete before it.
    */
   private int                    fWatchPos;

   protected IEditorEnvironment   fEnv;                         // Manage the editor environment.
   protected BaseContentOutlinePage fOutlinePage;
   protected  static boolean      fAttrOutline;                 // Outlines should include attributes.

   // Track resources associated with this editor.
   protected final ResourceWatcherCallback fResourceCallback  = new ResourceWatcherCallback( this);

   // Manage tabs in the editor.
   protected boolean              fSpacesForTabs              = false;  // True to use spaces for tabs.
   /**
    * Holds tab-width spaces while spaces-for-tabs is on and null otherwise once setSpacesForTabs
    * has run, so read it only after checking fSpacesForTabs.
    */
   protected String               fTabSpaces                  = "";
   protected int                  fTabWidth;

   /**
    * Every live editor, added in the constructor and removed in dispose; findBaseEditor and the
    * constructor and dispose hold this list's monitor while using it.
    */
   private static final LinkedList fEditors                   = new LinkedList();
   /**
    * Starts as an EmptyWalker so getWalker callers get a non-null result before the first
    * validation; EndValidate replaces it with the walker produced by a finished pass.
    */
   protected IWalker              fWalker                     = new EmptyWalker();
   private DTDParams              fValidateDTDParams;

   /**
    * These snapshot fields are written by doDelayedValidate on the UI thread and copied into
    * locals by the validation thread, both under fValidateObject, so the thread validates one
    * consistent view of the document.
    */
   private int                    fValidateEditorKind;
   private String                 fValidateUrl;
   private String                 fValidateText;
   private String                 fValidateEncoding;
   private IOutlineTree           fValidateTree;
   private String                 fDoctypeContents;

   protected PartListener         fPartListener               = new PartListener();
   protected final static int     MOUSE_UP                    = 0;
   protected final static int     KEY_UP                      = 1;
   protected PositionListener     fPositionListener           = new PositionListener( this);
   /**
    * One static scratch key reused by every PositionListener.keyReleased call to test fCursorKeys
    * without allocating; it is overwritten on each key release.
    */
   protected static Key           fMatchKey                   = new Key( 0,0,0);
   /**
    * Arrow and page keys with no character and no modifiers; releasing one of these moves the
    * caret, so it triggers outline and select-listener updates.
    */
   protected HashSet              fCursorKeys                 = new HashSet();
   /**
    * True while an outline refresh is pending or running, and also while updateOutlineSelection
    * changes the outline selection; updateContentOutline starts no new delay thread while it is
    * set.
    */
   protected boolean              fUpdating;
   protected ContentOutlineDelay  fUpdateDelay                = new ContentOutlineDelay();
   /**
    * Deadline for the pending outline refresh, pushed to now plus UPDATE_DELAY by every
    * updateContentOutline call, so rapid edits collapse into one refresh.
    */
   protected long                 fUpdateWakeup;
   protected Display              fDisplay;
   protected final static long    UPDATE_DELAY                = 500;  // Milliseconds
   /**
    * Document offset handed to the outline page's update; only the call that starts a delay thread
    * sets it.
    */
   protected int                  fTreeOffset;

   /**
    * Timing of outline refreshes kept by ContentOutlineUpdater: begin and end of the latest run,
    * number of runs, total and average duration in milliseconds.
    */
   protected long                 begUpdate                   =0;
   protected long                 endUpdate                   =0;
   protected long                 cntUpdate                   =0;
   protected long                 aveUpdate                   =0;
   protected long                 cumUpdate                   =0;
   protected ContentOutlineUpdater fUpdater                   = new ContentOutlineUpdater();

   /**
    * Set around setOutlineSelection and resetHighlightRange so the PositionListener does not send
    * a selection that came from the outline back to the outline.
    */
   protected boolean              fReset; // Ignore selection events.

   protected DPL                  fPartitionListener          = new DPL();
   protected DL                   fDocListener                = new DL();

   /**
    * Counts document-about-to-change events received by DL.
    */
   protected long                 cntChange                   =0;

   protected IEditorInput         fInput;
   /**
    * Maps each document to the editor that set it as input, maintained by doSetInput; unlike
    * fEditors it is accessed without a lock.
    */
   protected static HashMap       fDocumentEditors            = new HashMap();

   /**
    * Parse states stored through setParseState; updateStatusField turns each into the text shown
    * in the "Parsing" status field, and values outside this set show the inherited error label.
    */
   public static final int        PARSE_NONE        = 0;
   public static final int        PARSING_DTD       = 1;
   public static final int        PARSING_SCHEMA    = 2;
   public static final int        PARSING_RNG_SCHEMA= 3;
   public static final int        PARSED_DTD        = 4;
   public static final int        PARSED_SCHEMA     = 5;
   public static final int        PARSED_RNG_SCHEMA = 6;
   public static final int        PARSE_DTD_FAILED  = 7;
   public static final int        PARSE_XSD_FAILED  = 8;
   public static final int        PARSE_RNG_FAILED  = 9;
   public static final int        PARSING_AUTO      = 10;
   public static final int        PARSED_AUTO       = 11;
   public static final int        PARSE_AUTO_FAILED = 12;
   

   private int                    fParseState;

   private XMLVerifyListener      fVerifyListener             = new XMLVerifyListener();
   private SelectNotify           fSelectNotify               = new SelectNotify();
   private TextSelectionListener  fSelectionListener          = new TextSelectionListener();


   /**
    * The order matters: the subclass's setEditorEnvironment must assign fEnv before connect is
    * called on it, and because Java runs this before the subclass's field initializers, that
    * override cannot rely on the subclass's own initialized fields.
    */
   public BaseEditor( boolean isPro)
   {
      super();
      fCursorKeys.add( new Key( 0, SWT.ARROW_DOWN, 0));
      fCursorKeys.add( new Key( 0, SWT.ARROW_UP, 0));
      fCursorKeys.add( new Key( 0, SWT.ARROW_LEFT, 0));
      fCursorKeys.add( new Key( 0, SWT.ARROW_RIGHT, 0));
      fCursorKeys.add( new Key( 0, SWT.PAGE_DOWN, 0));
      fCursorKeys.add( new Key( 0, SWT.PAGE_UP, 0));
      fPro = isPro;
      setEditorEnvironment();
      // Registers this editor with the environment; dispose calls disconnect on it.
      fEnv.connect( this);
      synchronized( fEditors)
      {
         fEditors.add( this);
      }
      // The editor's own store and the plugin store may be one object; the second listener is
      // added only when they differ, so each preference change is delivered once per store.
      getPreferenceStore().addPropertyChangeListener( this);
      IPreferenceStore store = XMLPlugin.getDefault().getPreferenceStore();
      if ( store != getPreferenceStore())
      {
         store.addPropertyChangeListener( this);
      }
      // Reads the plugin store, not the editor's store, so every preference-backed field reflects
      // the plugin's settings from the start.
      initializePreferenceVariables( store);
      setSourceViewerConfiguration( createSourceViewerConfiguration( fEnv,
                         store.getInt( "com.ralnonor.xmleditor.tabwidth")));
      // fOutlinePage is still null here, so these calls only set the static flags without
      // refreshing an outline.
      setAttrOutline( store);
      setTextOutline( store);
      PropertyChangeManager.getSingletonManager().addPropertyChangeListener( this, this);
   }

   /**
    * Answers this editor only when asked for BaseEditor itself; getAdapter uses it after the
    * outline check and before falling back to the inherited adapters.
    */
   public Object getAdaptable( Class adapter)
   {
      if( adapter == BaseEditor.class)
      {
         return this;
      }
      return null;
   }
   
   /**
    * Besides building the viewer, hooks the undo manager when it is a NotifyingUndoManager so
    * undoManagerChanged is called, and listens to widget selection so selection changes reach the
    * select listeners.
    */
   protected ISourceViewer createSourceViewer(  Composite parent, IVerticalRuler ruler, int styles)
   {
      ISourceViewer viewer = super.createSourceViewer( parent, ruler, styles);
      IUndoManager undoManager = getUndoManager( viewer);
      if( undoManager instanceof NotifyingUndoManager )
      {
         ((NotifyingUndoManager)undoManager).addUndoManagerListener( this);
      }   
      StyledText text = viewer.getTextWidget();
      if( text != null)
      {
         text.addSelectionListener( fSelectionListener);
      }   
      return viewer;
   }  
   
   /**
    * Reason codes 0 and 1 set the undo/redo flag, 2 and 3 clear it, and any other code leaves it
    * unchanged.
    */
   public void undoManagerChanged( int reason)
   {
      if( reason == 1 || reason == 0)
      {
         fInUndoRedo = true;
      }
      else if( reason == 3 || reason == 2)
      {
         fInUndoRedo = false;
      }
   }  
   
   /**
    * <p>Answer a value to indicate if this editor is modifying itself in response to an
    * undo or redo request.</p>
    */
   protected boolean isInUndoRedo()
   {
      return fInUndoRedo;
   }
   
   /**
    * The editor's own key binding scope comes before the standard text editor scope in the array.
    */
   protected void initializeKeyBindingScopes()
   {
      super.initializeKeyBindingScopes();
      setKeyBindingScopes( new String[] { "com.ralnonor.xmleditor.scope", "org.eclipse.ui.textEditorScope"});
   }

   private IUndoManager getUndoManager()
   {
      return getUndoManager( getViewer());
   }

   /**
    * Returns null when the viewer is missing or the configuration is not a
    * BaseSourceViewerConfiguration, because only that configuration hands out an undo manager
    * here.
    */
   private IUndoManager getUndoManager( ISourceViewer viewer)
   {
      SourceViewerConfiguration cfg = getSourceViewerConfiguration();
      if( viewer == null || !(cfg instanceof BaseSourceViewerConfiguration))
      {
         return null;
      }
      return ((BaseSourceViewerConfiguration)cfg).getUndoManager( viewer);
   }

   /**
    * Starts grouping subsequent edits into one undo step; does nothing when no undo manager is
    * available. Pair it with endCompoundChange.
    */
   public void beginCompoundChange()
   {
      IUndoManager mgr = getUndoManager();
      if( mgr != null)
      {
         mgr.beginCompoundChange();
      }
   }

   /**
    * Opens a compound change directly on the undo manager without the null check done by
    * beginCompoundChange, so it requires a viewer and a BaseSourceViewerConfiguration.
    */
   public void convertToCompoundChange()
   {
      getUndoManager().beginCompoundChange();;
   }

   /**
    * Closes the group opened by beginCompoundChange; does nothing when no undo manager is
    * available.
    */
   public void endCompoundChange()
   {
      IUndoManager mgr = getUndoManager();
      if( mgr != null)
      {
         mgr.endCompoundChange();
      }
   }

   /*
    * Configure input for tab-indentation support.
    */
   private void setSpacesForTabs( IPreferenceStore store)
   {
      fSpacesForTabs = store.getBoolean( "com.ralnonor.xmleditor.spaces");
      fTabWidth = store.getInt( "com.ralnonor.xmleditor.tabwidth");
      if( fTabWidth <= 0) fTabWidth = 4;
      if( fSpacesForTabs)
      {
         StringBuffer buf = new StringBuffer();
         for( int i=0; i<fTabWidth; i++)
         {
            buf.append( ' ');
         }
         fTabSpaces = buf.toString();
      }
      else
      {
         // With real tabs the spaces string is cleared; getTab and computeWS consult
         // fSpacesForTabs before using it.
         fTabSpaces = null;
      }
   }

   /**
    * Answer the tab specification (spaces or tab) used by this application.
    */
   public String getSpacesForTabs()
   {
      return fTabSpaces;
   }

   /**
    * Answer the tab width used by this application.
    */
   public int getTabWidth()
   {
      return fTabWidth;
   }

   /**
    * Answer the string used for tabs in the editor.
    */
   public String getTab()
   {
      // Either the configured run of spaces or a single tab character, matching what insertTab
      // inserts.
      if( fSpacesForTabs)
      {
         return fTabSpaces;
      }
      return "\t";
   }

   /**
    * Re-renders a whitespace prefix in the current tab style with the same visual width; for
    * example with width 4 and tabs in use, "  \t  " measures 6 columns and becomes a tab plus two
    * spaces.
    */
   public String convertTabs( String str)
   {
      return outputLeadingSpaces( countLeadingSpaces( str));
   }

   /**
    * Add a tab
    */
   public String addTab( String str)
   {
      // Moves to the next tab stop strictly past the current width: with width 4, 6 columns become
      // 8 and 8 columns become 12, then the width is rendered in the current tab style.
      int len = countLeadingSpaces( str);
      len = ((len + fTabWidth) / fTabWidth) * fTabWidth;
      return outputLeadingSpaces( len);
   }

   /**
    * Counts every space and tab in the string, not only leading ones, so callers pass just the
    * whitespace prefix; other characters are skipped without stopping the count.
    */
   private int countLeadingSpaces( String str)
   {
      int count = 0;
      int n = str.length();
      for( int i=0; i<n; i++)
      {
         char ch = str.charAt( i);
         if( ch == '\t')
         {
            // A tab advances to the next multiple of the tab width: with width 4, a count of 5
            // becomes 8 and a count of 4 also becomes 8.
            count = ((count + fTabWidth) / fTabWidth) * fTabWidth;
         }
         else if( ch == ' ')
         {
            count ++;
         }
      }
      return count;
   }

   /**
    * Emits whole tab units through getTab while at least one full width remains, then pads with
    * spaces; with width 4 and tabs in use, 10 columns give two tabs and two spaces. Zero or
    * negative lengths give an empty string.
    */
   private String outputLeadingSpaces( int len)
   {
      String tab = getTab();
      StringBuffer buf = new StringBuffer();
      while( len > 0)
      {
         if( len < fTabWidth)
         {
            while( len-- > 0)
            {
               buf.append( ' ');
            }
         }
         else
         {
            buf.append( tab);
            len -= fTabWidth;
         }
      }
      return buf.toString();
   }

   /**
    * Loads the validation, wrap, tab and flow settings in one go; propertyChange later updates
    * each of them individually as preferences change.
    */
   protected void initializePreferenceVariables( IPreferenceStore store)
   {
      fValidateOnChange = store.getBoolean( "com.ralnonor.xmleditor.validateonchange");
      fValidateDelay = store.getInt( XMLConstants.ID_VALIDATE_DELAY);
      fWrapMax = store.getInt( "com.ralnonor.xmleditor.wrapmax");
      setSpacesForTabs( store);
      fFlowLong = store.getBoolean( "com.ralnonor.xmleditor.flowlong");
      fFlowShort = store.getBoolean( "com.ralnonor.xmleditor.flowshort");
   }

   /**
    * Must assign fEnv, because the constructor calls fEnv.connect right after this returns.
    */
   protected abstract void setEditorEnvironment();

   /**
    * Called by createPartControl when the current provider is neither recognised by isMyProvider
    * nor a TextFileDocumentProvider.
    */
   protected abstract FileDocumentProvider createDocumentProvider();

   protected abstract BaseSourceViewerConfiguration createSourceViewerConfiguration( IEditorEnvironment env,
            int tabwidth);

   /**
    * Override method to create appropriate outline page.
    */
   protected abstract BaseContentOutlinePage createContentOutlinePage();

   /**
    * Answer the outline for this editor.
    */
   public abstract IOutlineTree getOutlineTree();

   /**
    * Validate the document contents.
    */
   protected void checkValidate( boolean reverted)
   {
      if( fEnv.getStore().getBoolean( "com.ralnonor.xmleditor.validateonsave"))
      {
         XMLValidationShell shell = new XMLValidationShell( this);
         if( reverted)
         {
            // If reverted, clear out old markers but don't validate reverted text.
            shell.clear( false);
         }
         else
         {
            shell.validate();
            backgroundHandleDependencies( getModStamp());
         }
      }
   }

   protected abstract void backgroundHandleDependencies( long modStamp);

   protected abstract void updateContentAssist();

   /**
    * Return the document offset one step right or left of the given offset; the selection and tab
    * helpers compare the result with the starting offset to detect that no step was possible.
    */
   protected abstract int posRight( IDocument document, int off);

   protected abstract int posLeft( IDocument document, int off);

   /**
    * Answer the kind of content in this editor.
    */
   public abstract int getEditorKind();

   /**
    * Answer the editor ID.
    */
   public abstract String getEditorId();

   /**
    * Undoes the registrations made by the constructor and createPartControl, detaches the outline
    * input, stops resource watching, clears this editor's validation markers and releases the
    * open-definition action slot before the inherited dispose runs.
    */
   public void dispose()
   {
      fEnv.disconnect( this);
      synchronized( fEditors)
      {
         fEditors.remove( this);
      }
      getPreferenceStore().removePropertyChangeListener( this);
      IPreferenceStore store = XMLPlugin.getDefault().getPreferenceStore();
      if( store != getPreferenceStore())
      {
         store.removePropertyChangeListener( this);
      }
      PropertyChangeManager.getSingletonManager().removePropertyChangeListener( this);
      if( fOutlinePage != null)
      {
         setOutlineInput( null);
      }
      IWorkbenchPartSite site = getSite();
      if( site != null)
      {
         site.getPage().removePartListener( fPartListener);
      }
      ISourceViewer viewer = getSourceViewer();
      if( viewer != null)
      {
         StyledText text = viewer.getTextWidget();
         if( text != null)
         {
            text.removeMouseListener( fPositionListener);
            text.removeKeyListener( fPositionListener);
            text.removeVerifyKeyListener( fVerifyListener);
            text.removeSelectionListener( fSelectionListener);
         }
      }
      getSite().getPage().removePartListener( fPartListener);
      XMLResourceManager.getInstance().stopWatchingResources( this);
      new XMLValidationShell( this).clear( true);
      setAction( "com.ralnonor.xmleditor.open.editor", null);
      super.dispose();
   }

   /**
    * Every branch rereads the value from the plugin store whatever store fired the event.
    * Preferences not matched here are ignored.
    */
   public void propertyChange( PropertyChangeEvent event)
   {
      String prop = event.getProperty();
      IPreferenceStore store = XMLPlugin.getDefault().getPreferenceStore();
      if( prop.equals( "com.ralnonor.xmleditor.tabwidth"))
      {
         setSpacesForTabs( store);
         // A tab width change also updates the widget's tab stops, the configuration's width and
         // the indent prefixes of each content type, since those prefixes depend on the width.
         ISourceViewer viewer = getSourceViewer();
         if( viewer != null)
         {
            int tabWidth = store.getInt( "com.ralnonor.xmleditor.tabwidth");
            viewer.getTextWidget().setTabs( tabWidth);
            BaseSourceViewerConfiguration cfg =
                     (BaseSourceViewerConfiguration)getSourceViewerConfiguration();
            cfg.setTabWidth( tabWidth);
            // Reset the indent prefixes for each configured content type.
            String types[] = cfg.getConfiguredContentTypes( viewer);
            for( int i=0; i<types.length; i++)
            {
               String prefixes[] = cfg.getIndentPrefixes( viewer, types[i]);
               viewer.setIndentPrefixes( prefixes, types[i]);
            }
         }
      }
      else if( prop.equals( "com.ralnonor.xmleditor.showattr"))
      {
         setAttrOutline( store);
      }
      else if( prop.equals( "com.ralnonor.xmleditor.showtext"))
      {
         setTextOutline( store);
      }
      else if( prop.equals( "com.ralnonor.xmleditor.validateonchange"))
      {
         fValidateOnChange = store.getBoolean( "com.ralnonor.xmleditor.validateonchange");
      }
      else if( prop.equals( XMLConstants.ID_VALIDATE_DELAY))
      {
         fValidateDelay = store.getInt( XMLConstants.ID_VALIDATE_DELAY);
      }
      else if( prop.equals( "com.ralnonor.xmleditor.spaces"))
      {
         setSpacesForTabs( store);
      }
      else if( prop.equals( "com.ralnonor.xmleditor.wrapmax"))
      {
         fWrapMax = store.getInt( "com.ralnonor.xmleditor.wrapmax");
      }
      else if( prop.equals( "com.ralnonor.xmleditor.flowlong"))
      {
         fFlowLong = store.getBoolean( "com.ralnonor.xmleditor.flowlong");
      }
      else if( prop.equals( "com.ralnonor.xmleditor.flowshort"))
      {
         fFlowShort = store.getBoolean( "com.ralnonor.xmleditor.flowshort");
      }
      else if( prop.equals( "com.ralnonor.xmleditor.autoassist")||
               prop.equals( "com.ralnonor.xmleditor.assistdelay")||
               prop.equals( "com.ralnonor.xmleditor.autoinsert"))
      {
         ((BaseSourceViewerConfiguration)getSourceViewerConfiguration()).resetAssistant();
      }
   }

   public boolean getAutoFlowLong()
   {
      return fFlowLong;
   }

   public boolean getAutoFlowShort()
   {
      return fFlowShort;
   }

   /**
    * Answer the wrap margin used by this application.
    */
   public int getWrapMargin()
   {
      return fWrapMax;
   }

   protected boolean autoValidate()
   {
      return fValidateOnChange;
   }

   /**
    * Background validation runs when the user enabled auto-validation or when a subclass insists
    * through needValidate.
    */
   protected boolean validateOnChange()
   {
      if( !autoValidate() && !needValidate())
      {
         return false;
      }
      return true;
   }

   /**
    * Answer true if subclass wants change to be validated regardless of the user setting
    * to auto-validate.
    */
   protected boolean needValidate()
   {
      return false;
   }

   /**
    * Answer the current walker for this document.
    */
   public IWalker getWalker()
   {
      return fWalker;
   }

   protected void setWalker( IWalker walker)
   {
      fWalker = walker;
   }

   /**
    * Answer the delay in milliseconds between the end of a change and a validation
    * attempt
    */
   protected int validateDelay()
   {
      return fValidateDelay;
   }

   /**
    * Check for a validation request.
    */
   protected void checkValidate()
   {
      if( (getEditorInput() instanceof IFileEditorInput) &&
               (getEditorKind() == 0 || getEditorKind() == 1))
      {
         doDelayedValidate();
      }
   }

   /**
    * Answer the dtdParams that would be correct for validation if the document was
    * reparsed.
    */
   public abstract DTDParams getDTDParams();

   /**
    * Validate the document contents in a background thread once the validation delay
    * has passed without further changes.
    */
   private void doDelayedValidate()
   {

      synchronized( fValidateObject)
      {
         fChange++;
         fValidateTime = System.currentTimeMillis() + validateDelay();
         fValidateEditorKind = getEditorKind();
         fValidateUrl = getUrl();
         fValidateModStamp = getModStamp();
         fValidateText = getText();
         fValidateEncoding = getEncoding();
         fValidateTree = getOutlineTree();
         fValidateDTDParams = getDTDParams();
         // The outline tree from getOutlineTree must be non-null here, because its doctype
         // contents are read while the lock is held.
         fDoctypeContents = fValidateTree.getDoctypeContents( true);
         updateStatus( "Validating");
         // Starts a thread only when validation is wanted and none is running; otherwise the
         // running thread picks up the new snapshot on its next loop through the change check.
         if( validateOnChange() && !fValidateInProgress)
         {
            Thread t = new Thread( new Runnable()
            {
               public void run()
               {
                  try
                  {
                     while( true)
                     {
                        long now;
                        int kind;
                        String url;
                        String text;
                        String encoding;
                        IOutlineTree tree;
                        DTDParams dtdParams;
                        String doctype;
                        synchronized( fValidateObject)
                        {
                           // wait releases fValidateObject, so the UI thread can keep storing
                           // newer snapshots and deadlines while this thread sleeps; the loop
                           // rechecks the deadline after each wake-up.
                           while( (now = System.currentTimeMillis()) < fValidateTime)
                           {
                              fValidateObject.wait( fValidateTime - now);
                           }
                           // Records which change this pass covers before the lock is released for
                           // the slow validation that follows.
                           fValidatingChange = fChange;
                           kind = fValidateEditorKind;
                           url = fValidateUrl;
                           text = fValidateText;
                           encoding = fValidateEncoding;
                           tree = fValidateTree;
                           dtdParams = fValidateDTDParams;
                           doctype = fDoctypeContents;
                        }
                        // Validation and dependency handling run outside the lock, so the UI
                        // thread is not blocked by a long validation.
                        XMLValidationShell shell = new XMLValidationShell();
                        shell.backgroundValidate( kind, dtdParams, url, text, encoding, tree, doctype,
                                 fResourceCallback);
                        backgroundHandleDependencies( fValidateModStamp);
                        synchronized( fValidateObject)
                        {
                           // Validate again if the document changed meanwhile.
                           if( fValidatingChange != fChange)
                           {
                              // Loops back to wait for the newer deadline and validate the newer
                              // snapshot instead of reporting results that are already stale.
                              continue;
                           }
                           Display display = getDisplay();
                           if( display != null)
                           {
                              // Results are applied on the UI thread; when no display is available
                              // they are discarded.
                              display.asyncExec( new EndValidate( shell));
                           }
                           // Cleared while still holding the lock, so a doDelayedValidate call
                           // that follows sees the flag down and starts a fresh thread.
                           fValidateInProgress = false;
                           return;
                        }
                     }
                  }
                  catch( InterruptedException e)
                  {
                  }
               }
            });
            t.setName( "XML_validate_" + fValidatingChange);
            t.start();
            // Set after start but still inside the lock; the thread needs the same lock before it
            // can clear the flag, so it cannot clear it before it is set.
            fValidateInProgress = true;
         }

      }
   }

   /**
    * The workspace file's modification stamp, or 0 for inputs that are not workspace files.
    */
   public long getModStamp()
   {
      IEditorInput input = getEditorInput();
      if( input instanceof IFileEditorInput)
      {
         IFileEditorInput fileInput = (IFileEditorInput)input;
         return fileInput.getFile().getModificationStamp();
      }
      return 0;
   }

   /**
    * Runs on the UI thread after a background pass. It adopts the pass's walker when there is one,
    * shows errors only when auto-validation is on, so needValidate-only runs update silently, and
    * refreshes the validation status field, which then reads "Checked" because the in-progress
    * flag was already cleared.
    */
   private class EndValidate
            implements Runnable
   {
      private XMLValidationShell shell;

      public EndValidate( XMLValidationShell shell)
      {
         this.shell = shell;
      }

      public void run()
      {
         IWalker walker = shell.getWalker();
         if( walker != null)
         {
            setWalker( walker);
         }
         if( getDisplay() != null && autoValidate())
         {
            shell.showValidateErrors( BaseEditor.this);
            updateStatus( "Validating");
         }
      }
   }

   protected boolean isValidateInProgress()
   {
      synchronized( fValidateObject)
      {
         return fValidateInProgress;
      }
   }

   /**
    * Refresh status from anywhere.
    */
   protected void updateStatus( final String category)
   {
      asyncExec( new Runnable()
      {
         public void run()
         {
            updateStatusField( category);
         }
      });
   }

   /**
    * Answer the change count.
    */
   public long getCurrentChange()
   {
      return fChange;
   }

   /**
    * Converts the workspace file's filesystem location into a URL; returns null for other inputs,
    * and that null is also passed on to resource listeners.
    */
   public String getUrl()
   {
      IEditorInput input = getEditorInput();
      if( input instanceof IFileEditorInput)
      {
         IFileEditorInput fileInput = (IFileEditorInput)input;
         return Misc.absPathToUrl( fileInput.getFile().getLocation().toOSString());
      }
      return null;
   }

   /**
    * Answer the document text.
    */
   public String getText()
   {
      ISourceViewer viewer = getViewer();
      if( viewer != null)
      {
         IDocument doc = viewer.getDocument();
         if( doc != null)
         {
            return doc.get();
         }
      }
      return "";
   }

   /**
    * Asks the document provider when it implements IEncodingProvider, otherwise assumes UTF-8.
    */
   public String getEncoding()
   {
      IDocumentProvider docProvider = getDocumentProvider();
      if( docProvider instanceof IEncodingProvider)
      {
         return ((IEncodingProvider)docProvider).getEncoding( getInput(), getDocument());
      }
      return "UTF-8";
   }

   /**
    * Adjust current text outline preferences.
    */
   private void setTextOutline( IPreferenceStore store)
   {
      fTextOutline = store.getBoolean( "com.ralnonor.xmleditor.showtext");
      if( fOutlinePage != null)
      {
         fOutlinePage.refresh();
      }
   }

   public static boolean getTextOutline()
   {
      return fTextOutline;
   }

   /**
    * Adjust current attr outline preferences.
    */
   protected void setAttrOutline( IPreferenceStore store)
   {
      fAttrOutline = store.getBoolean( "com.ralnonor.xmleditor.showattr");
      if( fOutlinePage != null)
      {
         fOutlinePage.refresh();
      }
   }

   public static boolean getAttrOutline()
   {
      return fAttrOutline;
   }

   /**
    * Overrides the inherited hook with an empty body, so the base editor installs no encoding
    * support; the encoding is set through the two encoding methods below when the provider is set
    * and before each save.
    */
   protected void installEncodingSupport()
   {
      /* do nothing */}

   /**
    * The encoding is settled before the inherited save-as writes the file. The outline input is
    * reset only when outline syncing is off, since with syncing on the outline already follows the
    * edits.
    */
   public void doSaveAs()
   {
      fixEncoding();
      super.doSaveAs();
      if( !XMLPlugin.getDefault().getSyncOutline())
      {
         if( fOutlinePage != null)
         {
            setOutlineInput( getEditorInput());
         }
      }
   }

   protected void fixEncoding()
   {
      fixEncoding( getDocumentProvider(), getDocument());
   }

   /**
    * Asks the plugin's encoding handler for the input's encoding, normalises it and stores it in
    * the provider. When no document is passed, as from setDocumentProvider, and the normalised
    * encoding differs from the provider's previous one, the document is reloaded so its text is
    * decoded with the new encoding; during a save a document is passed and unsaved edits are not
    * reloaded.
    */
   protected void fixEncoding( IDocumentProvider provider, IDocument doc)
   {
      if( provider != null && provider instanceof TextFileDocumentProvider)
      {
         TextFileDocumentProvider documentProvider = (TextFileDocumentProvider)provider;
         IEditorInput input = getEditorInput();
         String encoding = XMLPlugin.getEncodingHandler().getEncoding( input, doc);
         String origEncoding = documentProvider.getEncoding( input);
         encoding = Encoding.getStandardEquivalent( encoding);
         documentProvider.setEncoding( input, encoding);
         if( doc == null && !encoding.equals( Encoding.getStandardEquivalent( origEncoding)))
         {
            try
            {
               documentProvider.resetDocument( input);
            }
            catch( CoreException e)
            {
               XMLPlugin.log( e);
            }
         }
      }
   }

   /*
    * @see AbstractTextEditor#setDocumentProvider(IEditorInput)
    */
   protected void setDocumentProvider( IEditorInput input)
   {
      super.setDocumentProvider( input);
      IDocumentProvider docProvider = getDocumentProvider();
      if( docProvider != null && (docProvider instanceof TextFileDocumentProvider))
      {
         try
         {
            docProvider.connect( input);
            fixEncoding( docProvider, null);
         }
         catch( CoreException e)
         {
            XMLPlugin.log( e);
         }
      }
   }

   /**
    * The encoding is settled before writing, and on-save validation runs after the write so it
    * sees the file's new modification stamp.
    */
   public void doSave( IProgressMonitor progressMonitor)
   {
      fixEncoding();
      super.doSave( progressMonitor);
      if( !XMLPlugin.getDefault().getSyncOutline())
      {
         if( fOutlinePage != null)
         {
            setOutlineInput( getEditorInput());
         }
      }
      checkValidate( false);
   }

   /**
    * @see org.eclipse.ui.texteditor.AbstractTextEditor#doRevertToSaved()
    */
   public void doRevertToSaved()
   {
      super.doRevertToSaved();
      if( !XMLPlugin.getDefault().getSyncOutline())
      {
         if( fOutlinePage != null)
         {
            setOutlineInput( getEditorInput());
         }
      }
      checkValidate( true);
   }

   /**
    * @see org.eclipse.ui.texteditor.AbstractTextEditor#createPartControl(org.eclipse.swt.widgets.Composite)
    */
   public void createPartControl( Composite parent)
   {
      super.createPartControl( parent);
      StyledText text = getSourceViewer().getTextWidget();
      text.addMouseListener( fPositionListener);
      text.addKeyListener( fPositionListener);
      text.addVerifyKeyListener( fVerifyListener);
      text.setTabs( XMLPlugin.getDefault().getPreferenceStore().getInt(
               "com.ralnonor.xmleditor.tabwidth"));
      IDocumentProvider docProvider = getDocumentProvider();
      IDocument doc = getSourceViewer().getDocument();
      // A provider that is neither recognised by isMyProvider nor a TextFileDocumentProvider is
      // replaced by one from createDocumentProvider, connected to the current input.
      if( doc != null && (docProvider == null
        || (!isMyProvider( docProvider) && !(docProvider instanceof TextFileDocumentProvider))))
      {
         docProvider = createDocumentProvider();
         try
         {
            docProvider.connect( getEditorInput());
            setDocumentProvider( docProvider);
         }
         catch( CoreException e)
         {
            XMLPlugin.log( e);
         }
      }
      if( doc != null)
      {
         try
         {
            // The full reparse is marked as initialization so documentChanged skips the dependency
            // manager; the finally block lowers the flag even if the reparse throws.
            fInitializingDocument = true;
            IDocumentPartitioner partitioner = doc.getDocumentPartitioner();
            // The subclass makes sure the document has a suitable partitioner first, because
            // documentChanged reads that partitioner's position category.
            checkPartitioner( doc, partitioner);
            documentChanged( doc, 0, doc.getLength(), 0, true);
         }
         finally
         {
            fInitializingDocument = false;
         }
      }
      getSite().getPage().addPartListener( fPartListener);
      IKeyBindingService kbs = getEditorSite().getKeyBindingService();
      IEditorActionBarContributor contributor = getEditorSite().getActionBarContributor();
      if( contributor instanceof XMLActionContributor)
      {
         XMLActionContributor contrib = (XMLActionContributor)contributor;
         kbs.registerAction( contrib.getOpenDeclarationAction());
      }
      // For PRO-only editors a separate thread waits one second, then on the UI thread shows a
      // reminder, prompts for a license and closes this editor without saving. The wait is on the
      // Runnable's own monitor, which nothing else notifies, so only the timeout ends it.
      if( fPro)
      {
         final Display display =
                  XMLPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell().getDisplay();
         new Thread( new Runnable()
         {
            public void run()
            {
               synchronized( this)
               {
                  try
                  {
                     wait( 1000);
                  }
                  catch( InterruptedException e)
                  {
                  }
               }
               display.asyncExec( new Runnable()
               {
                  public void run()
                  {
                     new OkDialog( "License Reminder", "Sorry, this feature requires a PRO license.").open();
                     VersionAction.promptForLicense();
                     XMLPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().closeEditor(
                              BaseEditor.this, false);
                  }
               });
            }
         }).start();
      }
   }

   protected abstract boolean isMyProvider( IDocumentProvider docProvider);

   protected abstract void checkPartitioner( IDocument doc, IDocumentPartitioner partitioner);

   /**
    * Make sure that any listeners or inputs are properly updated when the user wants to
    * see the outline view.
    */
   protected void outlineStateChanged()
   {
      if( fOutlinePage != null && fOutlinePage.isVisible())
      {
         fOutlinePage.setInput( getEditorInput(), getOutlineTree());
      }
   }

   /**
    * Returns early when syncing is off or the outline page exists but is hidden. It uses
    * Display.getCurrent, so it must be called on the UI thread. fUpdating is raised during
    * changeSelection, so updateContentOutline calls made meanwhile start no refresh.
    */
   protected void updateOutlineSelection()
   {
      // If auto-synch is on, then don't update unless outline page is visible.
      if( !XMLPlugin.getDefault().getSyncOutline() || (fOutlinePage != null && !fOutlinePage.isVisible()))
      {
         return;
      }
      Display.getCurrent().asyncExec( new Runnable()
      {
         public void run()
         {
            fUpdating = true;
            try
            {
               if( fOutlinePage != null)
               {
                  fOutlinePage.changeSelection();
               }
            }
            finally
            {
               fUpdating = false;
            }
         }
      });
   }

   /**
    * Update the document outline using a delayed update thread.
    */
   protected void updateContentOutline(final int treeOffset)
   {
      // If auto-synch is on, then don't update unless outline page is visible.
      if( !XMLPlugin.getDefault().getSyncOutline() || (fOutlinePage != null && !fOutlinePage.isVisible()))
      {
         return;
      }
      synchronized( fUpdater)
      {
         fUpdateWakeup = System.currentTimeMillis() + UPDATE_DELAY;
         if( fUpdating || fOutlinePage == null)
         {
            return;
         }
         else
         {
            fUpdating = true;
         }
         fTreeOffset = treeOffset;
         if( fDisplay == null)
         {
            fDisplay = getSourceViewer().getTextWidget().getDisplay();
         }
         Thread t =
                  new Thread( fUpdateDelay);
         // Halfway between the current priority and the minimum; for example a normal priority of
         // 5 becomes 3, so the delay thread yields to the UI.
         t.setPriority( (Thread.currentThread().getPriority() + 1) / 2);
         t.setName( "ContentOutlineDelay");
         t.start();
      }
   }

   /**
    * Inform actions of a selection change.
    */
   private void updateActionSelections()
   {
      EditorActionDelegate.selectionChanged( this);
   }

   /**
    * Prefers the text widget's display and falls back to the active window's shell; returns null
    * when neither exists or the display is disposed, so callers must handle null.
    */
   protected Display getDisplay()
   {
      Display display = null;
      ISourceViewer viewer = getSourceViewer();
      if( viewer != null)
      {
         StyledText text = viewer.getTextWidget();
         if( text != null && !text.isDisposed())
         {
            display = text.getDisplay();
         }
      }
      if( display == null && XMLPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow() != null)
      {

         display =
                  XMLPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell().getDisplay();
      }
      if( display != null && !display.isDisposed())
      {
         return display;
      }
      return null;
   }

   protected void asyncExec( Runnable runnable)
   {
      Display display = getDisplay();
      if( display != null)
      {
         display.asyncExec( runnable);
      }
   }

   /**
    * Raises fReset so the position listener does not echo this selection back to the outline. When
    * the text widget already has focus nothing is activated, keeping the user's caret. Otherwise
    * the element name is searched in the first name-length plus 50 characters of the node: for a
    * node at 100 starting "<a:b" with qName "a:b", it selects offsets 101 to 104, and the
    * highlight range is then set without moving the cursor again.
    */
   public void setOutlineSelection( XMLNode node, boolean activate)
   {
      fReset = true;
      try
      {
         int off = node.getOffset();
         int len = node.getRange();
         boolean ignore = getSourceViewer().getTextWidget().isFocusControl();
         activate = activate && !ignore;
         if( activate)
         {
            String qName = node.getQName();
            if( qName.length() > 0)
            {
               try
               {
                  IDocument doc = getDocument();
                  String txt = doc.get( off, Math.min( qName.length() + 50, node.getLength()));
                  int i = txt.indexOf( qName);
                  if( i >= 0)
                  {
                     selectAndReveal( off + i, qName.length());
                     activate = false;
                  }
               }
               catch( BadLocationException e)
               {
                  XMLPlugin.log( e);
               }
            }
         }
         super.setHighlightRange( off, len, activate);
      }
      finally
      {
         fReset = false;
      }
   }

   /**
    * Looks the document up through the provider for the current input, so it requires a non-null
    * document provider.
    */
   public IDocument getDocument()
   {
      IDocumentProvider provider = getDocumentProvider();
      IEditorInput input = getEditorInput();
      return provider.getDocument( input);
   }

   public void resetHighlightRange()
   {
      fReset = true;
      try
      {
         super.resetHighlightRange();
      }
      finally
      {
         fReset = false;
      }
   }

   /**
    * The outline page is created on the first request and given the current input when one exists;
    * later requests return the same page until contentOutlinePageDisposed clears it.
    */
   public Object getAdapter( Class required)
   {
      if( IContentOutlinePage.class.equals( required))
      {
         if( fOutlinePage == null)
         {
            fOutlinePage = createContentOutlinePage();
            if( getEditorInput() != null)
            {
               setOutlineInput( getEditorInput());
            }
         }
         return fOutlinePage;
      }
      Object adaptable = getAdaptable( required);
      return adaptable != null ? adaptable : super.getAdapter( required);
   }

   /**
    * A null input also clears the tree; fOutlinePage must already exist.
    */
   protected void setOutlineInput( Object input)
   {
      fOutlinePage.setInput( input, input == null ? null : getOutlineTree());
   }

   /*
    * Notify contentOutlinePage of document changed event.
    */
   protected abstract void documentChanged( Position[] positions, IDocument doc, int offset, int newLen,
            int removedLen, boolean init);

   /**
    * The tree is updated first, so the outline refresh, the subclass handler and validation all
    * see the new structure. If the document lacks the partition position category, the whole
    * update, validation included, is skipped.
    */
   protected void documentChanged( IDocument doc, int offset, int newLen, int removedLen, boolean init)
   {
      Position[] positions;
      try
      {
         positions = doc.getPositions( "com.ralnonor.partition_category");
      }
      catch( BadPositionCategoryException e)
      {
         return;
      }
      IOutlineTree tree = getOutlineTree();
      tree.updateTree( doc, positions, offset);
      updateContentOutline( offset);
      updateWatchPos( offset, removedLen, newLen);
      updateResourceListeners();
      if( !fInitializingDocument)
      {
         updateDependencyManager(); // Keep dependencies up-to-date.
      }
      documentChanged( positions, doc, offset, newLen, removedLen, init);
      checkValidate(); // Auto-validate if necessary.
   }

   /**
    * Tell the dependency manager that this editor's file changed.
    */
   private void updateDependencyManager()
   {
      if( trackDependencies())
      {
         IFile file = getFile();
         if( file != null)
         {
            DependencyManager.getSingletonManager().resourceChanged( file);
         }
      }
   }

   /**
    * Provide an opportunity for subclasses to suppress dependency tracking.
    */
   protected boolean trackDependencies()
   {
      return true;
   }

   private void updateResourceListeners()
   {
      XMLResourceManager rm = XMLResourceManager.getInstance();
      rm.resourceChanged( getUrl());
   }

   /**
    * The old document is captured before the inherited call replaces it. On a document switch,
    * listeners and the registry entry move to the new document, parse parameters are reset, and
    * the new text is reparsed as initialization; when the viewer does not exist yet,
    * createPartControl does that reparse later.
    */
   protected void doSetInput( IEditorInput input) throws org.eclipse.core.runtime.CoreException
   {
      IDocument oldDoc = getDocumentProvider() == null ? null : getDocument();
      super.doSetInput( input);
      if( fOutlinePage != null)
      {
         setOutlineInput( input);
      }
      fInput = input;
      IDocument doc = getDocument();
      if( oldDoc != doc)
      {
         resetParseParams();
         if( oldDoc != null)
         {
            fDocumentEditors.remove( oldDoc);
            oldDoc.removeDocumentListener( fDocListener);
            oldDoc.removeDocumentPartitioningListener( fPartitionListener);
         }
         if( doc != null)
         {
            fDocumentEditors.put( doc, this);
            doc.addDocumentListener( fDocListener);
            doc.addDocumentPartitioningListener( fPartitionListener);
            if( getSourceViewer() != null)
            {
               try
               {
                  fInitializingDocument = true;
                  documentChanged( doc, 0, doc.getLength(), 0, true);
               }
               finally
               {
                  fInitializingDocument = false;
               }
            }
         }
      }
   }

   protected abstract void resetParseParams();

   public IEditorInput getInput()
   {
      return fInput;
   }

   /**
    * Returns the editor recorded by doSetInput for this document, or null when no editor set it as
    * input.
    */
   public static Object getEditorForDocument( IDocument doc)
   {
      return fDocumentEditors.get( doc);
   }

   public void setWatchPos( int watchPos)
   {
      fWatchPos = watchPos;
   }

   /**
    * Set a new watch position and answer the previous one.
    */
   public int getWatchPos( int watchPos)
   {
      int old = fWatchPos;
      fWatchPos = watchPos;
      return old;
   }

   /**
    * Update watch position registered by sub-class.
    */
   protected void updateWatchPos( int offset, int removedLen, int newLen)
   {
      if( fWatchPos > offset)
      {
         if( (offset == 0) && (newLen == getDocument().getLength()) && (removedLen == 0))
         {
            return;
         }
         if( fWatchPos < offset + removedLen)
         {
            fWatchPos = offset;
         }
         else
         {
            fWatchPos += newLen - removedLen;
         }
      }
   }

   /**
    * Get the current viewer regardless of whether the viewer is visible or not.
    */
   public ISourceViewer getViewer()
   {
      return getSourceViewer();
   }

   /**
    * Forget the outline page once it has been disposed.
    */
   public void contentOutlinePageDisposed()
   {
      fOutlinePage = null;
   }

   /**
    * Convenience method to set editor status line message.
    */
   protected void setStatusLineErrorMessage( String msg)
   {
      IEditorStatusLine statusLine = (IEditorStatusLine)getAdapter( IEditorStatusLine.class);
      if( statusLine != null)
      {
         statusLine.setMessage( true, msg, null);
      }
   }

   protected int getParseState()
   {
      return fParseState;
   }

   /**
    * The status refresh is posted to the UI thread, so parsing code may change the state from a
    * background thread.
    */
   protected void setParseState( int newState)
   {
      fParseState = newState;
      updateStatus( "Parsing");
   }

   /**
    * Handles only the "Parsing" and "Validating" categories and passes every other category to the
    * inherited method. Parse states map to localized labels, with unknown states showing the
    * inherited error label; the validation field shows "Checking..." while a background pass runs
    * and "Checked" otherwise.
    */
   protected void updateStatusField( String category)
   {
      if( category == null)
      {
         return;
      }      
      boolean isParseStateChange = "Parsing".equals( category);
      boolean isValidateStateChange = "Validating".equals( category);
      if( !isParseStateChange && !isValidateStateChange)
      {
         super.updateStatusField( category);
         return;
      }
      IStatusField field = getStatusField( category);
      if( field != null)
      {
         String txt = null;
         if( isParseStateChange)
         {
            switch( getParseState())
            {
               case PARSED_DTD:
                  txt = Local.getString( "DTD");
                  break;
               case PARSED_SCHEMA:
                  txt = Local.getString( "XMLSchema");
                  break;
               case PARSED_RNG_SCHEMA:
                  txt = Local.getString( "RelaxNG");
                  break;
               case PARSED_AUTO:
                  txt = Local.getString( "Auto");
                  break;
               case PARSING_DTD:
                  txt = Local.getString("DTD...");
                  break;               
               case PARSING_SCHEMA:
                  txt = Local.getString("XMLSchema...");
                  break;               
               case PARSING_RNG_SCHEMA:
                  txt = Local.getString("RelaxNG...");
                  break;               
               case PARSING_AUTO:
                  txt = Local.getString("Auto...");
                  break;               
               case PARSE_XSD_FAILED:
                  txt = Local.getString("?Schema");
                  break;
               case PARSE_RNG_FAILED:
                  txt = Local.getString("?RelaxNG");
                  break;
               case PARSE_DTD_FAILED:
                  txt = Local.getString("?DTD");
                  break;
               case PARSE_AUTO_FAILED:
                  txt = Local.getString("?Auto");
                  break;
               case PARSE_NONE:
                  txt = Local.getString("Unparsed");
                  break;
               default:
                  txt = null;
                  break;
            }
         }
         else if( isValidateStateChange)
         {
            if( isValidateInProgress())
            {
               txt = Local.getString( "Checking...");
            }
            else
            {
               txt =  Local.getString( "Checked");
            }
         }
         field.setText( txt == null ? fErrorLabel : txt);
         field.setImage( null);
      }   
   }

   /**
    * Called by XMLVerifyListener before its own Ctrl-arrow handling; setting doit to false there
    * stops all further processing of the key.
    */
   protected abstract void verifyKey( VerifyEvent event);

   /**
    * Converts an end offset into the length expected by setSelectedRange; beg must not exceed end.
    */
   void setSelection( ISourceViewer viewer, int beg, int end)
   {
      viewer.setSelectedRange( beg, end - beg);
   }

   /**
    * When leftFirst is set, the same span is applied again on the widget from end with a negative
    * length, reversing its direction; selectLeft and selectRight rely on where the caret sits
    * afterwards to decide which end to move next.
    */
   void setSelection( ISourceViewer viewer, int beg, int end, boolean leftFirst)
   {
      viewer.setSelectedRange( beg, end - beg);
      if( leftFirst)
      {
         viewer.getTextWidget().setSelectionRange( end, beg - end);
      }
   }

   /**
    * Returns start and end widget offsets in x and y, or null without a viewer.
    */
   protected Point getSelection()
   {
      ISourceViewer viewer = getSourceViewer();
      if( viewer == null)
      {
         return null;
      }
      StyledText text = viewer.getTextWidget();
      return text.getSelection();
   }

   /**
    * Returns the start offset in x and the length in y, unlike getSelection.
    */
   protected Point getSelectionRange()
   {
      ISourceViewer viewer = getSourceViewer();
      if( viewer == null)
      {
         return null;
      }
      StyledText text = viewer.getTextWidget();
      return text.getSelectionRange();
   }

   /**
    * Select one character to the left.
    */
   protected void selectLeft()
   {
      ISourceViewer viewer = getSourceViewer();
      StyledText text = viewer.getTextWidget();
      IDocument doc = viewer.getDocument();
      Point sel = text.getSelection();
      int caretPos = text.getCaretOffset();
      {
         if( caretPos == sel.x)
         {
            sel.x = posLeft( doc, sel.x);
            setSelection( viewer, sel.x, sel.y, true);
         }
         else if( caretPos == sel.y)
         {
            sel.y = posLeft( doc, sel.y);
            if( sel.y < sel.x)
            {
               setSelection( viewer, sel.y, sel.x, true);
            }
            else
            {
               setSelection( viewer, sel.x, sel.y, false);
            }
         }
      }
   }

   /**
    * Select one character to the right
    */
   protected void selectRight()
   {
      ISourceViewer viewer = getSourceViewer();
      StyledText text = viewer.getTextWidget();
      Point sel = text.getSelection();
      IDocument doc = viewer.getDocument();
      int caretPos = text.getCaretOffset();
      if( caretPos == sel.x)
      {
         sel.x = posRight( doc, sel.x);
         if( sel.x < sel.y)
         {
            setSelection( viewer, sel.x, sel.y, true);
         }
         else
         {
            setSelection( viewer, sel.y, sel.x, false);
         }
         return;
      }
      if( caretPos == sel.y)
      {
         sel.y = posRight( doc, sel.y);
         setSelection( viewer, sel.x, sel.y, false);
      }
   }

   /**
    * Move left end of selection to the left.
    */
   protected void moveLeft()
   {
      ISourceViewer viewer = getSourceViewer();
      Point sel = viewer.getTextWidget().getSelection();
      int newPos = posLeft( viewer.getDocument(), sel.x);
      if( newPos < sel.x)
      {
         setSelection( viewer, newPos, newPos);
      }
   }

   /**
    * Move right end of selection to the right.
    */
   protected void moveRight()
   {
      ISourceViewer viewer = getSourceViewer();
      Point sel = viewer.getTextWidget().getSelection();
      int newPos = posRight( viewer.getDocument(), sel.y);
      if( newPos > sel.y)
      {
         setSelection( viewer, newPos, newPos);
      }
   }

   /**
    * Works on a point holding both ends and changes no viewer: a non-empty range moves its y end
    * right and swaps ends if needed, an empty range grows to the right.
    */
   protected void selectRight( IDocument doc, Point range)
   {
      if( range.x != range.y)
      {
         range.y = posRight( doc, range.y);
         if( range.y < range.x) swap( range);
      }
      else
      {
         range.y = posRight( doc, range.y);
      }
   }

   /**
    * A non-empty range moves its y end left, swapping if it passes x; an empty range grows by
    * moving x left.
    */
   protected void selectLeft( IDocument doc, Point range)
   {
      if( range.x != range.y)
      {
         range.y = posLeft( doc, range.y);
         if( range.y < range.x) swap( range);
      }
      else
      {
         range.x = posLeft( doc, range.x);
      }
   }

   protected void swap( Point range)
   {
      int tmp = range.x;
      range.x = range.y;
      range.y = tmp;
   }

   /**
    * Removes the same number of columns from every selected line, limited to the smallest indent
    * and to one tab width. For lines indented 4 and 2 with width 4, each line loses 2 columns.
    * When any line has no indent nothing changes, and the whole rewritten block stays selected.
    */
   public void shiftLeft()
   {
      ISourceViewer viewer = getViewer();
      IDocument doc = viewer.getDocument();
      Point range = viewer.getSelectedRange();
      try
      {
         // getSelectedRange returns the offset in x and the length in y, so this reads exactly the
         // selected text.
         String text = doc.get( range.x, range.y);
         char[] line = text.toCharArray();
         int tabWidth = getSourceViewerConfiguration().getTabWidth( viewer);
         int shiftLen = computeShiftLen( line, tabWidth);
         if( shiftLen > 0)
         {
            StringBuffer buf = doShift( doc, range, tabWidth, line, -shiftLen);
            doc.replace( range.x, range.y, buf.toString());
            viewer.setSelectedRange( range.x, buf.length());
         }
      }
      catch( BadLocationException e)
      {
         XMLPlugin.log( e);
      }
   }

   /**
    * For each line it measures the indent in columns, with a tab jumping to the next stop, writes
    * it back as that width plus shiftLen through computeWS, and copies the rest and a CR, LF or
    * CRLF terminator unchanged. With width 4 and tabs, "\t  x" shifted by -4 becomes "  x", and
    * shifted by 4 becomes two tabs, two spaces and "x".
    */
   protected StringBuffer doShift( IDocument doc, Point range, int tabWidth, char[] line, int shiftLen)
   {
      StringBuffer buf = new StringBuffer();
      int i = 0;
      int n = line.length;
      char ch = 0;
      for( ; i<n; )
      {
         int off = 0;
         for( ; i<n && ((ch = line[i]) == ' ' || ch == '\t'); i++)
         {
            if( ch == ' ')
            {
               off++;
            }
            else
            {
               off = ((off + tabWidth) / tabWidth) * tabWidth;
            }
         }
         // Shift content.
         buf.append( computeWS( off + shiftLen, tabWidth));
         // Dump remaining line.
         for( ; i<n && (ch=line[i]) != '\r' && ch != '\n'; i++)
         {
            buf.append( ch);
         }
         // Dump newline sequence.
         if( i<n)
         {
            buf.append( ch);
            if( ch == '\r' && i+1<n && line[i+1] == '\n')
            {
               buf.append( '\n');
               i++;
            }
            i++;
         }
      }
      return buf;
   }

   /**
    * Splits a column count into whole tab units and leftover spaces: 10 with width 4 gives two tab
    * units and two spaces. A zero or negative count gives an empty buffer, because both loops then
    * run zero times.
    */
   protected StringBuffer computeWS( int count, int tabWidth)
   {
      int tabs = count / tabWidth;
      int blanks = count - (tabs * tabWidth);
      StringBuffer buf = new StringBuffer();
      for( int t = 0; t < tabs; t++)
      {
         if( fSpacesForTabs)
         {
            buf.append( fTabSpaces);
         }
         else
         {
            buf.append( '\t');
         }
      }
      for( int s = 0; s < blanks; s++)
      {
         buf.append( ' ');
      }
      return buf;
   }

   /**
    * Answer the number of spaces that would be removed or added for each
    * line in this text buffer.
    */
   protected int computeShiftLen( char[] line, int tabWidth)
   {
      int matchLen = tabWidth;
      int i = 0;
      int n = line.length;
      char ch = 0;
      while( i < n)
      {
         int off = 0;
         while( i < n && ((ch = line[i]) == ' ' || ch == '\t'))
         {
            if( ch == ' ')
            {
               off++;
            }
            else
            {
               off += tabWidth;
            }
            i++;
         }
         if( matchLen > off)
         {
            matchLen = off;
         }
         if( matchLen == 0)
         {
            break;
         }
         // Skip to end of line.
         while( i < n && (ch=line[i]) != '\r' && ch != '\n')
         {
            i++;
         }
         // Skip newline sequence.
         if( i < n)
         {
            // Skip line terminator.
            if( ch == '\r' && i+1<n && line[i+1] == '\n')
            {
               i++;
            }
            i++;
         }
      }
      return matchLen;
   }

   /**
    * Counts display columns with each tab as a full tab width and line terminators ignored: "a\tb"
    * with width 4 measures 6.
    */
   protected int computeCharWidth( String str)
   {
      int tabWidth = getTabWidth();
      int w = 0;
      int n = str.length();
      for( int i=0; i<n; i++)
      {
         char ch = str.charAt( i);
         if( ch == '\t')
         {
            w += tabWidth;
         }
         else if( ch == '\r' || ch == '\n')
         {
            continue;
         }
         else
         {
            w++;
         }
      }
      return w;
   }

   /**
    * Stops at the first character that is neither space nor tab, so only the indent is measured.
    */
   protected int computeLeadingWsWidth( String str)
   {
      int tabWidth = getTabWidth();
      int w = 0;
      int n = str.length();
      for( int i=0; i<n; i++)
      {
         char ch = str.charAt( i);
         if( ch == '\t')
         {
            w += tabWidth;
         }
         else if( ch == ' ')
         {
            w++;
         }
         else
         {
            break;
         }
      }
      return w;
   }

   /**
    * Measures from off up to the earlier of end and the string length, counting each tab as a full
    * tab width.
    */
   protected int computeWidth( String str, int off, int end)
   {
      int tabWidth = getTabWidth();
      int w = 0;
      int n = str.length();
      for( int i=off; i<n; i++)
      {
         if( i >= end) break;
         if( str.charAt( i) == '\t')
         {
            w += tabWidth;
         }
         else
         {
            w++;
         }
      }
      return w;
   }

   /**
    * Indents every selected line by one tab width and selects the rewritten block, whose length
    * usually differs from the original selection.
    */
   public void shiftRight()
   {
      ISourceViewer viewer = getViewer();
      IDocument doc = viewer.getDocument();
      Point range = viewer.getSelectedRange();
      try
      {
         String text = doc.get( range.x, range.y);
         char[] line = text.toCharArray();
         int tabWidth = getSourceViewerConfiguration().getTabWidth( viewer);
         StringBuffer buf = doShift( doc, range, tabWidth, line, tabWidth);
         doc.replace( range.x, range.y, buf.toString());
         viewer.setSelectedRange( range.x, buf.length());
      }
      catch( BadLocationException e)
      {
         XMLPlugin.log( e);
      }
   }

   /**
    * Insert a tab at the insertion point.
    */
   public void insertTab()
   {
      ISourceViewer viewer = getViewer();
      IDocument doc = viewer.getDocument();
      Point range = viewer.getSelectedRange();
      try
      {
         if( fSpacesForTabs)
         {
            doc.replace( range.x, range.y, fTabSpaces);
         }
         else
         {
            doc.replace( range.x, range.y, "\t");
         }
         viewer.setSelectedRange( range.x + (fSpacesForTabs ? fTabSpaces.length() : 1), 0);
      }
      catch( BadLocationException e)
      {
         XMLPlugin.log( e);
      }
   }

   /**
    * When only whitespace lies between the line start and the caret, that prefix plus the
    * selection is replaced by whitespace reaching the next tab stop, so "  " with width 4 becomes
    * one tab unit. Otherwise the caret steps right from the selection end without changing text.
    */
   public void tabRight()
   {
      ISourceViewer viewer = getViewer();
      IDocument doc = viewer.getDocument();
      Point range = viewer.getSelectedRange();
      try
      {
         String ws = getLineStart( doc, range.x);
         if( ws != null)
         {
            // Cursor is on blank line, normalize the white space.
            String newWs = normalizeLeadingWS( ws, 1);
            IRegion region = doc.getLineInformationOfOffset( range.x);
            doc.replace( region.getOffset(), range.x + range.y - region.getOffset(), newWs);
            viewer.setSelectedRange( region.getOffset() + newWs.length(), 0);
         }
         else
         {
            int pos = posRight( doc, range.x + range.y);
            viewer.setSelectedRange( pos, 0);
         }

      }
      catch( BadLocationException e)
      {
         XMLPlugin.log( e);
      }
   }

   /**
    * Returns an empty string when the offset is at a line start, the whitespace before the offset
    * when only whitespace precedes it, and null when other text precedes it or the offset is
    * invalid.
    */
   protected String getLineStart( IDocument doc, int offset)
   {
      try
      {
         IRegion region = doc.getLineInformationOfOffset( offset);
         if( region.getOffset() == offset)
         {
            return ""; // Cursor at beginning of line.
         }
         String ws = doc.get( region.getOffset(), offset - region.getOffset());
         if( XMLCharacter.isWhitespace( ws))
         {
            return ws; // Whitespace from beginning of line to offset.
         }
      }
      catch( BadLocationException e)
      {
         XMLPlugin.log( e);
      }
      return null;
   }

   /**
    * Steps the caret one position left from the selection start and drops the selection.
    */
   public void tabLeft()
   {
      ISourceViewer viewer = getViewer();
      IDocument doc = viewer.getDocument();
      Point range = viewer.getSelectedRange();
      int pos = posLeft( doc, range.x);
      viewer.setSelectedRange( pos, 0);
   }

   /**
    * Measures the prefix in columns, moves amt tab stops right or left, and re-renders it in the
    * current tab style. With width 4, "\t " measures 5; one step right gives 8, one step left
    * gives 4, and another left gives 0. Steps left stop once the width reaches zero.
    */
   private String normalizeLeadingWS( String str, int amt)
   {
      ISourceViewer viewer = getViewer();
      int tabWidth = getSourceViewerConfiguration().getTabWidth( viewer);
      // How big are the existing spaces.
      int space = 0;
      int n = str.length();
      for( int i=0; i<n; i++)
      {
         if( str.charAt( i) == '\t')
         {
            space = (space / tabWidth) * tabWidth + tabWidth;
         }
         else
         {
            space++;
         }
      }
      // Tweak the white space
      for( ; amt > 0; amt--)
      {
         space = (space / tabWidth) * tabWidth + tabWidth;
      }
      for( ; amt < 0 && space > 0; amt++)
      {
         space = ((space - 1) / tabWidth) * tabWidth;
      }

      // Format new white space.
      StringBuffer buf = new StringBuffer();
      while( space > 0)
      {
         if( space >= tabWidth)
         {
            space -= tabWidth;
            if( fSpacesForTabs)
            {
               buf.append( fTabSpaces);
            }
            else
            {
               buf.append( '\t');
            }
         }
         else
         {
            space--;
            buf.append( ' ');
         }
      }
      return buf.toString();
   }

   /**
    * Only counts the change; the work happens in checkDeferredUpdate when the editor next gets
    * focus, so background notifications do not trigger validation directly.
    */
   public void resourceChanged( String url)
   {
      fDeferredUpdate++; // Accumulate deferred resource changes. These will be
                           // checked on the next gain-focus.
   }

   /**
    * Passes the start of watching on to the dependency manager unless a subclass turned tracking
    * off.
    */
   public void startedWatching( String url)
   {
      if( trackDependencies())
      {
         DependencyManager.getSingletonManager().startedWatching( url);
      }
   }

   public ResourceWatcherCallback getResourceWatcherCallback()
   {
      return fResourceCallback;
   }

   /**
    * @see org.eclipse.ui.texteditor.AbstractTextEditor#setFocus()
    */
   public void setFocus()
   {
      super.setFocus();
      ISourceViewer viewer = getSourceViewer();
      if( viewer != null && viewer.getTextWidget() != null)
      {
         checkDeferredUpdate();
      }
   }

   /**
    * Defer activation updates until real focus is received.
    */
   private void checkDeferredUpdate()
   {
      if( fDeferredUpdate > 0)
      {
         fDeferredUpdate = 0;
         checkValidate();
         updateContentAssist();
      }
   }

   /**
    * Prompts for a workspace path, warning when the original file was deleted, and saves the
    * current document to the new file inside a workspace operation run in a progress dialog.
    * Cancelling or getting no path marks the monitor cancelled. The new input is adopted only
    * after a successful save, and a CoreException's severity decides whether an information,
    * warning or error dialog is shown.
    */
   protected void performSaveAs( IProgressMonitor progressMonitor)
   {
      Shell shell = getSite().getShell();
      IEditorInput input = getEditorInput();
      SaveAsDialog dialog = new SaveAsDialog( shell);
      IFile original = (input instanceof IFileEditorInput) ? ((IFileEditorInput)input).getFile() : null;
      if( original != null)
      {
         dialog.setOriginalFile( original);
      }
      else if( input instanceof IStorageEditorInput)
      {
         dialog.setOriginalName( ((IStorageEditorInput)input).getName());
      }
      dialog.create();
      IDocumentProvider provider = getDocumentProvider();
      // The provider is read again after the dialog is created, and a null provider ends the
      // operation silently.
      if( provider == null)
      {
         // editor has been programmatically closed while the dialog was open
         return;
      }
      if( provider.isDeleted( input) && original != null)
      {
         String message = MessageFormat.format( Local.getString( "Editor.warning.save.delete"), new Object[] { original.getName() });
         dialog.setErrorMessage( null);
         dialog.setMessage( message, IMessageProvider.WARNING);
      }
      if( dialog.open() == Window.CANCEL)
      {
         if( progressMonitor != null)
         {
            progressMonitor.setCanceled( true);
         }
         return;
      }
      IPath filePath = dialog.getResult();
      if( filePath == null)
      {
         if( progressMonitor != null)
         {
            progressMonitor.setCanceled( true);
         }
         return;
      }
      IWorkspace workspace = ResourcesPlugin.getWorkspace();
      IFile file = workspace.getRoot().getFile( filePath);
      final FileEditorInput newInput = new FileEditorInput( file);
      WorkspaceModifyOperation op = new WorkspaceModifyOperation()
      {
         public void execute( IProgressMonitor monitor) throws CoreException
         {
            // Writes the document of the current input to the new file, overwriting it if it
            // exists.
            getDocumentProvider().saveDocument( monitor, newInput,
                     getDocumentProvider().getDocument( getEditorInput()), true);
         }
      };
      boolean success = false;
      try
      {
         provider.aboutToChange( newInput);
         new ProgressMonitorDialog( shell).run( false, true, op);
         success = true;
      }
      catch( InterruptedException x)
      {
      }
      catch( InvocationTargetException x)
      {
         Throwable targetException = x.getTargetException();
         String title = Local.getString( "Editor.error.save.title");
         String msg =
                  MessageFormat.format( Local.getString( "Editor.error.save.message"),
                           new Object[] { targetException.getMessage() });
         if( targetException instanceof CoreException)
         {
            CoreException coreException = (CoreException)targetException;
            IStatus status = coreException.getStatus();
            if( status != null)
            {
               switch( status.getSeverity())
               {
                  case IStatus.INFO:
                     MessageDialog.openInformation( shell, title, msg);
                     break;
                  case IStatus.WARNING:
                     MessageDialog.openWarning( shell, title, msg);
                     break;
                  default:
                     MessageDialog.openError( shell, title, msg);
                     break;
               }
            }
            else
            {
               MessageDialog.openError( shell, title, msg);
            }
         }
      }
      finally
      {
         // Runs whether or not the save succeeded, closing the notification started by
         // aboutToChange before the input is switched.
         provider.changed( newInput);
         if( success)
         {
            setInput( newInput);
         }
      }
      if( progressMonitor != null)
      {
         progressMonitor.setCanceled( !success);
      }
   }

   /**
    * Adapts the editor input to a workspace file; null when there is no input or it does not
    * adapt.
    */
   public IFile getFile()
   {
      IFile file = null;
      IEditorInput input = getEditorInput();
      if( input != null)
      {
         file = input.getAdapter( IFile.class);
      }
      return file;
   }

   /*
    * IFilePropertyChangeListener method
    */
   public void propertiesChanged( IFile file)
   {
      resourceChanged( file.getName());
   }

   protected IAnnotationAccess createAnnotationAccess()
   {
      return super.createAnnotationAccess();
   }

   /**
    * Each new group is inserted after the one created just before it, giving the order undo, open,
    * show, navigate, generate. The schema action's label depends on hasDtd, and each action is
    * added only when its check allows it.
    */
   protected void editorContextMenuAboutToShow( IMenuManager menu)
   {
      super.editorContextMenuAboutToShow( menu);
      menu.insertAfter( "group.undo", new Separator( "group.open"));
      menu.insertAfter( "group.open", new Separator( "group.show"));
      menu.insertAfter( "group.show", new Separator( "group.navigate"));
      menu.insertAfter( "group.navigate", new Separator( "group.generate"));
      
      if( canOpenSchema())
      {
         OpenSchemaAction action = getOpenSchemaAction();
         action.setText( hasDtd() ? Local.getString("Open DTD") : Local.getString("Open Schema"));
         menu.appendToGroup( "group.open", action);
      }
      if( canOpenUri())
      {
         menu.appendToGroup( "group.open", getOpenUriAction());
      }
      if( canGotoDesign())
      {
         menu.appendToGroup( "group.navigate", getGotoDesignAction());
      }
   }
   
   /**
    * Needs a design editor, a selection and a node at the selection start. nodeOff is the
    * selection start relative to the node and nodeLen the selection end relative to the node
    * start, clipped to the node: a node at 100 of length 50 with a selection at 120 of length 40
    * gives 20 and 50.
    */
   private boolean canGotoDesign()
   {
      if( fDesignEditor != null)
      {
         Point range = getSelectionRange();
         if( range != null)
         {
            XMLNode node = findNode( range.x);
            if( node != null)
            {
               int nodeOff = range.x - node.getOffset();
               int nodeLen = Math.min( range.x + range.y, node.getOffset() + node.getLength()) - node.getOffset();
               return fDesignEditor.canGotoDesign( node, nodeOff, nodeLen);
            }
         }
      }        
      return false;
   }
   
   protected abstract XMLNode findNode( int off);
   
   private IAction getGotoDesignAction()
   {
      if( fGotoDesignAction == null)
      {
         fGotoDesignAction = new GotoDesignAction( this);
      }            
      return fGotoDesignAction;    
   }
   
   /**
    * Uses the same node-relative offset and clipped end as canGotoDesign and does nothing when any
    * part is missing.
    */
   private void gotoDesign()
   {
      if( fDesignEditor != null)
      {
         Point range = getSelectionRange();
         if( range != null)
         {
            XMLNode node = findNode( range.x);
            if( node != null)
            {
               int nodeOff = range.x - node.getOffset();
               int nodeLen = Math.min( range.x + range.y, node.getOffset() + node.getLength()) - node.getOffset();
               fDesignEditor.gotoDesign( node, nodeOff, nodeLen);
            }
         } 
      }
   }
   
   public IAction getOpenUriAction()
   {
      if( fOpenUriAction == null)
      {
         fOpenUriAction = new OpenUriAction( this);
      }            
      return fOpenUriAction;
   }
   
   public abstract boolean canOpenUri();
   public abstract void openUri();
   
   /**
    * <p>Open the named resource in its editor, if one is known.</p>
    */
   public void openUri( String fileName)
   {
      String editor = WizardUtils.getEditorId( fileName);
      if( editor != null)
      {
         openEditor( fileName, editor);
      }      
   }
   
   private GenerateXMLAction getGenerateXMLAction()
   {
      if( fGenerateXMLAction == null)
      {
         fGenerateXMLAction = new GenerateXMLAction( this);         
      }
      return fGenerateXMLAction;
   }        
         
   /**
    * Subclass hooks: by default schema and definition navigation are unavailable, opening them
    * does nothing, and no DTD is reported.
    */
   protected boolean canOpenSchema()
   {
      return false;
   }
   
   protected void openSchema()
   {      
   }
   
   public boolean canOpenDefinition()
   {
      return false;
   }

   public void openDefinition()
   {      
   }
   
   /**
    * <p>Does this editor's document use a DTD rather than a schema?</p>
    */
   protected boolean hasDtd()
   {
      return false;
   }
 
   private boolean findDefinition(String docText, DefinitionTarget dest)
   {
      return false;
   }  
   
   private OpenSchemaAction getOpenSchemaAction()
   {
      if( fOpenSchemaAction == null)
      {
         fOpenSchemaAction = new OpenSchemaAction( this);
      }
      return fOpenSchemaAction;
   }
   
   public IAction getGotoDefinitionAction()
   {
      if( fGotoDefinitionAction == null)
      {
         fGotoDefinitionAction = new GotoDefinitionAction( this);
      }            
      return fGotoDefinitionAction;
   }
    
   /**
    * <p>Open an editor for the given ruri and select the range provided.</p>
    */
   public IEditorPart showEditor( String rUri, String editorId, int beg, int end)
   {
      IEditorPart editor = openEditor( rUri, editorId);
      if( editor != null && editor instanceof ITextEditor)
      {
         ((ITextEditor)editor).selectAndReveal( beg, end);
      }
      return editor;
   }   
   
     /**
    * <p>Open an editor for the given ruri</p>
    */
   public IEditorPart openEditor( String rUri, String editorId)
   {
      IEditorPart editor = null;
      try
      {
         ExternalEntity parser = new ExternalEntity( null, null, getUrl(), DefaultDocumentReaderFactory.getFactory());
         IExternalEntity ee = parser.getEntity( null, rUri);
         String absUrl = ee.getAbsUrl();
         IFile file = uriToIFile( absUrl);
         if( file != null)
         {
            editor = openEditor( file, editorId);
         }
         else if( !absUrl.startsWith( "file:"))
         {
            editor = getStorageEditor( absUrl, editorId, ee.getContents());
         }
         else
         {
            editor = getNonWorkspaceEditor( absUrl, editorId);
         }
      }
      catch( UnknownPublicIdentifierException e)
      {
         XMLPlugin.log( e);
      }
      catch(IOException e)
      {
         String msg = Local.format("IO exception opening editor at {0}", rUri);
         showErrorDialog( Local.getString("Error"), msg, e);
      }
      return editor;
   }

   /**
    * Uses the exception's localized message as the status detail, falling back to msg; returns -1
    * without showing anything when there is no text widget.
    */
   protected int showErrorDialog( String title, String msg, Exception e)
   {
      ISourceViewer viewer = getSourceViewer();
      if( viewer != null)
      {
         StyledText text = viewer.getTextWidget();
         if( text != null)
         {
            Shell shell = text.getShell();
            String detail = e.getLocalizedMessage();
            if( detail == null) detail = msg;
            return ErrorDialog.openError( shell, title, msg, new Status( IStatus.ERROR, "com.ralnonor.xmleditor", 0, detail, e));
         }
      }
      return -1;
   }
   
   /**
    * Answer the open editor for the given ruri, if any.
    */
   public IEditorPart findEditor( String rUri, String editorId)
   {
      IEditorPart editor = null;
      try
      {
         IExternalEntity ee = null;
         ExternalEntity parser = new ExternalEntity( null, null, getUrl(), DefaultDocumentReaderFactory.getFactory());
         ee = parser.getEntity( null, rUri);
         IFile file = uriToIFile( ee.getAbsUrl());
         if( file != null)
         {
            editor = findEditor( file);
         }
      }
      catch( UnknownPublicIdentifierException e)
      {
         XMLPlugin.log( e);
      }
      return editor;
   }
   
   public IEditorPart findEditor( String rUri)
   {
      IEditorPart editor = null;
      try
      {
         ExternalEntity parser = new ExternalEntity( null, null, getUrl(), DefaultDocumentReaderFactory.getFactory());
         IExternalEntity ee = parser.getEntity( null, rUri);
         
         String absUrl = ee.getAbsUrl();
         IFile file = uriToIFile( absUrl);
         if( file != null)
         {
            editor = findEditor( file);
         }      
      }
      catch( UnknownPublicIdentifierException e)
      {
         XMLPlugin.log( e);
      }
      return editor;
   }   

   /**
    * Takes an absolute URL with no resolution and finds an editor open on the matching workspace
    * file in the active page.
    */
   public static IEditorPart findExistingEditor( String absUrl)
   {
      IEditorPart editor = null;
      IFile file = uriToIFile( absUrl);
      if( file != null)
      {
         editor = findEditor( file);
      }      
      return editor;
   }
   
   /**
    * For a workspace file open in a BaseEditor this returns the validation deadline, which moves
    * forward on every edit, instead of the file's stamp. Other workspace files give their
    * modification stamp, files outside the workspace their last-modified time, and any other URL
    * 0.
    */
   public static long getMod( String absUrl)
   {
      long mod = 0;
      IFile file = uriToIFile( absUrl);
      if( file != null)
      {
         BaseEditor editor = findBaseEditor( file);
         if( editor != null)
         {
            mod = editor.fValidateTime;
         }
         else
         {
            mod = file.getModificationStamp();
         }
      }
      else if( absUrl.startsWith( "file:"))
      {
         String path = Misc.fileUrlToPath( absUrl);
         File inputFile = new File( path);
         mod = inputFile.lastModified();         
      }
      return mod;
   }
   
   /**
    * <p>Answer the head outline node of the open editor for the given URL.</p>
    * @return The head node, or null if no such editor is open or the head
    *         couldn't be determined.
    */
   public XMLNode findHead( String absUrl)
   {      
      IEditorPart editor = findEditor( absUrl);
      
      if( editor instanceof BaseEditor)
      {
         IOutlineTree tree = ((BaseEditor)editor).getOutlineTree();
         if( tree != null)
         {
            return tree.getHead();
         }
      }
      return null;
   }
   
   /**
    * Scans the registry under its monitor and returns the first editor whose file input equals the
    * given file.
    */
   private static BaseEditor findBaseEditor( IFile file)
   {
      synchronized( fEditors)
      {
         for( Iterator iter = fEditors.iterator(); iter.hasNext(); )
         {
            BaseEditor editor = (BaseEditor)iter.next();
            IEditorInput input = editor.getEditorInput();
            if( input != null && (input instanceof IFileEditorInput))
            {
               if( file.equals( ((IFileEditorInput)input).getFile()))
               {
                  return editor;
               }
            }
         }
      }
      return null;
   }

   /**
    * Matches by identity between the given document and each editor viewer's current document.
    */
   public static BaseEditor findEditor( IDocument doc)
   {
      for( Iterator iter = fEditors.iterator(); iter.hasNext(); )
      {
         BaseEditor baseEditor = (BaseEditor)iter.next();
         ISourceViewer viewer = baseEditor.getSourceViewer();
         if( viewer != null && viewer.getDocument() == doc)
         {
            return baseEditor;
         }
      }
      return null;        
   }   

   /**
    * Unlike the two-argument showEditor, rUri is used as an absolute URL without resolution, and
    * contents are used only for non-file URLs. Returns false when the result is not a text editor.
    */
   public boolean showEditor( String rUri, String editorId, char[] contents, int beg, int end)
   {
      IEditorPart editor = null;
      IFile file = uriToIFile( rUri);
      if( file != null)
      {
         editor = openEditor( file, editorId);
      }
      else if( !rUri.startsWith( "file:"))
      {
         editor = getStorageEditor( rUri, editorId, contents);
      }
      else
      {
         editor = getNonWorkspaceEditor( rUri, editorId);
      }
      if( editor == null || !(editor instanceof ITextEditor))
      {
         return false;
      }
      ((ITextEditor)editor).selectAndReveal( beg, end);
      return true;
   }

   /**
    * <p>Open an editor on a file outside the workspace.</p>
    * 
    * @param absUrl is the file URL, must start with "file:".
    * @param editorId is the id of the editor to open.
    * @return the editor, if successful, or null otherwise.
    */
   protected IEditorPart getNonWorkspaceEditor( String absUrl, String editorId)
   {
      IEditorPart editor = null;
      String path = Misc.fileUrlToPath( absUrl);
      try
      {
         editor = ActionUtils.openFile( path, editorId);
      }
      catch(CoreException e)
      {
         XMLPlugin.log( e);
      }
      return editor;      
   }
   
   /**
    * <p>Answer the Storage editor already open for the URL, or open a new one on
    * the given contents.</p>
    * 
    * @param absUrl is the file URL.
    * @param editorId is the id of the editor to open.
    * @return the editor, if successful, or null otherwise.
    */
   protected IEditorPart getStorageEditor( String absUrl, String editorId, char[] contents)
   {
      IEditorPart editor = null;
      String name = Misc.getName( absUrl);
      IWorkbenchPage page = XMLPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
      IEditorReference[] editors = page.getEditorReferences();
      for( int i=0; i<editors.length; i++)
      {
         if( name.equals( editors[ i].getName()))
         {
            IEditorPart ed = editors[ i].getEditor( true);
            if( ed != null)
            {
               IEditorInput input = ed.getEditorInput();
               if( input instanceof Storage && absUrl.equals( ((Storage)input).getOldName()))
               {
                  editor = ed;
                  page.bringToTop( editor);
                  break;
               }
            }
         }
      }
      if( editor == null)
      {
         Storage storage = new Storage( contents, name, absUrl, "UTF-8");
         try
         {
            editor = page.openEditor( storage, editorId);
         }
         catch(PartInitException e)
         {
            XMLPlugin.log( e);
         }
      }
      return editor;
   }
   
   /**
    * <p>Open an editor on the given file. If an editor is already open then the editor
    * will be brought to top.</p>
    */
   protected IEditorPart openEditor( IFile file, String editorId)
   {
      IEditorPart editor = null;
      FileEditorInput input = new FileEditorInput( file);
      IWorkbenchPage page = XMLPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
      if( page != null)
      {
         editor = page.findEditor( input);
         if( editor != null)
         {
            page.bringToTop( editor);
         }
         else
         {
            try
            {
               editor = page.openEditor( input, editorId);
            }
            catch(PartInitException e)
            {
               XMLPlugin.log( e);
            }
         }
      }
      return editor;
   }   
   
   /**
    * Checks to see if an editor is already open for this IFile in the active
    * workbench page.  Will return the editor, if it is open, without forcing it to the
    * front.
    * @param file The file to find an open editor for.
    * @return The open Editor, or null if not editor is already open for the IFile.
    */
   public static IEditorPart findEditor( IFile file)
   {
      IEditorPart editor = null;
      FileEditorInput input = new FileEditorInput( file);
      IWorkbenchWindow wbWindow = XMLPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
      if( wbWindow != null)
      {
         IWorkbenchPage page = wbWindow.getActivePage();
         if( page != null)
         {
            editor = page.findEditor( input);
         }
      }
      return editor;
   }   
   
   /**
    * <p>Return IFile for the given ruri.</p>
    */
   public static IFile uriToIFile( String rUri)
   {
      IFile file = null;
      if( rUri.startsWith( "file:"))
      {
         IWorkspaceRoot root = XMLPlugin.getWorkspace().getRoot();
         String path = Misc.fileUrlToPath( rUri);
         file = root.getFileForLocation( new Path( path));
      }
      return file;
   }

   /**
    * Registers the goto-design action under its command id so the key binding can reach it.
    */
   protected void createActions()
   {
      super.createActions();
      IAction gotoDesign = getGotoDesignAction();
      gotoDesign.setActionDefinitionId( "com.ralnonor.xmleditor.goto.design");
      setAction( "com.ralnonor.xmleditor.goto.design", gotoDesign);
   }
   
   /**
    * Synchronized on this editor; while a notification is queued further calls return at once, so
    * rapid selection changes post one SelectNotify. Without a display nothing is queued.
    */
   private synchronized void updateSelectListeners()
   {
      if( fNotifyingSelectListeners) return;
      Display display = getDisplay();
      if( display != null)
      {
         fNotifyingSelectListeners = true;
         display.asyncExec( fSelectNotify);
      }
   }
   
   /**
    * Copies the listeners under the class monitor and calls them outside it, so a listener may add
    * or remove listeners during the pass. Exceptions are logged and the next listener still runs,
    * but an Error is rethrown after logging and ends the pass.
    */
   private void notifySelectListeners()
   {
      SelectListener[] listeners;
      synchronized( BaseEditor.class)
      {
         if( fSelectListeners == null) return;
         listeners = new SelectListener[ fSelectListeners.size()];
         listeners = (SelectListener[])fSelectListeners.toArray(listeners);
      }
      for( int i=0, n=listeners.length; i<n; i++)
      {
         try
         {
            listeners[i].selectionChanged( this);
         }
         catch( Throwable e)
         {
            XMLPlugin.log( e);
            if( e instanceof Error)
            {
               throw (Error)e;
            }
         }
      }
   }
   
   /**
    * Registers a listener for every editor's selection changes; the list is created on first use.
    */
   public static void addSelectListener( SelectListener listener)
   {
      synchronized( BaseEditor.class)
      {
         if( fSelectListeners == null)
         {
            fSelectListeners = new LinkedList();
         }
         fSelectListeners.add( listener);
      }
   }
   
   public static void removeSelectListener( SelectListener listener)
   {
      synchronized( BaseEditor.class)
      {
         if( fSelectListeners != null)
         {
            fSelectListeners.remove( listener);
         }
      }
   }
   
   public void setDesignEditor( DesignEditor designer)
   {
      fDesignEditor = designer;
   }
     
   public DesignEditor getDesignEditor()
   {
      return fDesignEditor;
   }
   
   /**
    * Only a damaged region covering the whole document triggers a full reparse as initialization;
    * partial repartitioning is left to DL's edit events.
    */
   class DPL
         implements IDocumentPartitioningListener, IDocumentPartitioningListenerExtension
   {
      
      /* (non-Javadoc)
       * @see org.eclipse.jface.text.IDocumentPartitioningListenerExtension#documentPartitioningChanged(org.eclipse.jface.text.IDocument, org.eclipse.jface.text.IRegion)
       */
      public void documentPartitioningChanged( IDocument document, IRegion damagedRegion)
      {
         int docLen = document.getLength();
         if( damagedRegion.getOffset() == 0 && damagedRegion.getLength() == docLen)
         {
            documentChanged( document, 0, docLen, 0, true);
         }
      }
      
      /* (non-Javadoc)
       * @see org.eclipse.jface.text.IDocumentPartitioningListener#documentPartitioningChanged(org.eclipse.jface.text.IDocument)
       */
      public void documentPartitioningChanged( IDocument document)
      {
      }
   }
   
   /**
    * Passes the inserted text length, or 0 for a null text, and the removed length: replacing 3
    * characters at 10 with "abcde" calls documentChanged with offset 10, new length 5 and removed
    * length 3.
    */
   class DL
          implements IDocumentListener
   {
      

      /* (non-Javadoc)
       * @see org.eclipse.jface.text.IDocumentListener#documentChanged(org.eclipse.jface.text.DocumentEvent)
       */
      public void documentChanged( DocumentEvent event)
      {
         BaseEditor.this.documentChanged( event.fDocument, event.fOffset, event.getText() == null ? 0 : event.getText().length(),
                           event.fLength, false);
      }
      
      /* (non-Javadoc)
       * @see org.eclipse.jface.text.IDocumentListener#documentAboutToBeChanged(org.eclipse.jface.text.DocumentEvent)
       */
      public void documentAboutToBeChanged( DocumentEvent event)
      {
        cntChange++;
      }
   }      

   /**
    * Only the Outline view becoming visible triggers work; every other part event is ignored.
    */
   protected class PartListener
          implements IPartListener2
   {
      

      /* (non-Javadoc)
       * @see org.eclipse.ui.IPartListener2#partVisible(org.eclipse.ui.IWorkbenchPartReference)
       */
      public void partVisible( IWorkbenchPartReference partRef)
      {
         if( partRef.getId().equals( "org.eclipse.ui.views.ContentOutline"))
         {
            outlineStateChanged();
         }
      }

      /* (non-Javadoc)
       * @see org.eclipse.ui.IPartListener2#partOpened(org.eclipse.ui.IWorkbenchPartReference)
       */
      public void partOpened( IWorkbenchPartReference partRef)
      {
      }

      /* (non-Javadoc)
       * @see org.eclipse.ui.IPartListener2#partHidden(org.eclipse.ui.IWorkbenchPartReference)
       */
      public void partHidden( IWorkbenchPartReference partRef)
      {
      }

      /* (non-Javadoc)
       * @see org.eclipse.ui.IPartListener2#partInputChanged(org.eclipse.ui.IWorkbenchPartReference)
       */
      public void partInputChanged( IWorkbenchPartReference partRef)
      {
      }

      /* (non-Javadoc)
       * @see org.eclipse.ui.IPartListener2#partDeactivated(org.eclipse.ui.IWorkbenchPartReference)
       */
      public void partDeactivated( IWorkbenchPartReference partRef)
      {
      }

      /* (non-Javadoc)
       * @see org.eclipse.ui.IPartListener2#partClosed(org.eclipse.ui.IWorkbenchPartReference)
       */
      public void partClosed( IWorkbenchPartReference partRef)
      {
      }

      /* (non-Javadoc)
       * @see org.eclipse.ui.IPartListener2#partBroughtToTop(org.eclipse.ui.IWorkbenchPartReference)
       */
      public void partBroughtToTop( IWorkbenchPartReference partRef)
      {
      }

      /* (non-Javadoc)
       * @see org.eclipse.ui.IPartListener2#partActivated(org.eclipse.ui.IWorkbenchPartReference)
       */
      public void partActivated( IWorkbenchPartReference partRef)
      {
      }
   }

   /**
    * The subclass sees the key first and can cancel it. Then Ctrl+Left and Ctrl+Right collapse and
    * move the selection and Ctrl+Shift+Left and Ctrl+Shift+Right extend it, each replacing the
    * widget's default handling. The masks are compared exactly, so extra modifiers fall through.
    */
   protected class XMLVerifyListener implements VerifyKeyListener
   {
      /* (non-Javadoc)
       * @see org.eclipse.swt.custom.VerifyKeyListener#verifyKey(org.eclipse.swt.events.VerifyEvent)
       */
      public void verifyKey( VerifyEvent e)
      {
         BaseEditor.this.verifyKey( e);
         if( !e.doit)
         {
            return; // Abort regardless of what anyone thinks.
         }
         if( e.stateMask == SWT.CTRL && e.keyCode == SWT.ARROW_LEFT)
         {
            moveLeft();
            e.doit = false;
         }
         else if( e.stateMask == SWT.CTRL && e.keyCode == SWT.ARROW_RIGHT)
         {
            moveRight();
            e.doit = false;
         }
         else if( e.stateMask == (SWT.CTRL | SWT.SHIFT) && e.keyCode == SWT.ARROW_LEFT)
         {
            selectLeft();
            e.doit = false;
         }
         else if( e.stateMask == (SWT.CTRL | SWT.SHIFT) && e.keyCode == SWT.ARROW_RIGHT)
         {
            selectRight();
            e.doit = false;
         }
      }
   }
   
   /**
    * Static and given its editor explicitly. A mouse release updates the outline unless fReset is
    * set and then notifies select listeners; a key release does the same only for the unmodified
    * cursor keys.
    */
   protected static class PositionListener
           extends KeyAdapter implements MouseListener
   {
      final BaseEditor fEditor;
      

      protected PositionListener( BaseEditor editor)
      {
         fEditor = editor;
      }

      /* (non-Javadoc)
       * @see org.eclipse.swt.events.MouseListener#mouseDoubleClick(org.eclipse.swt.events.MouseEvent)
       */
      public void mouseDoubleClick( MouseEvent e)
      {
      }

      /* (non-Javadoc)
       * @see org.eclipse.swt.events.MouseListener#mouseDown(org.eclipse.swt.events.MouseEvent)
       */
      public void mouseDown( MouseEvent e)
      {
      }

      /* (non-Javadoc)
       * @see org.eclipse.swt.events.MouseListener#mouseUp(org.eclipse.swt.events.MouseEvent)
       */
      public void mouseUp( MouseEvent e)
      {
         if( !fEditor.fReset)
         {
            fEditor.updateOutlineSelection();
         }
         fEditor.updateSelectListeners();
      }

      public void keyReleased( KeyEvent e)
      {  
         // Filling the shared key and testing set membership uses Key.equals, so a Shift+arrow or
         // a key with a character does not match.
         fMatchKey.chr = e.character;
         fMatchKey.keycode = e.keyCode;
         fMatchKey.mask = e.stateMask;
         if( fEditor.fCursorKeys.contains( fMatchKey))
         {
            if( !fEditor.fReset)
            {
               fEditor.updateOutlineSelection();
            }
            fEditor.updateSelectListeners();
         } 
      }
   }
   
   /**
    * Value key for the cursor-key set; hashCode sums the three fields, which stays consistent with
    * equals comparing all three.
    */
   protected static class Key
   {
      public char chr;
      public int keycode;
      public int mask;

      public Key( int chr, int keycode, int mask)
      {
         this.chr = (char)chr;
         this.keycode = keycode;
         this.mask = mask;
      }

      public boolean equals( Object obj)
      {
         if( !(obj instanceof Key))
         {
            return false;
         }
         Key key = (Key)obj;
         return key.chr == chr && key.keycode == keycode && key.mask == mask;
      }

      public int hashCode()
      {
         return chr+keycode+mask;
      }
   }
   
   /**
    * Waits under the fUpdater monitor until the wakeup time, which later updateContentOutline
    * calls may push further out, then posts the refresh to the UI thread. An interrupt is logged
    * and no refresh is posted.
    */
   protected class ContentOutlineDelay
           implements Runnable
   {
      
      public void run()
      {
         try
         {
            synchronized( fUpdater)
            {
               long now;
               while( (now = System.currentTimeMillis()) < fUpdateWakeup)
               {
                  fUpdater.wait( fUpdateWakeup - now);
               }
            }
            asyncExec( fUpdater);
         }
         catch( InterruptedException t)
         {
            XMLPlugin.log( t);
         }
      }
   }
   
   /**
    * Runs on the UI thread and skips the refresh when the outline page or its control is gone. It
    * records timing, for example runs of 30 and 50 ms give a total of 80 and an average of 40, and
    * clears fUpdating in finally so the next change can schedule a refresh.
    */
   protected class ContentOutlineUpdater
           implements Runnable
   {
      public void run()
      {
         try
         {
            if( fOutlinePage == null || fOutlinePage.getControl() == null || fOutlinePage.getControl().isDisposed()) return;
            begUpdate = System.currentTimeMillis();
            fOutlinePage.update( getOutlineTree(), fTreeOffset);
            endUpdate = System.currentTimeMillis();
            cumUpdate += (endUpdate - begUpdate);
            cntUpdate++;
            aveUpdate = cumUpdate / cntUpdate;
         }
         finally
         {
            synchronized( fUpdater)
            {
               fUpdating = false;
            }
         }
      }
   }
   
   /**
    * Reports check markers as warning annotations and delegates every other question to the
    * wrapped access.
    */
   private static class AnnotationAccessWrapper
          implements IAnnotationAccess
   {
      IAnnotationAccess base;
      
      public AnnotationAccessWrapper( IAnnotationAccess base)
      {
         this.base = base;
      }

      /* (non-Javadoc)
       * @see org.eclipse.jface.text.source.IAnnotationAccess#getType(org.eclipse.jface.text.source.Annotation)
       */
      public Object getType( Annotation annotation)
      {
         if( BaseDocumentProvider.isCheckMarker( annotation))
         {
            return "org.eclipse.ui.workbench.texteditor.warning";
         }
         return base.getType( annotation);
      }

      /* (non-Javadoc)
       * @see org.eclipse.jface.text.source.IAnnotationAccess#isMultiLine(org.eclipse.jface.text.source.Annotation)
       */
      public boolean isMultiLine( Annotation annotation)
      {
         return base.isMultiLine( annotation);
      }

      /* (non-Javadoc)
       * @see org.eclipse.jface.text.source.IAnnotationAccess#isTemporary(org.eclipse.jface.text.source.Annotation)
       */
      public boolean isTemporary( Annotation annotation)
      {
         return base.isTemporary( annotation);
      }
   }
   
   /**
    * Bound to Ctrl+Shift+D; its id matches the one createActions registers.
    */
   private static class GotoDesignAction
           extends Action
   {
      final BaseEditor fEditor;
      
      public GotoDesignAction( BaseEditor editor)
      {
         super();
         fEditor = editor;
         setText( Local.getString( "GotoDesign.label"));
         setId( "com.ralnonor.xmleditor.goto.design");
         setAccelerator( SWT.CTRL | SWT.SHIFT | 'D');
      }

      /* (non-Javadoc)
       * @see org.eclipse.jface.action.IAction#run()
       */
      public void run()
      {
         fEditor.gotoDesign();
      }
   }
   
   /**
    * Bound to Ctrl+Shift+U and delegates to the subclass's openUri.
    */
   private static class OpenUriAction
           extends Action
   {
      final BaseEditor fEditor;
      
      public OpenUriAction( BaseEditor editor)
      {
         super();
         fEditor = editor;
         setText( Local.getString( "OpenURI.label"));
         setId( "com.ralnonor.xmleditor.open.uri");
         setAccelerator( SWT.CTRL | SWT.SHIFT | 'U');
      }

      /* (non-Javadoc)
       * @see org.eclipse.jface.action.IAction#run()
       */
      public void run()
      {
         fEditor.openUri();
      }
   }  
   
   /**
    * The label set here is replaced in the context menu by "Open DTD" or "Open Schema" depending
    * on hasDtd.
    */
   private static class OpenSchemaAction
           extends Action
   {
      
      final BaseEditor fEditor;

      public OpenSchemaAction( BaseEditor editor)
      {
         super();
         fEditor = editor;
         setText( Local.getString("Open Schema"));
      }



      /* (non-Javadoc)
       * @see org.eclipse.jface.action.IAction#run()
       */
      public void run()
      {
         fEditor.openSchema();
      }      
   }
   
   /**
    * Bound to Alt+D; its id names the action slot that dispose clears.
    */
   private static class GotoDefinitionAction
         extends Action
   {
      final BaseEditor fEditor;
      

      public GotoDefinitionAction( BaseEditor editor)
      {
         super();
         fEditor = editor;
         setText( Local.getString("Open Definition"));
         setId( "com.ralnonor.xmleditor.open.editor");
         setAccelerator( SWT.ALT | 'D');
      }

      /* (non-Javadoc)
       * @see org.eclipse.jface.action.IAction#run()
       */
      public void run()
      {
         fEditor.openDefinition();
      }      
   }
   
   /**
    * Runs on the UI thread, notifying listeners and action delegates before clearing the flag, so
    * selection changes arriving during the pass queue no second pass.
    */
   private class SelectNotify
           implements Runnable
   {
      SelectNotify()
      {
      }

      /* (non-Javadoc)
       * @see java.lang.Runnable#run()
       */
      public void run()
      {
         BaseEditor.this.notifySelectListeners();
         BaseEditor.this.updateActionSelections();
         fNotifyingSelectListeners = false;
      }
   }
   
   /**
    * Any widget selection change, from mouse or keyboard, goes through the coalescing
    * updateSelectListeners.
    */
   private class TextSelectionListener
           implements SelectionListener
   {
      TextSelectionListener()
      {
         super();
      }

      /* (non-Javadoc)
       * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
       */
      public void widgetSelected( SelectionEvent e )
      {
         updateSelectListeners();
      }

      /* (non-Javadoc)
       * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
       */
      public void widgetDefaultSelected( SelectionEvent e )
      {
      }
   }

}
