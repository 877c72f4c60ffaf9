/*
 * Gives an element a set of named properties and ties that set into generic child handling.
 * collectChildren lists each property under its name after the superclass's children, and addChild
 * and removeChild send AcmeProperty objects to addProperty and removeProperty and pass all others
 * to the superclass. createProperty checks the name before it builds and attaches a new property
 * with no type or value.
 */
package org.valrilor.basicmodel.element;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.valrilor.acme.core.exception.AcmeIllegalNameException;
import org.valrilor.acme.element.property.IAcmePropertyBearer;
import org.valrilor.basicmodel.core.AcmeObject;
import org.valrilor.basicmodel.element.property.AcmeProperty;
import org.valrilor.basicmodel.core.ChildSet;
import org.valrilor.basicmodel.model.AcmeModel;

/**
 * An element with properties.
 */
public abstract class AcmePropertyBearer extends AcmeElement implements IAcmePropertyBearer {

    /**
     * Changed only through adopt and drop; getProperties wraps it read-only, so callers cannot
     * alter it directly.
     */
    private final Set<AcmeProperty> m_properties = new ChildSet<AcmeProperty>();

    protected AcmePropertyBearer(AcmeModel model, String name) {
        super(model, name);
    }

    @Override
    public Set<AcmeProperty> getProperties() {
        return Collections.unmodifiableSet(m_properties);
    }

    @Override
    public AcmeProperty getProperty(String name) {
        return find(m_properties, name);
    }

    /**
     * Creates a property without type or value.
     * @throws IllegalArgumentException if the name is illegal or taken
     */
    public AcmeProperty createProperty(String name) {
        try {
            // checkNewName throws the checked AcmeIllegalNameException; refused turns it into an
            // unchecked exception, which is why createProperty declares no throws clause.
            checkNewName(name, null);
        } catch (AcmeIllegalNameException e) {
            throw refused(e);
        }
        AcmeProperty property = new AcmeProperty(getModel(), name);
        addProperty(property);
        return property;
    }

    /**
     * Attaches a property.
     */
    public void addProperty(AcmeProperty property) {
        adopt(m_properties, property);
    }

    /**
     * Detaches a property.
     */
    public void removeProperty(AcmeProperty property) {
        drop(m_properties, property);
    }

    @Override
    protected void collectChildren(Map<String, Object> children) {
        super.collectChildren(children);
        for (AcmeProperty property : m_properties) {
            // Put runs after the superclass's children are added, so a property sharing a name
            // with one of those children replaces it in the map.
            children.put(property.getName(), property);
        }
    }

    @Override
    public void addChild(AcmeObject child) {
        if (child instanceof AcmeProperty) {
            addProperty((AcmeProperty) child);
        } else {
            super.addChild(child);
        }
    }

    @Override
    public void removeChild(AcmeObject child) {
        if (child instanceof AcmeProperty) {
            removeProperty((AcmeProperty) child);
        } else {
            super.removeChild(child);
        }
    }
}
