/*
 * Base for editors of structured property values. Subclasses build their widgets in
 * createContents, then exchange values through setValue and getValue. They report through
 * appliesToType which types they handle. The base class resolves alias types to their target and
 * makes placeholder values for new entries. isPlaceholder can then tell these placeholders apart
 * from real values. The editor array passed to setPotentialCellEditors is only stored and
 * returned.
 */
package org.valrilor.ui.view.element.part.propertyEditor;

import java.util.Collections;

import org.valrilor.acme.core.IAcmeObject;
import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.core.type.IAcmeAliasType;
import org.valrilor.acme.core.type.IAcmeBooleanType;
import org.valrilor.acme.core.type.IAcmeEnumType;
import org.valrilor.acme.core.type.IAcmeFloatType;
import org.valrilor.acme.core.type.IAcmeIntType;
import org.valrilor.acme.core.type.IAcmeRecordType;
import org.valrilor.acme.core.type.IAcmeSequenceType;
import org.valrilor.acme.core.type.IAcmeSetType;
import org.valrilor.acme.core.type.IAcmeStringType;
import org.valrilor.acme.element.property.IAcmePropertyValue;
import org.valrilor.acme.model.util.core.UMBooleanValue;
import org.valrilor.acme.model.util.core.UMEnumValue;
import org.valrilor.acme.model.util.core.UMFloatValue;
import org.valrilor.acme.model.util.core.UMIntValue;
import org.valrilor.acme.model.util.core.UMPropertyValue;
import org.valrilor.acme.model.util.core.UMRecordValue;
import org.valrilor.acme.model.util.core.UMSequenceValue;
import org.valrilor.acme.model.util.core.UMSetValue;
import org.valrilor.acme.model.util.core.UMStringValue;
import org.eclipse.swt.widgets.Composite;

public abstract class ComplexPropertyValueEditor {
    protected static final UMBooleanValue DUMMY_BOOLEAN = new UMBooleanValue();
    protected static final UMFloatValue DUMMY_FLOAT = new UMFloatValue();
    protected static final UMIntValue DUMMY_INT = new UMIntValue(0);
    protected static final UMStringValue DUMMY_STRING = new UMStringValue();
    /**
     * Unlike the shared static placeholders above, these four belong to each editor instance. Each
     * is replaced whenever generateDummyEntry makes one of its kind.
     */
    protected UMEnumValue DUMMY_ENUM;
    protected UMRecordValue DUMMY_RECORD;
    protected UMSequenceValue DUMMY_SEQUENCE;
    protected UMSetValue DUMMY_SET;
    private IAcmeType m_type;
    protected Composite m_holder;
    private ComplexPropertyValueEditor[] m_editors;

    protected void checkSubclass() {
    }

    /**
     * Picks a placeholder by testing the expected type against each kind in turn, and the first
     * match wins. Int, float, string and boolean types get the shared static instances. Enum,
     * record, set and sequence types get a fresh value, which is also stored in the matching
     * field.
     */
    public UMPropertyValue generateDummyEntry(IAcmeType expectedType) {
        UMPropertyValue newVal = null;

        if (expectedType instanceof IAcmeIntType) {
            newVal = DUMMY_INT;
        }
        else if (expectedType instanceof IAcmeFloatType) {
            newVal = DUMMY_FLOAT;
        }
        else if (expectedType instanceof IAcmeStringType) {
            newVal = DUMMY_STRING;
        }
        else if (expectedType instanceof IAcmeBooleanType) {
            newVal = DUMMY_BOOLEAN;
        }
        else if (expectedType instanceof IAcmeEnumType) {
            // Storing the new value in the field is what lets isPlaceholder recognise it later.
            // Only the latest enum placeholder of this editor is recognised, and an earlier one is
            // not.
            this.DUMMY_ENUM = new UMEnumValue("???");
            newVal = this.DUMMY_ENUM;
        }
        else if (expectedType instanceof IAcmeRecordType) {
            this.DUMMY_RECORD = new UMRecordValue(Collections.EMPTY_MAP);
            newVal = this.DUMMY_RECORD;
        }
        else if (expectedType instanceof IAcmeSetType) {
            this.DUMMY_SET = new UMSetValue(Collections.EMPTY_SET);
            newVal = this.DUMMY_SET;
        }
        else if (expectedType instanceof IAcmeSequenceType) {
            this.DUMMY_SEQUENCE = new UMSequenceValue(Collections.EMPTY_LIST);
            newVal = this.DUMMY_SEQUENCE;
        }
        // This is null when the type matches none of the kinds tested, for example a type that is
        // still an alias.
        return newVal;
    }

    protected boolean isPlaceholder(IAcmePropertyValue val) {
        // The test uses reference identity, not equality. For example, a new UMIntValue(0) made
        // elsewhere is not a placeholder, and only DUMMY_INT itself is.
        if (val == this.DUMMY_SEQUENCE || val == DUMMY_INT || val == DUMMY_FLOAT || val == DUMMY_STRING
                || val == DUMMY_BOOLEAN || val == this.DUMMY_ENUM || val == this.DUMMY_RECORD || val == this.DUMMY_SET) {
            return true;
        }
        return false;
    }

    protected void setPropertyType(IAcmeType type) {
        // Nested aliases are unwrapped until a non-alias type remains, so getPropertyType never
        // returns an alias.
        while (type instanceof IAcmeAliasType) {
            type = ((IAcmeAliasType) type).getAliasedTypeDefinition();
        }

        this.m_type = type;
    }

    public IAcmeType getPropertyType() {
        return m_type;
    }

    public abstract IAcmePropertyValue getValue();

    public abstract void setValue(IAcmePropertyValue newval, IAcmeType expectedType);

    public abstract Composite createContents(Composite parent, IAcmeObject obj);

    public abstract boolean appliesToType(IAcmeType expectedType);

    public Composite getHolder() {
        return m_holder;
    }

    public void setPotentialCellEditors(ComplexPropertyValueEditor[] els) {
        m_editors = els;
    }

    public ComplexPropertyValueEditor[] getPotentialCellEditors() {
        return m_editors;
    }
}
