package org.valrilor.acme.element;

import java.util.Set;
import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.element.property.IAcmePropertyType;

/**
 * An Acme family (style): the types, property types and design analyses that systems of the
 * family use. Its prototype is the system that every system of the family starts from.
 */
public interface IAcmeFamily extends IAcmeSystemType {

    /**
     * Returns the component types.
     */
    Set<? extends IAcmeComponentType> getComponentTypes();

    /**
     * Returns the connector types.
     */
    Set<? extends IAcmeConnectorType> getConnectorTypes();

    /**
     * Returns the port types.
     */
    Set<? extends IAcmePortType> getPortTypes();

    /**
     * Returns the role types.
     */
    Set<? extends IAcmeRoleType> getRoleTypes();

    /**
     * Returns the generic element types.
     */
    Set<? extends IAcmeGenericElementType> getGenericElementTypes();

    /**
     * Returns the property types.
     */
    Set<? extends IAcmePropertyType> getPropertyTypes();

    /**
     * Returns the design analyses.
     */
    Set<? extends IAcmeDesignAnalysisDeclaration> getDesignAnalyses();

    /**
     * Returns all types declared in the family: element types and property types.
     */
    Set<? extends IAcmeType> getTypes();

    /**
     * Returns the type of the given name declared in the family, or null.
     */
    IAcmeType getType(String name);

    /**
     * Returns the references to the families this family extends.
     */
    Set<? extends IAcmeFamilyRef> getSuperFamilies();
}
