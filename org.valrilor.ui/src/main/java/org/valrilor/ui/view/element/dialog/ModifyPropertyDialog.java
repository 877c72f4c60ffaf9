/*
 * Shows a dialog for editing a property's name, type and value, and returns the results through
 * getter methods once OK succeeds. createDialogArea builds a name field, a type combo filled from
 * the types in scope, and a PropertyValueInspector, and the modify flags decide which of them are
 * enabled. validate runs on every name edit and enables OK only for a non-empty name that does not
 * clash in the context element. okPressed resolves the chosen type, reads and type-checks the
 * value, and closes the dialog only if both steps succeed. The static helpers list the property
 * types available in a scope: the built-in primitives and "any" first, then the scope's other
 * property types sorted by name, then the unspecified type last.
 */
package org.valrilor.ui.view.element.dialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.core.IAcmeScopedObject;
import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.core.resource.IAcmeLanguageHelper;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.property.IAcmeProperty;
import org.valrilor.acme.element.property.IAcmePropertyBearer;
import org.valrilor.acme.element.property.IAcmePropertyType;
import org.valrilor.acme.element.property.IAcmePropertyValue;
import org.valrilor.acme.model.DefaultAcmeModel;
import org.valrilor.acme.model.scope.IAcmeScope;
import org.valrilor.acme.type.AcmeTypeHelper;
import org.valrilor.ui.Debug;
import org.valrilor.ui.util.Listeners;
import org.valrilor.ui.view.element.part.propertyEditor.ComplexPropertyValueEditor;
import org.valrilor.ui.widget.PropertyValueInspector;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog that handles editing the name and value of a property.
 * 
 */
public class ModifyPropertyDialog extends TitleAreaDialog {

	/**
	 * Passed to List.toArray so that the list is returned as a typed IAcmeType array, even when it
	 * is empty.
	 */
	private static final IAcmeType[] EMPTY_ACME_PROPERTY_TYPES = new IAcmeType[0];

	/**
	 * These are bit flags, so callers can OR them together; createDialogArea and validate test
	 * each bit separately with AND.
	 */
	public static int MODIFY_DETAILS = 1;
	public static int MODIFY_VALUE = 2;

	private Composite m_parent;

	private Text m_nameText;
	private Combo m_typeCombo;

	private IAcmeProperty m_propertyToModify = null;
	/**
	 * validate compares name lookups against this object, so a name that resolves to this property
	 * is not treated as a clash.
	 */
	private IAcmeProperty m_referenced_property = null;

	/**
	 * These fields are filled only by okPressed, so they stay null until OK has been pressed.
	 */
	public String m_propertyName;
	public IAcmeType m_propertyType;
	public IAcmePropertyValue m_propertyValue;

	private List<IAcmeProperty> m_metaProperties;
	
	private static Map<String, IAcmeType> m_primitiveTypes = new Hashtable<String, IAcmeType>();
	static {
		m_primitiveTypes.put("string", DefaultAcmeModel.defaultStringType());
		m_primitiveTypes.put("int", DefaultAcmeModel.defaultIntType());
		m_primitiveTypes.put("float", DefaultAcmeModel.defaultFloatType());
		m_primitiveTypes.put("boolean", DefaultAcmeModel.defaultBooleanType());
	}

	private int _modifyFlags = 0;
	private PropertyValueInspector _valueInspector;
	private IAcmeLanguageHelper m_language_helper;

	/**
	 * This element is used for name lookups, for type lists and for type checking; it may be null,
	 * and validate then skips the uniqueness check.
	 */
	private final IAcmeElement m_context;

	private final ComplexPropertyValueEditor[] m_editors;

	private String m_description;

	/**
	 * Constructor that takes the shell parent, the property being edited, the
	 * context in which the property is being modified and flags telling
	 * whether the property details and/or value may be edited.
	 * 
	 * @param parentShell
	 * @param prop
	 * @param referencedProperty
	 * @param flags
	 * @param context
	 * @param languageHelper
	 * @param editors
	 */
	public ModifyPropertyDialog(Shell parentShell, IAcmeProperty prop,
			IAcmeProperty referencedProperty, int flags, IAcmePropertyBearer context, IAcmeLanguageHelper languageHelper, ComplexPropertyValueEditor[] editors) {
		super(parentShell);
		this.m_propertyToModify = prop;
		this.m_referenced_property = referencedProperty;
		_modifyFlags = flags;

		this.m_editors = editors;
		
		// walk up from nested properties to the owning element
		while( context != null && ! (context instanceof IAcmeElement) ) {
			if( context instanceof IAcmeProperty ) context = ((IAcmeProperty) context).getBearer();
		}
		// The cast holds because the loop ends only when context is null or is an IAcmeElement.
		m_context = (IAcmeElement) context;
		
		m_language_helper = languageHelper;
	}

