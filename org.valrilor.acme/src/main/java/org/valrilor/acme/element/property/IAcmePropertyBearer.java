package org.valrilor.acme.element.property;

import java.util.Set;
import org.valrilor.acme.core.IAcmeObject;
import org.valrilor.acme.model.IAcmeCommandFactory;

/**
 * A model object that has properties.
 */
public interface IAcmePropertyBearer extends IAcmeObject {

    /**
     * Returns the factory of the commands that change the model this object belongs to.
     */
    IAcmeCommandFactory getCommandFactory();

    /**
     * Returns the properties.
     */
    Set<? extends IAcmeProperty> getProperties();

    /**
     * Returns the property of the given name, or null.
     */
    IAcmeProperty getProperty(String name);
}
