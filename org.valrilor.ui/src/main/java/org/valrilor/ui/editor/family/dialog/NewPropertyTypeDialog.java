/*
 * A dialog for naming a property type and choosing its kind, with the details for enum, record,
 * sequence and set kinds handled by a PropertyTypeDetailInspector. createDialogArea builds a name
 * field and one radio button per kind. Each name edit re-runs validate, which enables or disables
 * OK. Each radio click switches the inspector page and updates m_currentSelection. okPressed
 * stores the name and a type built from the chosen kind, which getNewTypeName and getNewType
 * return after the dialog closes. When given an existing type, the dialog shows its name locked
 * and selects the radio for its kind.
 */
package org.valrilor.ui.editor.family.dialog;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.core.type.IAcmeBooleanType;
import org.valrilor.acme.core.type.IAcmeEnumType;
import org.valrilor.acme.core.type.IAcmeFloatType;
import org.valrilor.acme.core.type.IAcmeIntType;
import org.valrilor.acme.core.type.IAcmeRecordType;
import org.valrilor.acme.core.type.IAcmeSequenceType;
import org.valrilor.acme.core.type.IAcmeSetType;
import org.valrilor.acme.core.type.IAcmeStringType;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.property.IAcmePropertyType;
import org.valrilor.acme.model.DefaultAcmeModel;
import org.valrilor.ui.util.Listeners;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NewPropertyTypeDialog extends TitleAreaDialog
{
  private boolean m_editable = false;
  
  private Button m_otherBtn;
  
  private Button m_setBtn;
  
  private Button m_sequenceBtn;

  private Button m_recordBtn;

  private Button m_enumBtn;

  private Button m_booleanBtn;

  private Button m_floatBtn;

  private Button m_intBtn;

  private Text m_nameTxt;
  
  private String[] m_availablePropertyTypes;

  /**
   * Constant order matches the radio order, and each lowercased name is the button label, e.g.
   * SEQUENCE becomes "sequence".
   */
  enum Types { INT, FLOAT, STRING, BOOLEAN, ENUM, RECORD, SEQUENCE, SET, OTHER};

  /**
   * The kind constructNewType reads; button listeners and selectKind keep it in step with the
   * checked radio.
   */
  protected Types m_currentSelection;

  /**
   * Stays null unless OK is pressed, because only okPressed assigns it and m_type.
   */
  private String m_name;

  private IAcmeType m_type;
  
  /**
   * The scope in which validate looks up names for duplicates; it is also handed to the inspector.
   */
  private final IAcmeElement m_family;
  
  /**
   * Non-null means an existing type is being inspected; its own name is then exempt from the
   * duplicate check.
   */
  private IAcmePropertyType m_origType;

  private Button m_stringBtn;
  
  private PropertyTypeDetailInspector m_propertyTypeDetailsInspector;

  /**
   * @wbp.parser.constructor
   */
  public NewPropertyTypeDialog (Shell parentShell, IAcmeElement context)
  {
    super(parentShell);
    m_family = context;
    setTitle("New property type");
  }
  
  public NewPropertyTypeDialog (Shell parentShell, IAcmeElement context, IAcmePropertyType propertyType)
  {
    this(parentShell, context);
    m_origType = propertyType;
    // Replaces the title the delegated constructor just set.
    setTitle("Inspect property type " + propertyType.getName());
  }

  @Override
  public Control createDialogArea (Composite parent)
  {
    Composite area = (Composite) super.createDialogArea(parent);

    Composite container = new Composite(area, SWT.NONE);
    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 2;
    container.setLayout(gridLayout);
    container.setLayoutData(new GridData(GridData.FILL_BOTH));

    Label typeNamelbl = new Label(container, SWT.NONE);
    typeNamelbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
    typeNamelbl.setText("Type Name: ");
    
    m_nameTxt = new Text(container, SWT.BORDER);
    // The verify listener filters what may be typed; the modify listener revalidates after every
    // accepted change.
    m_nameTxt.addVerifyListener(Listeners.VERIFY_ACMEID);
    m_nameTxt.addModifyListener(new ModifyListener() {
  	  @Override
  	public void modifyText(ModifyEvent e) {
  		validate();
  	  }});

    m_nameTxt.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

    Group typegrp = new Group(container, SWT.NONE);
    typegrp.setLayout(new RowLayout());
    typegrp.setText("Kind:");
    typegrp.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 2, 1));

    m_intBtn = createTypeRadioButton(typegrp, Types.INT);
    m_floatBtn = createTypeRadioButton(typegrp, Types.FLOAT);
    m_stringBtn = createTypeRadioButton(typegrp, Types.STRING);
    m_booleanBtn = createTypeRadioButton(typegrp, Types.BOOLEAN);
    m_enumBtn = createTypeRadioButton(typegrp, Types.ENUM);
    m_recordBtn = createTypeRadioButton(typegrp, Types.RECORD);
    m_sequenceBtn = createTypeRadioButton(typegrp, Types.SEQUENCE);
    m_setBtn = createTypeRadioButton(typegrp, Types.SET);
    m_otherBtn = createTypeRadioButton(typegrp, Types.OTHER);
    
    m_propertyTypeDetailsInspector = new PropertyTypeDetailInspector(container);
    
    // INT is the default kind. validate runs here before the button bar exists, so it can only set
    // the error message.
    m_intBtn.setSelection(true);
    validate();
    m_currentSelection = Types.INT;
    m_propertyTypeDetailsInspector.showPage(Types.INT);
    
    if(m_family != null)
    	m_propertyTypeDetailsInspector.setScope(m_family);
    
    // Runs after the INT default so that it overrides it with the original's kind. Setting the
    // name text also fires validate.
    if(m_origType != null)
    	fillFromOrigType();
    
    return area;
  }
  
  private void validate () {
	  String name = m_nameTxt.getText();
	  Button okButton = getButton(IDialogConstants.OK_ID);
	  if(name.equals("")) {
		  setErrorMessage("Type name cannot be empty");
		  if(okButton != null) { okButton.setEnabled(false); }
	  }
	  else if((m_origType == null || !name.equals(m_origType.getName())) && m_family.lookupName(name) != null) {
		  setErrorMessage("Type name \"" + name + "\" is already declared in this scope.");
		  if(okButton != null) { okButton.setEnabled(false); }
	  }
	  else {
		  setErrorMessage(null);
		  if(okButton != null) { okButton.setEnabled(true); }
	  }
  }

  /**
   * Builds one radio button for a kind; clicking it shows that kind's inspector page and records
   * the kind as current.
   */
  private Button createTypeRadioButton (Group typegrp, final Types kind)
  {
    Button b = new Button(typegrp, SWT.RADIO);
    b.setText(kind.name().toLowerCase());
    b.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected (SelectionEvent e)
      {
        m_propertyTypeDetailsInspector.showPage(kind);
        m_currentSelection = kind;
      }
    });
    return b;
  }
  
  @Override
  protected void createButtonsForButtonBar (Composite parent)
  {
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    createButton(parent, IDialogConstants.CANCEL_ID, 
      IDialogConstants.CANCEL_LABEL, false);
    // Validates again now that the OK button exists, so an empty or duplicate starting name
    // disables it from the start.
    validate();
  }

  @Override
  protected Point getInitialSize ()
  {
    return new Point(547, 375);
  }

  protected boolean isEditable() {
    return m_editable;
  }
  
  public void setEditable(boolean editable) {
    m_editable = editable;
    // Forwards the flag only once the inspector has been built in createDialogArea.
    if(m_propertyTypeDetailsInspector != null) { m_propertyTypeDetailsInspector.setEditable(editable); }
  }

  @Override
  protected void okPressed() 
  {
    // Read before super.okPressed closes the dialog, after which the text widget is no longer
    // usable.
    m_name = m_nameTxt.getText();
    m_type = constructNewType();
    super.okPressed();
  }
  
  /**
   * Int, float, string and boolean map to the model's default types. The four structured kinds
   * take their type from the inspector's page for that kind. OTHER gives the default any type.
   */
  private IAcmeType constructNewType() 
  {
    switch (m_currentSelection) {
    case INT:
      return DefaultAcmeModel.defaultIntType();
    case FLOAT:
      return DefaultAcmeModel.defaultFloatType();
    case STRING:
      return DefaultAcmeModel.defaultStringType();
    case BOOLEAN:
      return DefaultAcmeModel.defaultBooleanType();
    case RECORD:
    case SET:
    case SEQUENCE:
    case ENUM:
      return m_propertyTypeDetailsInspector.getPropertyType(m_currentSelection);
    case OTHER:
    default:
      return DefaultAcmeModel.defaultAnyType();
    }
  }
  
  public String getNewTypeName() {
	  return m_name;
  }
  
  public IAcmeType getNewType() {
	  return m_type;
  }
  
  private void fillFromOrigType() 
  {
	  if(m_origType != null) {
		  m_nameTxt.setText(m_origType.getName());
		  // The name cannot be changed while inspecting, so the duplicate exemption in validate
		  // always applies to it.
		  m_nameTxt.setEnabled(false);

		  m_propertyTypeDetailsInspector.setPropertyType(m_origType);
		  // Checked in a fixed order, first match wins; since m_origType is an IAcmePropertyType,
		  // the last branch catches any kind not matched earlier.
		  if(m_origType instanceof IAcmeIntType) { selectKind(m_intBtn, Types.INT); }
		  else if(m_origType instanceof IAcmeFloatType) { selectKind(m_floatBtn, Types.FLOAT); }
		  else if(m_origType instanceof IAcmeStringType) { selectKind(m_stringBtn, Types.STRING); }
		  else if(m_origType instanceof IAcmeBooleanType) { selectKind(m_booleanBtn, Types.BOOLEAN); }
		  else if(m_origType instanceof IAcmeRecordType) { selectKind(m_recordBtn, Types.RECORD); }
		  else if(m_origType instanceof IAcmeSetType) { selectKind(m_setBtn, Types.SET); }
		  else if(m_origType instanceof IAcmeSequenceType) { selectKind(m_sequenceBtn, Types.SEQUENCE); }
		  else if(m_origType instanceof IAcmeEnumType) { selectKind(m_enumBtn, Types.ENUM); }
		  else if(m_origType instanceof IAcmePropertyType) { selectKind(m_otherBtn, Types.OTHER); }
	  }
	  else {
		  m_nameTxt.setText("PropT");
	  }
  }
  
  /**
   * Needs the widgets from createDialogArea, because fillFromOrigType writes to the name field and
   * buttons.
   */
  public void setPropertyType(IAcmePropertyType type) {
	  this.m_origType = type;
	  fillFromOrigType();
  }
  
  /**
   * SWT's setSelection neither clears sibling radios nor fires selection listeners. This loop
   * therefore unchecks every other button, and the kind and page are set here by hand.
   */
  private void selectKind(Button button, Types kind) {
	  for(Button b : new Button[] { m_intBtn, m_floatBtn, m_stringBtn, m_booleanBtn, m_enumBtn,
			  m_recordBtn, m_sequenceBtn, m_setBtn, m_otherBtn }) {
		  b.setSelection(b == button);
	  }
	  m_currentSelection = kind;
	  m_propertyTypeDetailsInspector.showPage(kind);
  }
}
