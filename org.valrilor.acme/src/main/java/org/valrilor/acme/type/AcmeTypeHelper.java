package org.valrilor.acme.type;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.core.type.IAcmeAliasType;
import org.valrilor.acme.core.type.IAcmeBooleanType;
import org.valrilor.acme.core.type.IAcmeBooleanValue;
import org.valrilor.acme.core.type.IAcmeEnumType;
import org.valrilor.acme.core.type.IAcmeEnumValue;
import org.valrilor.acme.core.type.IAcmeFloatType;
import org.valrilor.acme.core.type.IAcmeFloatValue;
import org.valrilor.acme.core.type.IAcmeIntType;
import org.valrilor.acme.core.type.IAcmeIntValue;
import org.valrilor.acme.core.type.IAcmeRecordField;
import org.valrilor.acme.core.type.IAcmeRecordType;
import org.valrilor.acme.core.type.IAcmeRecordValue;
import org.valrilor.acme.core.type.IAcmeSequenceType;
import org.valrilor.acme.core.type.IAcmeSequenceValue;
import org.valrilor.acme.core.type.IAcmeSetType;
import org.valrilor.acme.core.type.IAcmeSetValue;
import org.valrilor.acme.core.type.IAcmeStringType;
import org.valrilor.acme.core.type.IAcmeStringValue;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeElementTypeRef;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.property.IAcmePropertyType;
import org.valrilor.acme.element.property.IAcmePropertyValue;
import org.valrilor.acme.model.DefaultAcmeModel;
import org.valrilor.acme.model.util.core.UMEnumType;
import org.valrilor.acme.model.util.core.UMRecordField;
import org.valrilor.acme.model.util.core.UMRecordType;
import org.valrilor.acme.model.util.core.UMSequenceType;
import org.valrilor.acme.model.util.core.UMSetType;

/**
 * The type rules of Acme outside the type checker: which type is a subtype of which, whether a
 * property value satisfies a type, and the type a value has when no property declares one.
 */
public class AcmeTypeHelper {

    private AcmeTypeHelper() {
    }

