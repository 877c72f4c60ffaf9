/*
 * Edits an Acme property value in place by keeping one sub-editor per kind of value on a PageBook
 * and showing the page that fits the value's type. doSetValue works out that type, rebuilds the
 * chosen page, shows it and loads the value as text or as a combo index, recording the choice in
 * _activePage. doGetValue reads the active page and turns its raw string or index back into a
 * property value bound to m_enclosingProperty, or returns null when the text cannot be parsed.
 * Page editors pass their focus-loss and apply events up to this editor. The CellEditor
 * constructor runs createControl, so _editors exists before any call to doSetValue or activate.
 */
package org.valrilor.ui.view.element.part.propertyEditor;

import java.util.List;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.core.resource.IAcmeLanguageHelper;
import org.valrilor.acme.core.type.IAcmeAliasType;
import org.valrilor.acme.core.type.IAcmeBooleanType;
import org.valrilor.acme.core.type.IAcmeBooleanValue;
import org.valrilor.acme.core.type.IAcmeEnumType;
import org.valrilor.acme.core.type.IAcmeEnumValue;
import org.valrilor.acme.core.type.IAcmeFloatType;
import org.valrilor.acme.core.type.IAcmeIntType;
import org.valrilor.acme.core.type.IAcmeRecordType;
import org.valrilor.acme.core.type.IAcmeSequenceType;
import org.valrilor.acme.core.type.IAcmeSetType;
import org.valrilor.acme.core.type.IAcmeStringType;
import org.valrilor.acme.core.type.IAcmeStringValue;
import org.valrilor.acme.element.property.IAcmeProperty;
import org.valrilor.acme.element.property.IAcmePropertyType;
import org.valrilor.acme.element.property.IAcmePropertyValue;
import org.valrilor.acme.model.DefaultAcmeModel;
import org.valrilor.acme.model.util.core.UMBooleanValue;
import org.valrilor.acme.model.util.core.UMEnumValue;
import org.valrilor.acme.model.util.core.UMFloatValue;
import org.valrilor.acme.model.util.core.UMIntValue;
import org.valrilor.acme.model.util.core.UMPropertyValue;
import org.valrilor.acme.model.util.core.UMStringValue;
import org.valrilor.acme.type.AcmeTypeHelper;
import org.valrilor.ui.Debug;
import org.valrilor.ui.EclipseHelper;
import org.valrilor.ui.util.Listeners;
import org.valrilor.ui.widget.AutoApplyEditableComboBoxCellEditor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.PageBook;

public class PropertyValueCellEditor extends CellEditor {

	/**
	 * Property attached to every value that doGetValue builds; the complex page's openDialogBox
	 * reassigns it from the value it opens with.
	 */
	protected IAcmeProperty        m_enclosingProperty;
	/**
	 * Page indexes into _editors; OTHER doubles as the default branch of doGetValue, and
	 * createControl sizes the array to hold all seven.
	 */
	protected static final int     INT  = 0;
	protected static final int     FLOAT   = 1;
	protected static final int     STRING  = 2;
	protected static final int     BOOL    = 3;
	protected static final int     ENUM    = 4;
	protected static final int     COMPLEX = 5;
	protected static final int     OTHER   = 6;
	/**
	 * Page that doSetValue last showed; doGetValue and activate read it, and it stays 0 (INT)
	 * until a value has been set.
	 */
	private int                    _activePage;
	private IAcmeEnumType          _currentEnumType;
	/**
	 * Enum value names in the order getValues returns them, so a combo selection index maps
	 * straight into this array.
	 */
	private String[]               _currentEnumValues;
	/**
	 * ENUM and COMPLEX stay null until doSetValue first needs them.
	 */
	CellEditor[]                   _editors;
	PageBook                       _pbEditors;
	
	private IAcmeLanguageHelper        m_helper;
	/**
	 * Candidate dialog editors; EclipseHelper picks one that fits the type being edited.
	 */
	private final ComplexPropertyValueEditor[] m_editors;

	@SuppressWarnings("serial")
	private class ComplexPropertyValueCellEditor extends PropertyValueDialogEditor {