	/**
	 * Constructor that takes the shell parent, the property being edited, the
	 * context in which the property is being modified and flags telling
	 * whether the property details and/or value may be edited.
	 * 
	 * @param parentShell
	 * @param prop
	 * @param referencedProperty
	 * @param flags
	 * @param context
	 * @param languageHelper
	 * @param editors
	 */
	public ModifyPropertyDialog(Shell parentShell, IAcmeProperty prop,
			IAcmeProperty referencedProperty, int flags, IAcmeElement context, IAcmeLanguageHelper languageHelper, ComplexPropertyValueEditor[] editors) {
		super(parentShell);
		this.m_propertyToModify = prop;
		this.m_referenced_property = referencedProperty;
		_modifyFlags = flags;
		m_context = context;
		m_language_helper = languageHelper;

		this.m_editors = editors;
	}

	public List<IAcmeProperty> getMetaProperties() {
		
		return m_metaProperties;
	}

	/**
	 * The combo is filled before its text is set, because a read-only SWT combo only accepts text
	 * that matches one of its items.
	 */
	protected Control createDialogArea(Composite parent) {
		Composite parentComp = (Composite) super.createDialogArea(parent);
		this.setTitle("Edit/Add property");

		m_parent = new Composite(parentComp, SWT.NONE);
		m_parent.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.FILL,
				true, true));
		m_parent.setSize(500, 500);
		org.eclipse.swt.layout.GridLayout gl = new org.eclipse.swt.layout.GridLayout(2,
				false);
		m_parent.setLayout(gl);

		Label nameLabel = new Label(m_parent, SWT.RIGHT);
		nameLabel.setText("Name:");
		nameLabel.setLayoutData(new org.eclipse.swt.layout.GridData());

		m_nameText = new Text(m_parent, SWT.SINGLE | SWT.BORDER);
		m_nameText.setLayoutData(new org.eclipse.swt.layout.GridData(
				org.eclipse.swt.layout.GridData.FILL_HORIZONTAL));
		m_nameText.addVerifyListener(Listeners.VERIFY_ACMEID);
		if (m_propertyToModify.getName() == null) {
			m_nameText.setText("aProp");
		} else {
			m_nameText.setText(m_propertyToModify.getName());
		}
		// Each keystroke re-runs validate, so the error message and the OK button track the
		// current name.
		m_nameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});

		Label typeLabel = new Label(m_parent, SWT.RIGHT);
		typeLabel.setText("Type:");
		typeLabel.setLayoutData(new org.eclipse.swt.layout.GridData());

		m_typeCombo = new Combo(m_parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		fillTypes();
		
		// default the combo value to the property being edited's current type
		if (this.m_propertyToModify.getType() != null
				&& this.m_propertyToModify.getType() != DefaultAcmeModel.defaultUnspecifiedType()) {
			
            // propName starts empty, so if propertyTypeToString throws, the empty-name fallback
            // below still runs.
            String propName = "";
            try {
                propName = m_language_helper.propertyTypeToString(this.m_propertyToModify.getType(),null);
            }
            catch (Exception e) {
                Debug.errorln(e);
            }
            // Special case
            if (propName.equals("UnrecognizedPropertyType")) {
                // A property whose type prints as "UnrecognizedPropertyType" is shown as int in
                // the combo.
                propName = "int";
            }
			m_typeCombo.setText(propName);

			// if no type name could be obtained, the combo would be blank
			if (propName.equals("")) {
				
				if( this.m_propertyToModify.getType() == null ) {
					m_typeCombo.setText("any");
				} else {
					try {
						m_typeCombo.setText( m_language_helper.propertyTypeToString(this.m_propertyToModify.getType(),null) );
					} catch( Exception e ) {
						m_typeCombo.setText("any");
					}
				} 
			}
		} else {
			// If no type is given make it "int" by default
			m_typeCombo.setText("int");
		}
		m_typeCombo.setLayoutData(new org.eclipse.swt.layout.GridData(
				org.eclipse.swt.layout.GridData.FILL_HORIZONTAL));
		// The type object stored with setData under the item's name is looked up and passed to the
		// inspector, so the value editor matches the selected type.
		m_typeCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				int selection = m_typeCombo.getSelectionIndex();
				String typeName = m_typeCombo.getItem(selection);
				IAcmeType type = (IAcmeType) m_typeCombo.getData(typeName);

				_valueInspector.setType(type);
			}
		});

		this._valueInspector = new PropertyValueInspector(parent, SWT.NONE, m_propertyToModify, m_language_helper, this.m_editors);
		this._valueInspector.setContext(m_context);
		// Every control starts disabled and is then re-enabled per flag bit; for example, flags 3
		// enables all of them, while flags 2 enables only the value inspector.
		m_nameText.setEnabled(false);
		m_typeCombo.setEnabled(false);
		this._valueInspector.setEnabled(false);
		if ((_modifyFlags & ModifyPropertyDialog.MODIFY_DETAILS) == MODIFY_DETAILS) {
			m_nameText.setEnabled(true);
			m_typeCombo.setEnabled(true);
		}
		if ((_modifyFlags & ModifyPropertyDialog.MODIFY_VALUE) == MODIFY_VALUE) {
			this._valueInspector.setEnabled(true);
		}

		// The inspector defaults to int and is switched to the property's own type when it has
		// one.
		this._valueInspector.setType(DefaultAcmeModel.defaultIntType());
		if( this.m_propertyToModify.getType() != null
				&& this.m_propertyToModify.getType() != null ) {
			this._valueInspector.setType(this.m_propertyToModify.getType());
		}
		this._valueInspector.inspectValue(this.m_propertyToModify);

		// In JFace the button bar is created after the dialog area, so getButton returns null at
		// this point; validate's null checks let it set only the initial error message here.
		validate();

		return m_parent;
	}

	/**
	 * Validates the name of the property being modified and enables the OK
	 * button if the name is valid.
	 */
	protected void validate() {
		// The checks run in order: an empty name is rejected first, then a name that clashes in
		// the context.
		String proposedName = m_nameText.getText();
		Button okButton = getButton(IDialogConstants.OK_ID);

		if (proposedName.equals("")) {
			setErrorMessage("A name must be entered for the property");
			if (okButton != null) {
				okButton.setEnabled(false);
			}
			return;
		}
		Object lookupName;
		try {
			// A context that does not support name lookup is treated as having no clash.
			lookupName = m_context != null ? m_context.lookupName(proposedName) : null;	
		} catch( UnsupportedOperationException e ) {
			Debug.errorln(e);
			lookupName = null;
		}
		// Uniqueness is enforced only when details are editable; a lookup that returns the
		// referenced property, such as the name it already has, is allowed.
		if ((_modifyFlags & ModifyPropertyDialog.MODIFY_DETAILS) == MODIFY_DETAILS
				&& (m_context != null && lookupName != null && lookupName != m_referenced_property)) {
			setErrorMessage("The name must be unique");
			if (okButton != null) {
				okButton.setEnabled(false);
			}
			return;
		}

		setErrorMessage(null);
		if (okButton != null) {
			okButton.setEnabled(true);
		}
	}

	/**
	 * Fills the type combo box. Looks up all the type names.
	 */
	private void fillTypes() {
		fillComboWithPropertyTypesInScope(m_typeCombo, m_context);
	}
	
	/**
	 * Each name is at the same index as its type; the unspecified type is labelled "<unspecified>"
	 * instead of by its own name.
	 */
	public static String[] getAvailablePropertyTypeNames(IAcmeScope scope) {
	    IAcmeType[] types = getAvailablePropertyTypes(scope);
	    String[] names = new String[types.length];
	    for (int i = 0; i <types.length; i++) {
	        if (types[i] == DefaultAcmeModel.defaultUnspecifiedType()) names[i] = "<unspecified>";
	        else names[i] = types[i].getName();
	    }
	    return names;
	}
	
	public static IAcmeType[] getAvailablePropertyTypes(IAcmeScope scope) {
        // The result lists string, int, float, boolean and any first, then the scope's other
        // property types sorted by name, then unspecified; for example, types Cost and alpha in
        // scope give alpha before Cost, since the sort ignores case.
        List<IAcmeType> propertyTypes = new LinkedList<IAcmeType>();
        propertyTypes.add(DefaultAcmeModel.defaultStringType());
        propertyTypes.add(DefaultAcmeModel.defaultIntType());
        propertyTypes.add(DefaultAcmeModel.defaultFloatType());
        propertyTypes.add(DefaultAcmeModel.defaultBooleanType());
        propertyTypes.add(DefaultAcmeModel.defaultAnyType());

        IAcmeElement scopingElement = null;

		// For a property scope the types come from its parent; any other scope is cast to an
		// element, and a null scope passes through as null.
		if (scope instanceof IAcmeProperty) {
			scopingElement = ((IAcmeProperty) scope).getParent();
		} else
			scopingElement = (IAcmeElement) scope;
		
		Set<? extends IAcmeType> types = ModelHelper.getAvailableTypes(scopingElement);
		List<IAcmePropertyType> extraTypes = new ArrayList<IAcmePropertyType>();
		for (IAcmeType type : types) {
		    // This skips types that are not property types, as well as the built-ins that are
		    // already listed.
		    if (!(type instanceof IAcmePropertyType) || propertyTypes.contains(type)) continue;
		    IAcmePropertyType pType = (IAcmePropertyType)type;
		    extraTypes.add(pType);
		}
		// Unspecified is taken out of the sorted extras and appended after them, so it always
		// comes last.
		extraTypes.remove(DefaultAcmeModel.defaultFamily().getType("unspecified"));
		Collections.sort(extraTypes, new Comparator<IAcmePropertyType>() {
            public int compare(IAcmePropertyType o1, IAcmePropertyType o2) {
                return String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
            }
	    });
		propertyTypes.addAll(extraTypes);
		propertyTypes.add(DefaultAcmeModel.defaultFamily().getType("unspecified"));
		return propertyTypes.toArray(EMPTY_ACME_PROPERTY_TYPES);
	}

	/**
	 * Each item's type is stored on the combo with setData, keyed by the item's text; the
	 * selection listener and callers read it back the same way.
	 */
	public static void fillComboWithPropertyTypesInScope(Combo combo, IAcmeScope scope) {	
	    IAcmeType[] types = getAvailablePropertyTypes(scope);
	    String name;
		for (int i=0; i<types.length; i++) {
			if( types[i] == DefaultAcmeModel.defaultUnspecifiedType() ) {
				name = "<unspecified>";
			} else if( types[i].getName().equals("Property") ) {
				name = types[i].getName();
			} else {
                name = types[i].getName();
			}
			combo.add(name);
			combo.setData(name, types[i]);
		}
	}

	/**
	 * Resolves a type name through the scope's lookupName; when the lookup returns null, the
	 * family's "any" type is returned instead.
	 */
	public static IAcmeType getPropertyType( String name, IAcmeScope scope ) {

		Object obj = ((IAcmeScopedObject) scope).lookupName(name, true);
		IAcmeType t = (IAcmeType) obj;
		if (t == null) {
			t = DefaultAcmeModel.defaultFamily().getType("any");
		}
		
		return t;
		
	}
	
	/**
	 * A parse failure or a type-check failure shows an error and keeps the dialog open; meta
	 * properties and the description are still read from the inspector in either case.
	 */
	protected void okPressed() {
		//dialog okay to close?
		boolean okToCloseDialog = true;
		// Fill in the final result
		m_propertyName = m_nameText.getText();

		// The type is resolved again from the combo's text in the context, not taken from the data
		// stored on the combo item.
		m_propertyType = getPropertyType( m_typeCombo.getText(), this.m_context );

		// parse and check the property value
		try {
			m_propertyValue = this._valueInspector.getPropertyValue();
			// The parsed value is checked against the chosen type in the context element; a false
			// result blocks closing, just as a thrown exception does.
			boolean checksOK = (AcmeTypeHelper.typecheckProperty(m_context,
					this.m_propertyType, this.m_propertyValue));
			if (!checksOK){
				Shell shell = Display.getDefault().getActiveShell();
				MessageDialog.openError(shell, "Type error", "Value does not satisfy selected type");
				okToCloseDialog = false;
			}
		} catch (Exception e) {
			Shell shell = Display.getDefault().getActiveShell();
			MessageDialog.openError(shell, "Parse error", "Unable to parse the value.");
			okToCloseDialog = false;
		}
		this.m_metaProperties = this._valueInspector.getMetaProperties();
		this.m_description = this._valueInspector.getDescription();

		if (okToCloseDialog)
			super.okPressed();
	}

	/**
	 * These getters return what okPressed stored, so they hold values only after a successful OK.
	 */
	public String getModifiedPropertyName() {
		return m_propertyName;
	}

	public IAcmeType getModifiedPropertyType() {
		return m_propertyType;
	}

	public IAcmePropertyValue getModifiedPropertyValue() {
		return m_propertyValue;
	}

	public String getModifiedPropertyDescription() {
		return m_description;
	}

	@Override
	public boolean close() {
		// The inspector is disposed before the dialog closes, whichever way the dialog is closed.
		this._valueInspector.dispose();
		return super.close();
	}
}
