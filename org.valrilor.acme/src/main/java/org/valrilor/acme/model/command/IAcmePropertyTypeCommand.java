package org.valrilor.acme.model.command;

import org.valrilor.acme.element.property.IAcmePropertyType;

/**
 * Creates a property type; {@link #execute()} returns it.
 */
public interface IAcmePropertyTypeCommand extends IAcmeCommand<IAcmePropertyType> {
}
