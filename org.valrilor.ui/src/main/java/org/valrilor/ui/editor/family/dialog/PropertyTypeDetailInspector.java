/*
 * Builds one framed area that shows a single detail page at a time for an Acme property type. The
 * pages are a plain "no more details" label, a contained-type drop-down for sets and sequences, a
 * text field for enum values, and a record editor. setPropertyType loads an existing type into the
 * matching page and brings that page to the top through showPage. getPropertyType reads the
 * widgets back into a new type for a chosen category. setScope supplies the names and the lookup
 * scope that the drop-down, the record editor and getPropertyType rely on, so it should run before
 * a set or sequence type is loaded.
 */
package org.valrilor.ui.editor.family.dialog;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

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
import org.valrilor.acme.model.DefaultAcmeModel;
import org.valrilor.acme.model.util.core.UMEnumType;
import org.valrilor.acme.model.util.core.UMRecordType;
import org.valrilor.acme.model.util.core.UMSequenceType;
import org.valrilor.acme.model.util.core.UMSetType;
import org.valrilor.ui.editor.family.part.RecordTypeEditor;
import org.valrilor.ui.view.element.dialog.ModifyPropertyDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * This class contains all of the UI, widgets, and layouts for editing a 
 * property type.    
 *
 */

public class PropertyTypeDetailInspector {

    /**
     * Null until setScope runs; getPropertyType uses it to resolve the contained-type name chosen
     * in the drop-down.
     */
    private IAcmeElement m_lookupScope;
    /**
     * Names loaded by setScope, which become the drop-down's items.
     */
    private String[] m_availablePropertyTypes;    
    private Combo m_containedTypeCmb;
    private Composite m_enumPage;
    private Text m_enumValuesTxt;
    private RecordTypeEditor m_recordPage;
    private Group m_definitiongrp;
    private Label m_noMoreDetailsLbl;
    private Composite m_noMoreDetails;
    private Composite m_containedTypePage;
    private IAcmeType m_type;
    private Label m_containedTypeLbl;

    /**
     * All widgets are built at once here, before any scope is known.
     */
    public PropertyTypeDetailInspector(Composite container) {
        constructPropertyTypeDetails(container);
    }    
    
