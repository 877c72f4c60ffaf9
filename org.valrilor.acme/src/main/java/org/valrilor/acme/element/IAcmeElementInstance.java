package org.valrilor.acme.element;

import java.util.Set;
import org.valrilor.acme.element.property.IAcmePropertyBearer;
import org.valrilor.acme.element.representation.IAcmeRepresentationBearer;

/**
 * An instance element (system, component, connector, port, role or generic element), typed by
 * the element types it declares and instantiates.
 *
 * @param <P> the kind of scope its types are drawn from: the family
 * @param <T> the kind of its types, e.g. IAcmeComponentType for a component
 */
public interface IAcmeElementInstance<P, T extends IAcmeElementType> extends IAcmeElement,
        IAcmePropertyBearer, IAcmeRepresentationBearer {

    /**
     * Returns the references to the types the element declares it satisfies (": T").
     */
    Set<? extends IAcmeElementTypeRef<T>> getDeclaredTypes();

    /**
     * Returns the references to the types the element is instantiated from ("= new T").
     */
    Set<? extends IAcmeElementTypeRef<T>> getInstantiatedTypes();

    /**
     * Whether the element declares a type of the given name.
     */
    boolean declaresType(String typeName);

    /**
     * Returns the design rules of the element.
     */
    Set<? extends IAcmeDesignRule> getDesignRules();

    /**
     * Returns the design rule of the given name, or null.
     */
    IAcmeDesignRule getDesignRule(String name);
}
