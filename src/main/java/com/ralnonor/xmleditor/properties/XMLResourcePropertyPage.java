/*
 * Builds a per-file property page with an Encoding tab and a DTD tab, and stores the chosen
 * settings against the selected file when the dialog's OK runs. createContents loads three
 * snapshots of each settings group from the file: current, initial and default. This is done for
 * DTD, RELAX NG (rng and rnc), XSD and the schema-primary flag, but only the DTD and encoding
 * settings get widgets here. Selection and modify listeners on the DTD widgets route through
 * validate, which updates fCurrent and sets fChanged. performOk writes the encoding properties
 * every time and writes the other groups only when fChanged is set. If anything changed it
 * notifies PropertyChangeManager for the file.
 */
package com.ralnonor.xmleditor.properties;

import com.ralnonor.util.Local;
import com.ralnonor.xmleditor.preferences.IAbstractPage;
import com.ralnonor.xmleditor.preferences.MultiplexListener;
import com.ralnonor.xmleditor.preferences.XMLDTDSettings;
import com.ralnonor.xmleditor.preferences.XMLEncodingHandler;
import com.ralnonor.xmleditor.preferences.XMLEncodingPage;
import com.ralnonor.xmleditor.preferences.XMLGeneralSettings;
import com.ralnonor.xmleditor.preferences.XMLSchemaSettings;
import com.ralnonor.xmleditor.wizards.WizardUtils;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.dialogs.PropertyPage;

