package org.valrilor.acme.model;

import java.util.Set;
import org.valrilor.acme.element.IAcmeDesign;
import org.valrilor.acme.model.event.IAcmeEventListener;

/**
 * An Acme model: the families and systems of a design, the models it imports, the factory of the
 * commands that change it and the dispatcher of its change events.
 */
public interface IAcmeModel extends IAcmeDesign {

    /**
     * Returns the references to the models this one imports.
     */
    Set<? extends IAcmeModelRef> getReferencedModels();

    /**
     * Looks up a family, a system or, by dotted name, an element inside one.
     * @return the named object, or null
     */
    Object lookupName(String name);

    /**
     * Returns the factory of the commands that change this model.
     */
    IAcmeCommandFactory getCommandFactory();

    /**
     * Returns the dispatcher through which the changes of this model are announced.
     */
    IAcmeEventDispatcher getEventDispatcher();

    /**
     * Registers a listener for the events of the whole model.
     */
    void addEventListener(IAcmeEventListener listener);

    /**
     * Removes a listener registered with {@link #addEventListener(IAcmeEventListener)}.
     */
    void removeEventListener(IAcmeEventListener listener);
}