		/**
		 * Built only from doSetValue, so it takes the helper and enclosing property current at
		 * that moment.
		 */
		public ComplexPropertyValueCellEditor(Composite parent) {
			super(parent, PropertyValueCellEditor.this.m_helper, PropertyValueCellEditor.this.m_enclosingProperty);
		}

		@Override
		protected void fireApplyEditorValue() {
			super.fireApplyEditorValue();
			PropertyValueCellEditor.this.fireApplyEditorValue();
		}

		@Override
		protected void focusLost() {			
			super.focusLost();
			PropertyValueCellEditor.this.focusLost();
		}

		@Override
		protected Object openDialogBox(Control cellEditorWindow) {
			Object value = this.getValue();
			IAcmeType type = null;
			if (value instanceof IAcmePropertyValue) {
				// if our value isn't an erroneous one, lets go find the type
				IAcmePropertyValue val = (IAcmePropertyValue)value;
				PropertyValueCellEditor.this.m_enclosingProperty = val.getEnclosingProperty();
				if (PropertyValueCellEditor.this.m_enclosingProperty == null) {
					type = val.getType();
				}
				else {
					if (PropertyValueCellEditor.this.m_enclosingProperty.getType() != null) {
						if (PropertyValueCellEditor.this.m_enclosingProperty.getType() instanceof IAcmeAliasType) {
							IAcmeAliasType aT = (IAcmeAliasType)PropertyValueCellEditor.this.m_enclosingProperty.getType();
							type = aT.getAliasedTypeDefinition();
						}
						else {
							type = PropertyValueCellEditor.this.m_enclosingProperty.getType();
						}
					}
				}
			}
			else if (value instanceof AcmeErroneousPropertyValue) {
				AcmeErroneousPropertyValue erroneousPropertyValue = (AcmeErroneousPropertyValue)value;
				PropertyValueCellEditor.this.m_enclosingProperty = erroneousPropertyValue.getEnclosingProperty();
				if (erroneousPropertyValue.getType() != null) {
					type = erroneousPropertyValue.getType();
				}
				else {
					type = m_desiredType;
				}
			}

			ComplexPropertyValueEditor editor = EclipseHelper.getAppropriateComplexValueEditor(type,PropertyValueCellEditor.this.m_editors);
			if (editor != null) {
				ComplexValueEditorDialog dialog = new ComplexValueEditorDialog(cellEditorWindow.getShell(),
						type, editor);
				// An erroneous value cannot seed the dialog, so the dialog starts empty.
				if (PropertyValueCellEditor.this.getValue() instanceof AcmeErroneousPropertyValue) {
					dialog.setValue(null);
					this.setPropertyValue(null);
				}
				else {
					dialog.setValue((IAcmePropertyValue)PropertyValueCellEditor.this.getValue());
					this.setPropertyValue((IAcmePropertyValue)dialog.getValue());
					
				}
				if (dialog.open() == Window.OK) {
					return dialog.getValue();
				}
			}
			deactivate();
			getControl().setVisible(false);
			return null;
		}
		
		// only record types are accepted as the desired type
		@Override
		protected void setDesiredType(IAcmeType type) {
			// Types other than records leave m_desiredType unchanged.
			if (type instanceof IAcmeRecordType) {
				m_desiredType = (IAcmeRecordType)type;
			}
		}
	}

	/**
	 * Normally, using a regular cell editor captures focus-loss as expected (e.g., a click on
	 * a background view, a key hit, etc).  However, this break down when we have a drop down box or
	 * button.  The simple check here (performed in all of the overrides below) will capture the case
	 * when the selection has left the cell-editor (by making sure our control no longer has focus).
	 */
	@SuppressWarnings("serial")
	private class PropertyValueTextCellEditor extends TextCellEditor {

		public PropertyValueTextCellEditor(Composite parent) {
			super(parent);
		}	
		
		@Override
		protected void doSetValue(Object value) {
			// Selecting all after each load lets the first keystroke replace the shown value.
			super.doSetValue(value);
			((Text)getControl()).selectAll();
		}

		@Override
		protected void focusLost() {
			// Both this editor and the outer one report the focus loss, so the outer editor's
			// listeners see it.
			if (!getControl().isFocusControl()) {
				super.focusLost();
				PropertyValueCellEditor.this.focusLost();
			}		
		}
		
		
	}

