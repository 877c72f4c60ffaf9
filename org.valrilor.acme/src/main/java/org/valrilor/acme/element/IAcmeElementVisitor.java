package org.valrilor.acme.element;

import org.valrilor.acme.core.exception.AcmeVisitorException;

/**
 * Receives the elements of a model part in a visit started by
 * {@link IAcmeElement#visit(IAcmeElementVisitor, Object)}.
 */
public interface IAcmeElementVisitor {

    /**
     * Called for each element before its children are visited.
     * @param element the element reached
     * @param data the data passed to the visit
     */
    void preVisit(IAcmeElement element, Object data) throws AcmeVisitorException;
}