    public Composite getComposite() {
        return m_definitiongrp;
    }

    
    /**
     * This is were we do actual drawing of items into the dialog.
     */
    private void constructPropertyTypeDetails(Composite container) {
        // Type Details
        m_definitiongrp = new Group(container, SWT.NONE);
        // A StackLayout shows only its topControl child, so the four pages below share the same
        // space in the group.
        StackLayout stackLayout = new StackLayout();
        m_definitiongrp.setLayout(stackLayout);

        m_definitiongrp.setText("Definition:");
        // GridData is only attached when the parent uses GridLayout. It spans two columns and
        // takes extra vertical space.
        if (container.getLayout() instanceof GridLayout) {
            m_definitiongrp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1));
        }

        // "no more details" subtree
        // shown whenever no more details are required
        m_noMoreDetails = new Composite(m_definitiongrp, SWT.NONE);
        FillLayout fillLayout_1 = new FillLayout();
        m_noMoreDetails.setLayout(fillLayout_1);

        m_noMoreDetailsLbl = new Label(m_noMoreDetails, SWT.NONE);
        m_noMoreDetailsLbl.setText("No more details required");
        
        // "contained type" subtree
        // for the case of Sequences and Sets, the contained type is selected from a drop down.
        m_containedTypePage = new Composite(m_definitiongrp, SWT.NONE);
        GridLayout gridLayout_1 = new GridLayout(2,  false);
        gridLayout_1.numColumns = 2;
        m_containedTypePage.setLayout(gridLayout_1);

        m_containedTypeLbl = new Label(m_containedTypePage, SWT.NONE);
        m_containedTypeLbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        m_containedTypeLbl.setText("Contained type:  ");

        // Read-only, so the user can only pick existing items; fillInCombo appends names that are
        // not yet listed.
        m_containedTypeCmb = new Combo(m_containedTypePage, SWT.DROP_DOWN | SWT.READ_ONLY);
        m_containedTypeCmb.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

        // Establish the base enum page
        m_enumPage = new Composite(m_definitiongrp, SWT.NONE);
        FillLayout contentLayout = new FillLayout();
        m_enumPage.setLayout(contentLayout);

        m_enumValuesTxt = new Text(m_enumPage, SWT.BORDER);
        m_enumValuesTxt.setToolTipText("Enter a comma separated list of values for the enum");
        
        // Establish the base record page
        m_recordPage = new RecordTypeEditor(m_definitiongrp, SWT.NONE, m_lookupScope);
        
        // top level is "no details" by default
        stackLayout.topControl = m_noMoreDetails;
    }

    /**
     * Each branch first loads the type's data into its page, then shows that page. String types
     * and unmatched types fall through to showPage without filling any widget.
     */
    public void setPropertyType(IAcmeType type) {
        m_type = type;
        if (type instanceof IAcmeIntType) {            
            showPage(NewPropertyTypeDialog.Types.INT);
        } 
        else if (type instanceof IAcmeFloatType) {
            showPage(NewPropertyTypeDialog.Types.FLOAT);
        }
        else if (type instanceof IAcmeStringType) {
            showPage(NewPropertyTypeDialog.Types.STRING);
        }
        else if (type instanceof IAcmeBooleanType) {
            showPage(NewPropertyTypeDialog.Types.BOOLEAN);
        } else if (type instanceof IAcmeRecordType) {
            m_recordPage.setInput((IAcmeRecordType) type);
            showPage(NewPropertyTypeDialog.Types.RECORD);
        } else if (type instanceof IAcmeSetType) {
            IAcmeSetType setType = (IAcmeSetType) type;
            IAcmeType referencedType = setType.getSetType();
            fillInCombo(referencedType);
            showPage(NewPropertyTypeDialog.Types.SET);
        } else if (type instanceof IAcmeSequenceType) {
            IAcmeSequenceType seqType = (IAcmeSequenceType) type;
            fillInCombo(seqType.getSequenceType());            
            showPage(NewPropertyTypeDialog.Types.SEQUENCE);
        } else if (type instanceof IAcmeEnumType) {
            IAcmeEnumType enumType = (IAcmeEnumType) type;
            StringBuffer values = new StringBuffer();            
            for (String val : enumType.getValues()) {
                values.append(val).append(", ");                
            }
            // Strips the trailing separator. Values A and B give "A, B, "; the last comma is at
            // index 4, and removing from there to the end leaves "A, B". With no values the buffer
            // stays empty and the step is skipped.
            if(values.length() > 0)
                values.replace(values.lastIndexOf(","), values.length(), "");
            m_enumValuesTxt.setText(values.toString());
            showPage(NewPropertyTypeDialog.Types.ENUM);
        } else {
            showPage(NewPropertyTypeDialog.Types.OTHER);
        }
    }
    
    /**
     * Matches by type name against the current items. A name that is not found is appended and
     * selected, so loading the same unknown name again finds it instead of adding a duplicate. If
     * setScope has not run, the list is empty and every name is appended.
     */
    private void fillInCombo(IAcmeType referencedType) {
        List<String> names = Arrays.asList(m_containedTypeCmb.getItems());
        String s = referencedType.getName();
        int index = names.indexOf(s);
        if(index != -1) { //if predefined type
            m_containedTypeCmb.select(index);
        } else { //user typed type
            m_containedTypeCmb.add(referencedType.getName());
            m_containedTypeCmb.select(m_containedTypeCmb.getItemCount() - 1);
        }        
    }

    /**
     * setItems replaces the whole list, which drops names that fillInCombo appended earlier and
     * clears the selection.
     */
    public void setScope(IAcmeElement scope) {
        m_lookupScope = scope;
        m_availablePropertyTypes = ModifyPropertyDialog.getAvailablePropertyTypeNames(m_lookupScope);
        m_containedTypeCmb.setItems(m_availablePropertyTypes);
        m_recordPage.setScope(scope);
    }
    /**
     * Every page is hidden and topControl is cleared first, so only the chosen page ends up
     * visible. STRING and OTHER reach the default case and leave the group showing no page.
     */
    protected void showPage(NewPropertyTypeDialog.Types kind) {
        m_containedTypePage.setVisible(false);
        m_recordPage.setVisible(false);
        m_noMoreDetails.setVisible(false);
        m_enumPage.setVisible(false);
        StackLayout stackLayout = (StackLayout) m_definitiongrp.getLayout();
        stackLayout.topControl = null;
        
        switch(kind) {
        case INT:
        case FLOAT:
        case BOOLEAN:
            m_noMoreDetails.setVisible(true);
            stackLayout.topControl = m_noMoreDetails;
            break;        
        case ENUM:
            m_enumPage.setVisible(true);
            stackLayout.topControl = m_enumPage;
            break;
        case RECORD:
            m_recordPage.setVisible(true);
            stackLayout.topControl = m_recordPage;
            break;
        case SEQUENCE:
        case SET:
            m_containedTypePage.setVisible(true);
            stackLayout.topControl = m_containedTypePage;
            break;
        default:
        }        
        // A changed topControl only takes effect once the group is laid out again.
        m_definitiongrp.layout();
    }
    
    public void setEditable(boolean editable) {
        // Only the record editor receives the flag.
        m_recordPage.setEditable(editable);
        m_enumValuesTxt.setEditable(false);
        m_containedTypeCmb.setEnabled(false);
    }
    
    /**
     * Splits the enum text on commas and trims each piece. StringTokenizer skips empty pieces, so
     * "a,,b" gives [a, b]. A piece of spaces still counts: "a, ,b" gives [a, "", b].
     */
    protected List<String> getEnumValues() {
        StringTokenizer tokens = new StringTokenizer(m_enumValuesTxt.getText(), ",");
        List<String> valueList = new LinkedList<String>();
        while (tokens.hasMoreTokens())
            valueList.add(tokens.nextToken().trim());
        return valueList;
    }

    protected UMRecordType getRecordType() {
        return m_recordPage.getNewRectType();
    }
    
    /**
     * Use this to gather new property type information from the dialog.
     * 
     * @param category  -- the category of property type
     * 
     * @return the newly created property type.
     */
    public IAcmeType getPropertyType(NewPropertyTypeDialog.Types category) {
        
        // Each call builds a new type from the current widget contents. Categories without a case
        // here, such as INT or STRING, return the default "any" type.
        switch(category) {            
            case ENUM:
                final List<String> valueList = getEnumValues();
                return new UMEnumType(valueList);
            case RECORD:
                return getRecordType();
            case SEQUENCE:
                // Resolves the selected drop-down text within the lookup scope. The sequence is
                // created with null and then given its element type.
                IAcmeType constituentType = ModifyPropertyDialog.getPropertyType(m_containedTypeCmb.getText(), m_lookupScope);
                UMSequenceType sequenceType = new UMSequenceType(null);
                sequenceType.setSequenceParameterType(constituentType);
                return sequenceType;
            case SET:
                // Same resolution as for sequences, but the result becomes the element type of a
                // new set.
                IAcmeType cType = ModifyPropertyDialog.getPropertyType(m_containedTypeCmb.getText(), m_lookupScope);
                UMSetType setType = new UMSetType(null);
                setType.setSetParameterType(cType);
                return setType;
            default:
                return DefaultAcmeModel.defaultAnyType();
        }
    }
    
    /**
     * Applies the form toolkit's styling to every widget. The enum text field is adapted with
     * focus and keyboard tracking, while the two labels are adapted without them.
     */
    public void adapt(FormToolkit toolkit) {
    	toolkit.adapt(m_definitiongrp);
    	toolkit.adapt(m_containedTypeCmb);
    	toolkit.adapt(m_containedTypePage);
    	toolkit.adapt(m_enumPage);
    	toolkit.adapt(m_enumValuesTxt, true, true);
    	toolkit.adapt(m_noMoreDetails);
    	toolkit.adapt(m_recordPage);
    	toolkit.adapt(m_containedTypeLbl, false, false);
    	toolkit.adapt(m_noMoreDetailsLbl, false, false);
    }

}
