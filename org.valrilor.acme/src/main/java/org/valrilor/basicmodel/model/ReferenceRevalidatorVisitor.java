package org.valrilor.basicmodel.model;

import org.valrilor.acme.element.AbstractAcmeElementVisitor;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.basicmodel.element.AcmeElement;

/**
 * Resolves again the name references (types, super types, attachment ends, binding ends) of every
 * element it visits.
 */
public class ReferenceRevalidatorVisitor extends AbstractAcmeElementVisitor {

    @Override
    public void preVisit(IAcmeElement element, Object data) {
        // Elements of other IAcmeElement implementations are passed over silently. Only
        // AcmeElement can revalidate.
        if (element instanceof AcmeElement) {
            ((AcmeElement) element).revalidateReferences();
        }
    }
}