public class XMLResourcePropertyPage
    extends PropertyPage
    implements IWorkbenchPropertyPage, IAbstractPage {
  /**
   * Snapshot of the file's encoding settings taken in createContents; writeProps compares against
   * it to decide whether performOk must send a change notification.
   */
  private XMLEncodingPage.Props fInitialProps;

  private Label fPriLabel;
  private Button fInc;
  private Button fPri;

  private Text fRncSys;
  private Label fRncSysLabel;

  private Button fRncThis;
  private Button fRncNone;
  private Button fRncPref;
  
  private Text fXsdSys;
  private Label fXsdSysLabel;

  private Button fXsdThis;
  private Button fXsdNone;
  private Button fXsdPref;

  
  private Button fRngBrowse;
  private Button fRncBrowse;
  private Button fXsdBrowse;
  
  private XMLSchemaSettings fXMLRngSettings;
  private XMLSchemaSettings fXMLRncSettings;
  private XMLSchemaSettings fXMLXsdSettings;
  private XMLGeneralSettings fGeneralSettings;
  
  private IFile fFile;
  private XMLEncodingPage fPage;
  private XMLEncodingHandler fHandler;

  /**
   * Initial is a copy of current taken at page creation and seeds the PUBLIC and SYSTEM fields,
   * current is edited in place by validate and performDefaults, and default is what
   * performDefaults copies back into current.
   */
  private XMLDTDSettings.DTDProps fInitial;
  private XMLDTDSettings.DTDProps fCurrent;
  private XMLDTDSettings.DTDProps fDefault;

  private Text fPub;
  private Text fSys;
  private Button fAuto;
  private Button fNone;
  private Button fThis;
  private Label fPubLabel;
  private Label fSysLabel;
  private Button fDtdBrowse;
  /**
   * Set by validate and performDefaults; in performOk it gates writing the DTD, schema and primary
   * settings and forces a notification.
   */
  private boolean fChanged;
  private Button fPref;
  
  private XMLSchemaSettings.SchemaProps fRngInitial;
  private XMLSchemaSettings.SchemaProps fRngCurrent;
  private XMLSchemaSettings.SchemaProps fRngDefault;

  private XMLSchemaSettings.SchemaProps fRncInitial;
  private XMLSchemaSettings.SchemaProps fRncCurrent;
  private XMLSchemaSettings.SchemaProps fRncDefault;
  
  private XMLSchemaSettings.SchemaProps fXsdInitial;
  private XMLSchemaSettings.SchemaProps fXsdCurrent;
  private XMLSchemaSettings.SchemaProps fXsdDefault;
  
  private Button fRngPref;
  private Button fRngNone;
  private Button fRngThis;
  private Label fRngSysLabel;
  private Text fRngSys;
  /**
   * Only the primary flags are carried between load, defaults and save, since no widget on this
   * page edits them.
   */
  private boolean fInitialIsPrimary;
  private boolean fCurrentIsPrimary;
  private boolean fDefaultIsPrimary;

  /**
   * Re-entrancy guard: while false, validate does nothing, so the programmatic setText and
   * setSelection calls in updateDisplay cannot trigger it.
   */
  private boolean fValidate;
  
  /**
   * The three schema settings objects differ only by the qualifier string passed in, which keeps
   * rng, rnc and xsd properties apart.
   */
  public XMLResourcePropertyPage() {
    super();
    fValidate = true;
    fXMLRngSettings = new XMLSchemaSettings("com.ralnonor.xmleditor.rng");
    fXMLRncSettings = new XMLSchemaSettings("com.ralnonor.xmleditor.rnc");
    fXMLXsdSettings = new XMLSchemaSettings("com.ralnonor.xmleditor.xsd");
    fGeneralSettings = new XMLGeneralSettings();
  }

  /**
   * Order matters: fFile and fHandler must be set before the settings and encoding props are read,
   * and the widgets must exist before updateDisplay runs. Listeners are attached last, so building
   * the page does not mark it changed.
   */
  protected Control createContents(Composite parent) {

    IAdaptable adapt = getElement();
    // When the element does not adapt to an IFile, fFile stays null and that null is what every
    // settings call receives.
    if (adapt instanceof IFile) {
      fFile = (IFile) adapt;
    }
    
    fHandler = new XMLEncodingHandler();

    Composite result = new Composite(parent, SWT.NONE);
    GridLayout grid = new GridLayout();
    grid.numColumns      =  1;
    grid.marginHeight    =  5;
    grid.marginWidth     =  5;
    result.setLayout(grid);
    
    TabFolder folder = new TabFolder(result, SWT.NONE);
    folder.setLayoutData(new GridData(GridData.FILL_BOTH));

    fCurrent          = XMLDTDSettings.getCurrentProperties(fFile);
    fInitial          = new XMLDTDSettings.DTDProps(fCurrent);
    fDefault          = XMLDTDSettings.getDefaultProperties();
    
    fRngCurrent          = fXMLRngSettings.getCurrentProperties(fFile);
    fRngInitial          = new XMLSchemaSettings.SchemaProps(fRngCurrent);
    fRngDefault          = fXMLRngSettings.getDefaultProperties();
    
    fRncCurrent          = fXMLRncSettings.getCurrentProperties(fFile);
    fRncInitial          = new XMLSchemaSettings.SchemaProps(fRncCurrent);
    fRncDefault          = fXMLRncSettings.getDefaultProperties();
    
    fXsdCurrent          = fXMLXsdSettings.getCurrentProperties(fFile);
    fXsdInitial          = new XMLSchemaSettings.SchemaProps(fXsdCurrent);
    fXsdDefault          = fXMLXsdSettings.getDefaultProperties();
    
    fInitialIsPrimary    = fGeneralSettings.isSchemaPrimary(fFile);
    fCurrentIsPrimary    = fInitialIsPrimary;
    fDefaultIsPrimary    = fGeneralSettings.isSchemaPrimaryDefault();
    
    TabItem item = new TabItem(folder, SWT.NONE, 0);
    item.setText(Local.getString("DTD"));
    item.setToolTipText(Local.getString("Set default DTD"));

    Composite control = new Composite(folder, SWT.NONE);
    item.setControl(control);
    
    // Three columns: each radio button spans all three, the PUBLIC row is a label plus a text
    // spanning two, and the SYSTEM row is a label, text and Browse button.
    grid = new GridLayout();
    grid.numColumns = 3;
    grid.marginHeight = 5;
    grid.marginWidth = 5;
    control.setLayout(grid);
    
    fPref = new Button(control, SWT.RADIO | SWT.LEFT);
    fPref.setText(Local.getString("Follow DTD preferences (default)"));
    GridData prefData = new GridData();
    prefData.horizontalAlignment = GridData.BEGINNING;
    prefData.horizontalSpan = 3;
    fPref.setLayoutData(prefData);

    fNone = new Button(control, SWT.RADIO | SWT.LEFT);
    fNone.setText(Local.getString("Don't use a DTD"));
    GridData noneData = new GridData();
    noneData.horizontalAlignment = GridData.BEGINNING;
    noneData.horizontalSpan = 3;
    fNone.setLayoutData(noneData);

    fAuto = new Button(control, SWT.RADIO | SWT.LEFT);
    fAuto.setText(Local.getString("Use auto-generated DTD"));
    GridData autoData = new GridData();
    autoData.horizontalAlignment = GridData.BEGINNING;
    autoData.horizontalSpan = 3;
    fAuto.setLayoutData(autoData);

    fThis = new Button(control, SWT.RADIO | SWT.LEFT);
    fThis.setText(Local.getString("Use this DTD"));
    GridData thisData = new GridData();
    thisData.horizontalAlignment = GridData.BEGINNING;
    thisData.horizontalSpan = 3;
    fThis.setLayoutData(thisData);

    fPubLabel = new Label(control, SWT.LEFT);
    fPubLabel.setText(Local.getString("PUBLIC id:"));
    GridData pubLabelData = new GridData();
    pubLabelData.horizontalAlignment = GridData.BEGINNING;
    pubLabelData.horizontalIndent = 20;
    fPubLabel.setLayoutData(pubLabelData);

    fPub = new Text(control, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
    GridData pubData = new GridData(GridData.FILL_HORIZONTAL);
    pubData.horizontalAlignment = GridData.BEGINNING;
    pubData.widthHint = 300;
    pubData.horizontalSpan = 2;
    fPub.setLayoutData(pubData);
    fPub.setText(fInitial.fPub);

    fSysLabel = new Label(control, SWT.LEFT);
    fSysLabel.setText(Local.getString("SYSTEM id:"));
    GridData sysLabelData = new GridData();
    sysLabelData.horizontalAlignment = GridData.BEGINNING;
    sysLabelData.horizontalIndent = 20;
    fSysLabel.setLayoutData(sysLabelData);

    fSys = new Text(control, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
    GridData sysData = new GridData(GridData.FILL_HORIZONTAL);
    sysData.horizontalAlignment = GridData.BEGINNING;
    sysData.widthHint = 300;
    fSys.setLayoutData(sysData);
    fSys.setText(fInitial.fSys);

    fDtdBrowse = new Button(control, SWT.PUSH);
    fDtdBrowse.setText(Local.getString("Browse"));
    fDtdBrowse.setLayoutData(new GridData());
    // The browse listener is given the SYSTEM id text field, so it is tied to that field and not
    // to the PUBLIC id.
    fDtdBrowse.addSelectionListener(
        new WizardUtils.BrowseButtonListener(fSys, getShell(), true));
    
    // Inserted at index 0 after the DTD tab, so Encoding becomes the first tab; the DTD tab is
    // still the one selected at the end.
    TabItem encodingItem = new TabItem(folder, SWT.NONE, 0);
    encodingItem.setText(Local.getString("Encoding"));
    encodingItem.setToolTipText(Local.getString("Set default encoding"));

    Composite encodingControl = new Composite(folder, SWT.NONE);
    encodingItem.setControl(encodingControl);
    
    grid = new GridLayout();
    grid.numColumns = 2;
    grid.marginHeight = 5;
    grid.marginWidth = 5;
    encodingControl.setLayout(grid);
    
    // Workspace-wide encoding preferences serve as the fallback for any value the file does not
    // set itself.
    XMLEncodingPage.Props defaultProps = readDefaultProps();
    fInitialProps = readProps(defaultProps);

    fPage = new XMLEncodingPage(this, fInitialProps, defaultProps);
    fPage.createContents(encodingControl);
    
    updateDisplay();
    // Keeps the page unchanged after the initial display; only later user edits, through the
    // listeners below, set fChanged.
    fChanged = false;
    
    MultiplexListener listener = new MultiplexListener() {
      public void action() {
        validate();
      }
    };

    fPref.addSelectionListener(listener);
    fNone.addSelectionListener(listener);
    fAuto.addSelectionListener(listener);
    fThis.addSelectionListener(listener);
    fPub.addModifyListener(listener);
    fSys.addModifyListener(listener);
    
    // Keyboard traversal covers only these five controls in this order; the preferences radio and
    // the Browse button are left out.
    control.setTabList(
      new Control[] {
           fNone, fThis, fPub, fSys, fAuto
      }
    );
    
    folder.setSelection(new TabItem[] { item });

    return result;
  }
  
  private void disablePrimary() {
    fPriLabel.setEnabled(false);
    fPri.setEnabled(false);
    fInc.setEnabled(false);    
  }
  
  private void disableSchema() {
    fPref.setEnabled(false);
    fNone.setEnabled(false);
    fAuto.setEnabled(false);
    fThis.setEnabled(false);
    fPubLabel.setEnabled(false);
    fPub.setEnabled(false);
    fSysLabel.setEnabled(false);
    fSys.setEnabled(false);
    fDtdBrowse.setEnabled(false);
  }
  
  protected void resetXsdPref() {
    if (fAuto.getSelection() || fThis.getSelection() ||
        fRngThis.getSelection() || fRncThis.getSelection()) {
      fXsdPref.setSelection(false);
      fXsdNone.setSelection(true);
      fXsdThis.setSelection(false);
    }
  }

  protected void resetRncPref() {
    if (fAuto.getSelection() || fThis.getSelection() ||
        fRngThis.getSelection() || fXsdThis.getSelection()) {
      fRncPref.setSelection(false);
      fRncNone.setSelection(true);
      fRncThis.setSelection(false);
    }
  }

  protected void resetDtdPref() {
    if (fRngThis.getSelection() || fRncThis.getSelection() ||
        fXsdThis.getSelection()) {
      fPref.setSelection(false);
      fNone.setSelection(true);
      fAuto.setSelection(false);
      fThis.setSelection(false);
    }
  }

  protected void resetRngPref() {
    if (fAuto.getSelection() || fThis.getSelection() ||
        fRncThis.getSelection() || fXsdThis.getSelection()) {
      fRngPref.setSelection(false);
      fRngNone.setSelection(true);
      fRngThis.setSelection(false);
    }
  }

/**
 * Derives the DTD mode from the radio buttons and checks that the page is usable, then updates
 * fCurrent and the field enablement. The mode falls back to pref when none, auto and this are all
 * unselected. In this mode, pub empty and sys "x.dtd" passes, while both empty sets an error and
 * makes the page invalid. The typed ids are copied into fCurrent only in this mode; otherwise
 * fCurrent keeps its earlier ids.
 */
private void validate() {
  if (fValidate) {
    // Cleared for the duration so that enablement changes made here cannot recurse back into this
    // method through the listeners.
    fValidate = false;
    
    String how = "pref";
    if (fNone.getSelection()) {
      how = "none";
    } else if (fAuto.getSelection()) {
      how = "auto";
    } else if (fThis.getSelection()) {
      how = "this";
    }

    boolean usethis = how == "this" ;
    if (usethis) {
      String pub = fPub.getText();
      String sys = fSys.getText();
      if (pub == null || pub.length() == 0) {
        if (sys == null || sys.length() == 0) {
          // The error leaves the page invalid through setMessages, which blocks OK until an id is
          // entered.
          setMessages(Local.getString("At least one of PUBLIC id or SYSTEM id are required"),
              null);
        }
        else
          setMessages(null, null);
      }
      else
        setMessages(null, null);
      // The ids are stored even when both are empty, so fCurrent always mirrors the text fields in
      // this mode.
      fCurrent.fPub = pub;
      fCurrent.fSys = sys;
    } else {
      setMessages(null, null);
    }

    fPub.setEnabled(usethis);
    fSys.setEnabled(usethis);
    fPubLabel.setEnabled(usethis);
    fSysLabel.setEnabled(usethis);
    fDtdBrowse.setEnabled(usethis);
    
    fCurrent.fHow = how;
    adjustFieldState();
    
    // Any listener-driven pass counts as a change, even if the user re-selects the mode already in
    // effect.
    fChanged = true;
    fValidate = true;
  }
}
  
  private void adjustFieldState() {
    if (!fAuto.getSelection() && fThis.getSelection()) {
    }
  }

  /**
   * The page is valid exactly when there is no error message; warning is informational only.
   */
  public void setMessages(String error, String warning) {
    setErrorMessage(error);
    setMessage(warning);
    setValid(error == null);
  }

  /**
   * Builds the encoding fallback purely from the handler's workspace-level queries; it does not
   * depend on fFile.
   */
  public XMLEncodingPage.Props readDefaultProps() {
    XMLEncodingPage.Props props = new XMLEncodingPage.Props();
    props.fHonor = fHandler.honorXmlDecl();
    props.fWorkbench = fHandler.useWorkbenchDefault();
    props.fSpecified = fHandler.getEncodingPreference();
    return props;
  }

  /**
   * Starts from a copy of the defaults and overrides each of the three values only when the file
   * has its own non-null setting. For example, honor null keeps the default, honor "true" gives
   * true, and any other non-null string gives false.
   */
  public XMLEncodingPage.Props readProps(XMLEncodingPage.Props defaults) {
    XMLEncodingPage.Props props = new XMLEncodingPage.Props(defaults);
    String honor = fHandler.honorXmlDecl(fFile);
    if (honor != null)
      props.fHonor = honor.equals("true");
    String workbench = fHandler.useWorkbenchDefault(fFile);
    if (workbench != null)
      props.fWorkbench = workbench.equals("true");
    String specified = fHandler.getEncodingProperty(fFile);
    if (specified != null)
      props.fSpecified = specified;
    
    return props;
  }
  
  /**
   * Always writes all three values for the file, with booleans stored as the strings "true" and
   * "false". The return value reports whether any value differs from the snapshot read when the
   * page opened.
   */
  private boolean writeProps(IFile file, XMLEncodingPage.Props props) {
    fHandler.setHonorXmlDecl(file, props.fHonor ? "true" : "false");
    fHandler.setUseWorkbenchDefault(file,
        props.fWorkbench ? "true" : "false");
    fHandler.setEncodingProperty(file, props.fSpecified);

    if (props.fHonor != fInitialProps.fHonor ||
        props.fWorkbench != fInitialProps.fWorkbench ||
        props.fSpecified != fInitialProps.fSpecified)
      return true;
    else
      return false;
  }

  protected void performApply() {
  }

  public boolean performCancel() {
    return super.performCancel();
  }

  /**
   * Resets the encoding page, the four settings objects and the primary flag to defaults in place.
   * updateDisplay then shows the new values, and validate recomputes the mode, messages and
   * enablement. fChanged is set explicitly so performOk persists the defaults even if validate
   * made no change.
   */
  protected void performDefaults() {
    fPage.resetToDefault();
    fCurrent.reset(fDefault);
    fRngCurrent.reset(fRngDefault);
    fRncCurrent.reset(fRncDefault);
    fXsdCurrent.reset(fXsdDefault);
    fCurrentIsPrimary = fDefaultIsPrimary;
    updateDisplay();
    validate();
    fChanged = true;
    super.performDefaults();
  }

  /**
   * Pushes fCurrent into the widgets, selecting exactly the radio that matches fHow and enabling
   * the id fields and Browse only for this.
   */
  private void updateDisplay() {
	  // Prevents the modify events from the setText calls below from running validate against
	  // half-updated radio buttons.
	  fValidate = false;
	  fPub.setText(fCurrent.fPub);
	  fSys.setText(fCurrent.fSys);

	  boolean usethis = fCurrent.fHow.equals("this") ;
	  
	  fPref.setSelection(fCurrent.fHow.equals("pref"));
	  fNone.setSelection(fCurrent.fHow.equals("none"));
	  fAuto.setSelection(fCurrent.fHow.equals("auto"));
	  fThis.setSelection(usethis);

	  fPubLabel.setEnabled(usethis);
	  fPub.setEnabled(usethis);
	  fSysLabel.setEnabled(usethis);
	  fSys.setEnabled(usethis);
	  fDtdBrowse.setEnabled(usethis);
	  
	  fValidate = true;
  }
  
  /**
   * writeProps is evaluated first in the condition, so the encoding properties are written on
   * every OK whether or not fChanged is set.
   */
  public boolean performOk() {
    boolean notify = false;
    if (writeProps(fFile, fPage.getProps()) || fChanged)
      notify = true;
    if (fChanged) {
      XMLDTDSettings.setCurrentProperties(fFile, fCurrent);
      fXMLRngSettings.setCurrentProperties(fFile, fRngCurrent);
      fXMLRncSettings.setCurrentProperties(fFile, fRncCurrent);
      fXMLXsdSettings.setCurrentProperties(fFile, fXsdCurrent);
      fGeneralSettings.setSchemaPrimary(fFile, fCurrentIsPrimary);
    }
    
    // One notification covers both encoding and DTD or schema changes; none is sent when nothing
    // differs and nothing was edited.
    if (notify)
      PropertyChangeManager.getSingletonManager().notify(fFile);
    return super.performOk();
  }
}