	/**
	 * Normally, using a regular cell editor captures focus-loss as expected (e.g., a click on
	 * a background view, a key hit, etc).  However, this break down when we have a drop down box or
	 * button.  The simple check here (performed in all of the overrides below) will capture the case
	 * when the selection has left the cell-editor (by making sure our control no longer has focus).
	 */
	@SuppressWarnings("serial")
	private class PropertyCellComboCellEditor extends AutoApplyEditableComboBoxCellEditor {
		public PropertyCellComboCellEditor(Composite parent, String[] list) {
			super(parent, list);
		}

		protected void focusLost() {
			if (!getControl().isFocusControl()) {
				super.focusLost();
				PropertyValueCellEditor.this.focusLost();
			}
		}

		@Override
		protected Object doGetValue() {
			Object o = super.doGetValue();
			if (o instanceof Integer) {
				int i = ((Integer)o).intValue();
				if (i == -1) {
					CCombo combo = (CCombo)getControl();
					return combo.getText();
				}
			}
			return o;
		}
	}

	public PropertyValueCellEditor(Composite parent, 
			IAcmeLanguageHelper helper,
			ComplexPropertyValueEditor[] editors) {
		// The superclass constructor builds the pages through createControl before m_helper and
		// m_editors are assigned, so page creation must not depend on either of them.
		super(parent);
		m_helper = helper;
		m_editors = editors;
	}
	
	public PropertyValueCellEditor(Composite parent, 
			int style,
			IAcmeLanguageHelper helper,
			ComplexPropertyValueEditor[] editors) {		
		// Same as the constructor above, with SWT style bits passed to the superclass.
		super(parent, style);
		m_helper = helper;
		m_editors = editors;			
	}
		

	 /* (non-Javadoc)
     * Method declared on CellEditor.
     */
    @Override
	public void activate() {
		super.activate();	
		// Activates whichever page doSetValue last showed.
		_editors[_activePage].activate();
	}

	private CellEditor createBooleanEditor(PageBook editors) {
		// The item order sets the mapping that doGetValue and doSetValue rely on: index 0 is true
		// and index 1 is false.
		ComboBoxCellEditor editor = new PropertyCellComboCellEditor(editors, new String[] {"true", "false"});
		
		return editor;
	}

	@Override
	protected Control createControl(Composite parent) {
		// The PageBook shows one page control at a time, and each sub-editor's control is a child
		// of it.
		_pbEditors = new PageBook(parent, 0);
		
		_editors = new CellEditor[7];
		_editors[INT] = createIntEditor(_pbEditors);
		_editors[FLOAT] = createFloatEditor(_pbEditors);
		_editors[STRING] = createStringEditor(_pbEditors);
		_editors[BOOL] = createBooleanEditor(_pbEditors);
		_editors[ENUM] = null; // set later
		_editors[COMPLEX] = null; // set later
		_editors[OTHER] = new PropertyValueTextCellEditor(_pbEditors);
				
		return _pbEditors;
	}
		
	private CellEditor createFloatEditor(PageBook editors) {
		// A fresh text page whose DoubleValidator filters edits; doGetValue later parses the text
		// with Double.parseDouble. doSetValue calls this again each time, because it disposes and
		// rebuilds the page.
		TextCellEditor editor = new PropertyValueTextCellEditor(editors);
		Text text = (Text)editor.getControl();
		Listeners.DoubleValidator v = new Listeners.DoubleValidator();
		v.setTarget(text);
		text.addVerifyListener(v.getValidator());			
		return editor;
	}
	
	/**
	 * Create the int page
	 * 
	 * @param editors
	 */
	private CellEditor createIntEditor(PageBook editors) {
		// A fresh text page filtered by IntValidator; doGetValue parses its text with
		// Integer.parseInt.
		TextCellEditor editor = new PropertyValueTextCellEditor(editors);
		Text text = (Text)editor.getControl();
		Listeners.IntValidator v = new Listeners.IntValidator();
		v.setTarget(text);
		text.addVerifyListener(v.getValidator());			
		return editor;
	}
	
