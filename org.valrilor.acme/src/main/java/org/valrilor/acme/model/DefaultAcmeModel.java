/*
 * Builds, once per class load, a separate model holding a single family named DefaultFamily with
 * five element types and six primitive property types, and hands those objects out through static
 * accessors. All fields are static finals created in declaration order, then the static block
 * links them: the family into the model and every type into the family. The primitive property
 * types are nested subclasses that report themselves as primitive; four of them also carry a
 * marker interface for their kind. Every accessor returns the same object on each call.
 */
package org.valrilor.acme.model;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.core.type.IAcmeBooleanType;
import org.valrilor.acme.core.type.IAcmeFloatType;
import org.valrilor.acme.core.type.IAcmeIntType;
import org.valrilor.acme.core.type.IAcmeStringType;
import org.valrilor.acme.element.IAcmeComponentType;
import org.valrilor.acme.element.IAcmeConnectorType;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.IAcmePortType;
import org.valrilor.acme.element.IAcmeRoleType;
import org.valrilor.basicmodel.element.AcmeComponentType;
import org.valrilor.basicmodel.element.AcmeConnectorType;
import org.valrilor.basicmodel.element.AcmeFamily;
import org.valrilor.basicmodel.element.AcmeGenericElementType;
import org.valrilor.basicmodel.element.AcmePortType;
import org.valrilor.basicmodel.element.AcmeRoleType;
import org.valrilor.basicmodel.element.property.AcmePropertyType;
import org.valrilor.basicmodel.model.AcmeModel;

/**
 * The default family every system sees without declaring it: the default component, connector,
 * port, role and generic element types (ComponentT, ConnectorT, PortT, RoleT, ElementT) and the
 * primitive property types (int, float, string, boolean, any, unspecified), each the same object
 * wherever it is met. The family lives in a model of its own; its types can carry user data, set
 * through that model's command factory.
 */
public final class DefaultAcmeModel {

    /**
     * Every field below is constructed with MODEL, and static fields are set in textual order, so
     * MODEL must stay declared first or they would be handed null.
     */
    private static final AcmeModel MODEL = new AcmeModel();
    private static final AcmeFamily FAMILY = new AcmeFamily(MODEL, "DefaultFamily");
    private static final AcmeComponentType COMPONENT_TYPE = new AcmeComponentType(MODEL, "ComponentT");
    private static final AcmeConnectorType CONNECTOR_TYPE = new AcmeConnectorType(MODEL, "ConnectorT");
    private static final AcmePortType PORT_TYPE = new AcmePortType(MODEL, "PortT");
    private static final AcmeRoleType ROLE_TYPE = new AcmeRoleType(MODEL, "RoleT");
    private static final AcmeGenericElementType ELEMENT_TYPE = new AcmeGenericElementType(MODEL, "ElementT");
    /**
     * The primitive types reach MODEL through the PrimitiveType constructor, so they too depend on
     * being declared after MODEL.
     */
    private static final AcmePropertyType INT_TYPE = new IntType();
    private static final AcmePropertyType FLOAT_TYPE = new FloatType();
    private static final AcmePropertyType STRING_TYPE = new StringType();
    private static final AcmePropertyType BOOLEAN_TYPE = new BooleanType();
    private static final AcmePropertyType ANY_TYPE = new PrimitiveType("any");
    private static final AcmePropertyType UNSPECIFIED_TYPE = new PrimitiveType("unspecified");

    static {
        // Runs once during class initialization, after every field above has its value, so each
        // add call receives a constructed object.
        MODEL.addFamily(FAMILY);
        FAMILY.addComponentType(COMPONENT_TYPE);
        FAMILY.addConnectorType(CONNECTOR_TYPE);
        FAMILY.addPortType(PORT_TYPE);
        FAMILY.addRoleType(ROLE_TYPE);
        FAMILY.addGenericElementType(ELEMENT_TYPE);
        // The six property types are added in the order of this array.
        for (AcmePropertyType type : new AcmePropertyType[] { INT_TYPE, FLOAT_TYPE, STRING_TYPE,
            BOOLEAN_TYPE, ANY_TYPE, UNSPECIFIED_TYPE }) {
            FAMILY.addPropertyType(type);
        }
    }

    /**
     * A primitive property type: its own type structure.
     */
    private static class PrimitiveType extends AcmePropertyType {
        /**
         * Each primitive type belongs to MODEL, passes its name as given and passes null as the
         * third argument.
         */
        PrimitiveType(String name) {
            super(MODEL, name, null);
        }

        /**
         * All six property types return true here, including any and unspecified.
         */
        @Override
        protected boolean isPrimitive() {
            return true;
        }
    }

    /**
     * Differs from a plain PrimitiveType only by the marker interface; the same holds for the
     * three classes below, while any and unspecified implement none of the four.
     */
    private static final class IntType extends PrimitiveType implements IAcmeIntType {
        IntType() {
            super("int");
        }
    }

    private static final class FloatType extends PrimitiveType implements IAcmeFloatType {
        FloatType() {
            super("float");
        }
    }

    private static final class StringType extends PrimitiveType implements IAcmeStringType {
        StringType() {
            super("string");
        }
    }

    private static final class BooleanType extends PrimitiveType implements IAcmeBooleanType {
        BooleanType() {
            super("boolean");
        }
    }

    /**
     * No instances; everything is reached through the static accessors.
     */
    private DefaultAcmeModel() {
    }

    /**
     * Returns the one shared family object on every call, so changes made to it are seen by every
     * caller.
     */
    public static IAcmeFamily defaultFamily() {
        return FAMILY;
    }

    public static IAcmeComponentType defaultComponentType() {
        return COMPONENT_TYPE;
    }

    public static IAcmeConnectorType defaultConnectorType() {
        return CONNECTOR_TYPE;
    }

    public static IAcmePortType defaultPortType() {
        return PORT_TYPE;
    }

    public static IAcmeRoleType defaultRoleType() {
        return ROLE_TYPE;
    }

    /**
     * Typed with wildcards because the generic element type is not tied to one instance kind.
     */
    public static IAcmeElementType<?, ?> defaultElementType() {
        return ELEMENT_TYPE;
    }

    public static IAcmeType defaultIntType() {
        return INT_TYPE;
    }

    public static IAcmeType defaultFloatType() {
        return FLOAT_TYPE;
    }

    public static IAcmeType defaultStringType() {
        return STRING_TYPE;
    }

    public static IAcmeType defaultBooleanType() {
        return BOOLEAN_TYPE;
    }

    public static IAcmeType defaultAnyType() {
        return ANY_TYPE;
    }

    /**
     * Returns the type of a property declared without one.
     */
    public static IAcmeType defaultUnspecifiedType() {
        // A separate object from the any type although both are plain PrimitiveType instances, so
        // an identity comparison tells the two apart.
        return UNSPECIFIED_TYPE;
    }
}