    /**
     * Whether subType may stand where superType is asked for. Element types and families are
     * subtypes of the types they extend, directly or not, and of the default type of their kind;
     * property types compare by structure (a set or sequence by its member type, a record by the
     * fields superType has, an enum by its values); every type is a subtype of the any type.
     * @param strict if true, a type is not a subtype of itself
     */
    public static boolean isLogicalSubtype(IAcmeType subType, IAcmeType superType,
            boolean strict) {
        // Null on either side is never a subtype, not even of the any type.
        if (subType == null || superType == null) {
            return false;
        }
        if (subType == superType) {
            return !strict;
        }
        // Tested before the element-type branch, so every non-null type is a subtype of the any
        // type.
        if (superType == DefaultAcmeModel.defaultAnyType()) {
            return true;
        }
        if (subType instanceof IAcmeElementType && superType instanceof IAcmeElementType) {
            return isElementSubtype((IAcmeElementType<?, ?>) subType,
                    (IAcmeElementType<?, ?>) superType);
        }
        // Aliases and named property types compare by the structure behind them; the same
        // structure instance is a subtype.
        IAcmeType sub = structureOf(subType);
        IAcmeType sup = structureOf(superType);
        if (sub == sup) {
            return true;
        }
        if (sup instanceof IAcmeIntType || sup instanceof IAcmeFloatType
                || sup instanceof IAcmeBooleanType || sup instanceof IAcmeStringType) {
            // So int is not a subtype of float here, although a float type accepts int values in
            // typecheckProperty.
            return sameKind(sub, sup);
        }
        if (sup instanceof IAcmeEnumType) {
            return sub instanceof IAcmeEnumType
                    && ((IAcmeEnumType) sup).getValues().containsAll(((IAcmeEnumType) sub).getValues());
        }
        if (sup instanceof IAcmeSetType) {
            return sub instanceof IAcmeSetType && isMemberSubtype(((IAcmeSetType) sub).getSetType(),
                    ((IAcmeSetType) sup).getSetType());
        }
        if (sup instanceof IAcmeSequenceType) {
            return sub instanceof IAcmeSequenceType && isMemberSubtype(
                    ((IAcmeSequenceType) sub).getSequenceType(),
                    ((IAcmeSequenceType) sup).getSequenceType());
        }
        if (sup instanceof IAcmeRecordType) {
            if (!(sub instanceof IAcmeRecordType)) {
                return false;
            }
            // Extra fields in sub are allowed; each field of sup must be in sub by name with a
            // fitting type. E.g. record [x : int; y : float; ] is a subtype of record [x : int; ].
            for (IAcmeRecordField field : ((IAcmeRecordType) sup).getFields()) {
                IAcmeRecordField subField = fieldOf(((IAcmeRecordType) sub).getFields(),
                        field.getName());
                if (subField == null || !isMemberSubtype(subField.getType(), field.getType())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static boolean sameKind(IAcmeType sub, IAcmeType sup) {
        return (sub instanceof IAcmeIntType && sup instanceof IAcmeIntType)
                || (sub instanceof IAcmeFloatType && sup instanceof IAcmeFloatType)
                || (sub instanceof IAcmeBooleanType && sup instanceof IAcmeBooleanType)
                || (sub instanceof IAcmeStringType && sup instanceof IAcmeStringType);
    }

    /**
     * A member type left open on the super side accepts any member type.
     */
    private static boolean isMemberSubtype(IAcmeType subType, IAcmeType superType) {
        // A null sub member type under a non-null super member type fails, since isLogicalSubtype
        // rejects null.
        return superType == null || isLogicalSubtype(subType, superType, false);
    }

    private static boolean isElementSubtype(IAcmeElementType<?, ?> subType,
            IAcmeElementType<?, ?> superType) {
        // A default type accepts every element type of its category; the default element type
        // accepts all.
        if (ModelHelper.isDefaultType(superType)
                && (superType == DefaultAcmeModel.defaultElementType()
                        || superType.getCategory() == subType.getCategory())) {
            return true;
        }
        if (subType instanceof IAcmeFamily) {
            return ModelHelper.gatherSuperFamilies(subType).contains(superType);
        }
        Set<IAcmeElementType<?, ?>> seen = new HashSet<IAcmeElementType<?, ?>>();
        return extendsType(subType, superType, seen);
    }

    private static boolean extendsType(IAcmeElementType<?, ?> type,
            IAcmeElementType<?, ?> superType, Set<IAcmeElementType<?, ?>> seen) {
        // seen ends the walk at a type met before, so a cycle of super types gives false instead
        // of endless recursion.
        if (!seen.add(type)) {
            return false;
        }
        for (IAcmeElementTypeRef<?> ref : type.getSuperTypes()) {
            // An unsatisfied super type reference is skipped and counts as no super type.
            IAcmeElementType<?, ?> direct = ref.isSatisfied() ? ref.getElementType() : null;
            if (direct == superType || (direct != null && extendsType(direct, superType, seen))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the structure behind a named property type or an alias, or the type itself.
     */
    private static IAcmeType structureOf(IAcmeType type) {
        Set<IAcmeType> seen = new HashSet<IAcmeType>();
        // seen stops the loop once a type repeats: a plain type returns itself, a cycle returns a
        // type on it, and null returns null.
        while (seen.add(type)) {
            if (type instanceof IAcmeAliasType) {
                type = ((IAcmeAliasType) type).getAliasedTypeDefinition();
            } else if (type instanceof IAcmePropertyType
                    && ((IAcmePropertyType) type).getTypeStructure() != null) {
                type = ((IAcmePropertyType) type).getTypeStructure();
            }
        }
        return type;
    }

    private static IAcmeRecordField fieldOf(Collection<? extends IAcmeRecordField> fields,
            String name) {
        for (IAcmeRecordField field : fields) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Whether the value satisfies the type: an int, float, boolean or string value its kind (a
     * float type takes int values too), an enum value one of the enum's values, each member of a
     * set or sequence the member type, each field the record type names the field's type. No
     * type, the any type and types that are not property types take every value.
     * @param element the element the property is on
     */
    public static boolean typecheckProperty(IAcmeElement element, IAcmeType type,
            IAcmePropertyValue value) {
        return satisfies(type, value);
    }

    private static boolean satisfies(IAcmeType type, IAcmePropertyValue value) {
        // A missing value never satisfies, not even no type or the any type.
        if (value == null) {
            return false;
        }
        type = structureOf(type);
        if (type instanceof IAcmeIntType) {
            return value instanceof IAcmeIntValue;
        }
        if (type instanceof IAcmeFloatType) {
            return value instanceof IAcmeFloatValue || value instanceof IAcmeIntValue;
        }
        if (type instanceof IAcmeBooleanType) {
            return value instanceof IAcmeBooleanValue;
        }
        if (type instanceof IAcmeStringType) {
            return value instanceof IAcmeStringValue;
        }
        if (type instanceof IAcmeEnumType) {
            return value instanceof IAcmeEnumValue
                    && ((IAcmeEnumType) type).getValues().contains(((IAcmeEnumValue) value).getValue());
        }
        if (type instanceof IAcmeSetType) {
            return value instanceof IAcmeSetValue
                    && allSatisfy(((IAcmeSetType) type).getSetType(), ((IAcmeSetValue) value).getValues());
        }
        if (type instanceof IAcmeSequenceType) {
            return value instanceof IAcmeSequenceValue && allSatisfy(
                    ((IAcmeSequenceType) type).getSequenceType(),
                    ((IAcmeSequenceValue) value).getValues());
        }
        if (type instanceof IAcmeRecordType) {
            if (!(value instanceof IAcmeRecordValue)) {
                return false;
            }
            for (IAcmeRecordField field : ((IAcmeRecordType) type).getFields()) {
                IAcmeRecordField valueField = ((IAcmeRecordValue) value).getField(field.getName());
                // A missing field fails; extra fields in the value are allowed, and a field
                // without a type accepts any value.
                if (valueField == null || (field.getType() != null
                        && !satisfies(field.getType(), valueField.getValue()))) {
                    return false;
                }
            }
            return true;
        }
        // No type, the any type and every type not matched above accept any non-null value.
        return true;
    }

    private static boolean allSatisfy(IAcmeType memberType,
            Collection<? extends IAcmePropertyValue> values) {
        for (IAcmePropertyValue value : values) {
            // A null member type accepts every member; an empty set or sequence always satisfies.
            if (memberType != null && !satisfies(memberType, value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the type a value has by its form: the default int, float, boolean or string type,
     * a set or sequence of the inferred type of its first member, a record of its fields' types, an enum
     * of the value; the any type for anything else.
     */
    public static IAcmeType inferPropertyType(IAcmePropertyValue value) {
        if (value instanceof IAcmeIntValue) {
            return DefaultAcmeModel.defaultIntType();
        }
        if (value instanceof IAcmeFloatValue) {
            return DefaultAcmeModel.defaultFloatType();
        }
        if (value instanceof IAcmeBooleanValue) {
            return DefaultAcmeModel.defaultBooleanType();
        }
        if (value instanceof IAcmeStringValue) {
            return DefaultAcmeModel.defaultStringType();
        }
        if (value instanceof IAcmeEnumValue) {
            // The inferred enum holds just the one literal, e.g. red gives enum {red}.
            return new UMEnumType(Collections.singletonList(((IAcmeEnumValue) value).getValue()));
        }
        if (value instanceof IAcmeSetValue) {
            // An empty set or sequence infers a null member type, i.e. any members.
            return new UMSetType(firstMemberType(((IAcmeSetValue) value).getValues()));
        }
        if (value instanceof IAcmeSequenceValue) {
            return new UMSequenceType(firstMemberType(((IAcmeSequenceValue) value).getValues()));
        }
        if (value instanceof IAcmeRecordValue) {
            Map<String, IAcmeRecordField> fields = new LinkedHashMap<String, IAcmeRecordField>();
            for (IAcmeRecordField field : ((IAcmeRecordValue) value).getFields()) {
                // A declared field type wins; otherwise it is inferred, and a field without a
                // value gets the any type.
                IAcmeType fieldType = field.getType() != null ? field.getType()
                        : inferPropertyType(field.getValue());
                fields.put(field.getName(), new UMRecordField(field.getName(), fieldType, null));
            }
            return new UMRecordType(fields);
        }
        return DefaultAcmeModel.defaultAnyType();
    }

    private static IAcmeType firstMemberType(Collection<? extends IAcmePropertyValue> values) {
        for (IAcmePropertyValue member : values) {
            // Returns on the first pass; later members are not looked at, so an int then a string
            // infer the int member type.
            return inferPropertyType(member);
        }
        return null;
    }
}
