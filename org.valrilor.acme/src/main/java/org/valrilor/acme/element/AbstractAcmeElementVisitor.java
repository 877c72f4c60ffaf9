package org.valrilor.acme.element;

import org.valrilor.acme.core.exception.AcmeVisitorException;

/**
 * Base for element visitors; its callbacks do nothing, so subclasses override only the ones they
 * need.
 */
public abstract class AbstractAcmeElementVisitor implements IAcmeElementVisitor {

    /**
     * Empty, so a subclass that needs nothing before a visit need not override it.
     */
    @Override
    public void preVisit(IAcmeElement element, Object data) throws AcmeVisitorException {
    }
}