	private CellEditor createStringEditor(PageBook editors) {
		// A fresh text page filtered by StringValidator; its text is wrapped as a string value
		// without quotes.
		TextCellEditor editor = new PropertyValueTextCellEditor(editors);
		Text text = (Text)editor.getControl();
		Listeners.StringValidator v = new Listeners.StringValidator();
		v.setTarget(text);
		text.addVerifyListener(v.getValidator());		
		return editor;
	}
	
	@Override
	protected Object doGetValue() {
		Object val = null;	
		
		switch (_activePage) {
		case INT:	
			String intText = (String)_editors[INT].getValue();
			try {
				int intV = Integer.parseInt(intText);
				UMIntValue intValue = new UMIntValue(intV);
				intValue.setEnclosingProperty(m_enclosingProperty);
				return intValue;
			}
			catch (NumberFormatException e) {
				return null;
			}		
		case FLOAT:	
			String fVal = (String)_editors[FLOAT].getValue();
			try {
				double dubV = Double.parseDouble(fVal);
				UMFloatValue floatValue = new UMFloatValue((float)dubV);
				floatValue.setEnclosingProperty(m_enclosingProperty);
				return floatValue;
			}
			catch (NumberFormatException e) {
				return null;
			}
		case STRING:	
			String str = (String)_editors[STRING].getValue();
			UMStringValue stringValue = new UMStringValue(str);
			stringValue.setEnclosingProperty(m_enclosingProperty);
			return stringValue;		
		case BOOL:
			Object o = _editors[BOOL].getValue();
			// Index 0 means true and index 1 means false, as in createBooleanEditor. Text typed
			// outside the list arrives as a String and is kept as an erroneous boolean value so it
			// can be shown again.
			if (o instanceof Integer) {
				Integer i = (Integer)_editors[BOOL].getValue();
				if (i == 0) {
					UMBooleanValue booleanValue = new UMBooleanValue(true);
					booleanValue.setEnclosingProperty(m_enclosingProperty);
					return booleanValue;
				}
				else if (i == 1){
					UMBooleanValue booleanValue = new UMBooleanValue(false);
					booleanValue.setEnclosingProperty(m_enclosingProperty);
					return booleanValue;
				}
			}
			else if (o instanceof String) {
				// erroneous value
				return new AcmeErroneousPropertyValue((String)o, 
						DefaultAcmeModel.defaultBooleanType(),
						m_enclosingProperty);
			}
			// falls through to the enum handling
		case ENUM:
			// did the user enter text?
			val = _editors[ENUM].getValue();
			// Typed text is parsed by the helper with no type hint; if parsing fails, the error is
			// logged and null is returned.
			if (val instanceof String) {
				String anonymousTypeVal = (String)val;
				try {
					return m_helper.propertyValueFromString(anonymousTypeVal, null);
				}
				catch (Exception e) {
					Debug.errorln(e);
					return null;
				}
			}
			// did the user edit and existing enum?
			else if (val instanceof Integer) {
				// A selected index picks the value name that doSetValue collected for the current
				// enum type.
				int index = ((Integer)val).intValue();
				if (_currentEnumValues != null) {
					UMEnumValue theenum = 
						new UMEnumValue(_currentEnumValues[index]);
					theenum.setEnclosingProperty(m_enclosingProperty);
					return theenum;
				}
			}
			return null;
		case COMPLEX:
			 val = _editors[COMPLEX].getValue();
			 // A value built by the dialog is rebound to the current enclosing property; any other
			 // non-null value passes through unchanged. Null reaches the break and is returned as
			 // null.
			 if (val instanceof UMPropertyValue) {
				 UMPropertyValue recVal = (UMPropertyValue)val;
				 recVal.setEnclosingProperty(m_enclosingProperty);
				 return val;
			 }
			 else if (val != null) { 
				 // for erroneous values 
				 return val;
			 }
			 break;
		default:
			// erroneous or other, don't know the type
			val = (String)_editors[OTHER].getValue();
			// Empty text means no value, so the helper is not asked to parse it.
			if ("".equals(val)) {
				return null;
			}
			try {
				return m_helper.propertyValueFromString((String)val, null);
			}
			catch (Exception e) {
				Debug.errorln("Failed to execute propertyValueFromString(\"" + val + "\")");			
				Debug.errorln(e);
				return null;
			}
			
		}
		return val;
	}

