package org.valrilor.acme.element;

import org.valrilor.acme.core.IAcmeScopedObject;
import org.valrilor.acme.core.exception.AcmeVisitorException;
import org.valrilor.acme.core.extension.IAcmeElementExtension;
import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.model.IAcmeCommandFactory;
import org.valrilor.acme.model.IAcmeContext;
import org.valrilor.acme.model.event.IAcmeEventListener;

/**
 * A named element of an Acme model: a system, component, connector, port, role, type, family,
 * property, representation, design rule, view or group. Elements form a tree through
 * {@link #getParent()}.
 */
public interface IAcmeElement extends IAcmeScopedObject {

    /**
     * Returns the simple name.
     */
    String getName();

    /**
     * Returns the dotted name from the top-level family or system, e.g. "Sys.client.request".
     */
    String getQualifiedName();

    /**
     * Returns the element this one is declared in, or null for a top-level family or system.
     */
    IAcmeElement getParent();

    /**
     * Returns the kind of the element.
     */
    AcmeCategory getCategory();

    /**
     * Returns the factory of the commands that change the model this element belongs to.
     */
    IAcmeCommandFactory getCommandFactory();

    /**
     * Returns the model and environment this element lives in.
     */
    IAcmeContext getContext();

    /**
     * Returns the user data stored under the key, or null.
     */
    IAcmeElementExtension getUserData(String key);

    /**
     * Registers a listener for the events of this element and of the elements inside it.
     */
    void addEventListener(IAcmeEventListener listener);

    /**
     * Removes a listener registered with {@link #addEventListener(IAcmeEventListener)}.
     */
    void removeEventListener(IAcmeEventListener listener);

    /**
     * Visits this element and the elements inside it, parents before children.
     * @param visitor receives each element
     * @param data passed to every callback
     */
    void visit(IAcmeElementVisitor visitor, Object data) throws AcmeVisitorException;
}