	/**
	 * Left empty; focus is not moved here, and activate only activates the shown page.
	 */
	@Override
	protected void doSetFocus() {
	}

	@Override
	protected void doSetValue(Object value) {
		try {		
			if (value instanceof IAcmePropertyValue) {
				// Type resolution starts from the any type and prefers the enclosing property's
				// type. It falls back to the value's own type when that is missing or any, unwraps
				// one alias (and a property type to its structure), and as a last resort infers
				// the type from the value. For example, a value whose own type is an int type,
				// held in a property declared any, lands on the int page.
				IAcmeType type = DefaultAcmeModel.defaultAnyType();
				IAcmePropertyValue pVal = (IAcmePropertyValue)value;
				if (pVal.getEnclosingProperty() != null) {
					type = pVal.getEnclosingProperty().getType();
				}
				if ((type == null || type == DefaultAcmeModel.defaultAnyType()) && pVal.getType() != null ) {
					type = pVal.getType();
				}
				if (type instanceof IAcmeAliasType) {
					IAcmeAliasType aT = (IAcmeAliasType)type;
					type = aT.getAliasedTypeDefinition();
					if (type instanceof IAcmePropertyType) {
						type = ((IAcmePropertyType)type).getTypeStructure();
					}
				}
				
				if (type == null || type == DefaultAcmeModel.defaultAnyType()) {
					type = inferTypeFromValue(pVal);
				}
	
				// integer page
				if (type instanceof IAcmeIntType) {
					_activePage = INT;
					// Disposing and recreating the page gives each value a fresh control with its
					// own validator.
					_editors[INT].dispose();
					_editors[INT] = createIntEditor(_pbEditors);
					_pbEditors.showPage(_editors[INT].getControl());
					_editors[INT].setValue(m_helper.propertyValueToString(pVal, null));
				}
				// float page
				else if (type instanceof IAcmeFloatType) {
					_activePage = FLOAT;
					_editors[FLOAT].dispose();
					_editors[FLOAT] = createFloatEditor(_pbEditors);
					_pbEditors.showPage(_editors[FLOAT].getControl());
					_editors[FLOAT].setValue(m_helper.propertyValueToString(pVal, null));
				}
				// string page
				else if (type instanceof IAcmeStringType) {
					_activePage = STRING;
					_editors[STRING].dispose();
					_editors[STRING] = null;
					_editors[STRING] = createStringEditor(_pbEditors);
					_pbEditors.showPage(_editors[STRING].getControl());
					IAcmeStringValue val = null;
					if (pVal instanceof AcmeErroneousPropertyValue) {
						val = new UMStringValue(((AcmeErroneousPropertyValue)pVal).getValue());
					}
					else {
						val = (IAcmeStringValue)pVal;
					}
					// The helper's text for a string carries a surrounding quote character at each
					// end, and both are cut off below, so a quoted abc shows as abc. Text shorter
					// than two characters makes substring throw, and the catch at the end logs it.
					String s = m_helper.propertyValueToString(val, null);
					// strip the surrounding quotes
					_editors[STRING].setValue(s.substring(1, s.length() - 1));
				}
				// boolean page
				else if (type instanceof IAcmeBooleanType) {
					_activePage = BOOL;
					_editors[BOOL].dispose();
					_editors[BOOL] = createBooleanEditor(_pbEditors);
					_pbEditors.showPage(_editors[BOOL].getControl());
					if (pVal instanceof IAcmeBooleanValue) {
						IAcmeBooleanValue val = (IAcmeBooleanValue)pVal;
						// True selects index 0 and false selects index 1, matching the combo
						// items.
						if (val.getValue()) {
							_editors[BOOL].setValue(new Integer(0));
						}
						else {
							_editors[BOOL].setValue(new Integer(1));
						}
					}
					else {
						// For a non-boolean value, selecting -1 clears the selection and then the
						// helper's text is written, so the invalid entry stays visible and
						// doGetValue reads it back as a String.
						CCombo c = (CCombo)_editors[BOOL].getControl();
						_editors[BOOL].setValue(new Integer(-1));
						c.setText(m_helper.propertyValueToString(pVal, null));
					}					
				}
				// enum page
				else if (type instanceof IAcmeEnumType) {
					// valIndex stays -1 if no name matches the value's text, and if names repeat,
					// the last match wins. For example, values [red, green, blue] with value text
					// green give valIndex 1.
					_currentEnumType = (IAcmeEnumType)type;
					// collect the enum's values and find the index of the current one
					_currentEnumValues = null;
					List<String> vals = _currentEnumType.getValues();
					int valIndex = -1;
					int index = 0;
					_currentEnumValues = new String[vals.size()];					
					for (String eval : vals) {
						_currentEnumValues[index++] = eval;
						if (eval.equals(m_helper.propertyValueToString(pVal, null))) {
							valIndex = index - 1;
						}
					}
					if (_editors[ENUM] != null) {
						_editors[ENUM].dispose();
					}
					_editors[ENUM] = new PropertyCellComboCellEditor(_pbEditors,_currentEnumValues);					
					if (value instanceof IAcmeEnumValue) {						
						_editors[ENUM].setValue(new Integer(valIndex));						
					}
					else if (value instanceof AcmeErroneousPropertyValue) {
						// Text is set after selecting -1, which clears it, so the erroneous input is
						// what the combo shows.
						CCombo c = (CCombo)_editors[ENUM].getControl();
						_editors[ENUM].setValue(new Integer(-1));
						c.setText(m_helper.propertyValueToString(pVal, null));
					}
					else {
						// A value that is neither an enum value nor erroneous gets a plain text
						// page limited to Acme identifiers; doGetValue then sees a String and
						// parses it.
						_editors[ENUM] = new PropertyValueTextCellEditor(_pbEditors);										
						((Text)_editors[ENUM].getControl()).addVerifyListener(Listeners.VERIFY_ACMEID);
						_editors[ENUM].setValue(m_helper.propertyValueToString(pVal, null));
					}
					_pbEditors.showPage(_editors[ENUM].getControl());
					_activePage = ENUM;
				}								
				// record page
				else if (type instanceof IAcmeRecordType || type instanceof IAcmeSequenceType ||
						type instanceof IAcmeSetType) {
					if (_editors[COMPLEX] != null) {
						_editors[COMPLEX].dispose();
					}
					// The complex page is always rebuilt, so it picks up the current helper and
					// enclosing property.
					_editors[COMPLEX] = new ComplexPropertyValueCellEditor(_pbEditors);
					_activePage = COMPLEX;
					_pbEditors.showPage(_editors[COMPLEX].getControl());
					_editors[COMPLEX].setValue(value);
				}
				else {
					// Every other type goes to the free-text page: erroneous values show their raw
					// text, and all other values show the helper's rendering.
					IAcmePropertyValue val = (IAcmePropertyValue)value;
					_activePage = OTHER;
					_editors[OTHER].dispose();
					_editors[OTHER] = new PropertyValueTextCellEditor(_pbEditors);
					_pbEditors.showPage(_editors[OTHER].getControl());
					int index = OTHER;
					if (!(val instanceof AcmeErroneousPropertyValue)) {						
						_editors[index].setValue(m_helper.propertyValueToString(pVal, null));
					}
					else {
						_editors[index].setValue(((AcmeErroneousPropertyValue)pVal).getValue());
					}
				}
			}
		}
		catch (Exception e) {
			// Failures are logged and not rethrown, so whatever page and partial state were
			// reached stay as they are.
			Debug.errorln("Faild to execute doSetValue() in PropertyValueCellEditor.");
			Debug.errorln(e);
		}
	}
	
	private IAcmeType inferTypeFromValue(IAcmePropertyValue val) {
		// Used only when neither the property nor the value supplies a usable type.
		return AcmeTypeHelper.inferPropertyType(val);
	}
	
	@Override
	public void fireApplyEditorValue() {		
		super.fireApplyEditorValue();
	}
	
	@Override
	protected void focusLost() {
		// Called by the page editors only once their own control has lost focus.
		super.focusLost();
	}
	
	public void setLanguageHelper(IAcmeLanguageHelper helper) {
		// Later doGetValue and doSetValue calls use this helper; a complex page that is already
		// built keeps the helper it was given at construction.
		m_helper = helper;
	}
	
}
