package org.valrilor.acme.model.util;

import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeReference;
import org.valrilor.acme.element.representation.IAcmeRepresentationBinding;

/**
 * A representation binding that exists outside a model, e.g. a binding point the diagram offers
 * before the binding is made. Its outer end names a port or role of the represented element,
 * its inner end a port or role of a component or connector inside the representation.
 */
public class UMBinding implements IAcmeRepresentationBinding {

    private final IAcmeReference m_outer;
    private final IAcmeReference m_inner;

    /**
     * @param outer the outer port or role
     * @param inner the inner port or role, or null if the binding has no inner end yet
     */
    public UMBinding(IAcmeElement outer, IAcmeElement inner) {
        // outer must not be null; the reference carries its bare name.
        m_outer = new UMReference(outer.getName(), outer);
        // No inner end gives an unsatisfied reference. Otherwise the name is qualified by the
        // parent, e.g. port send of component client gives "client.send".
        m_inner = inner == null ? new UMReference("", null)
                : new UMReference(inner.getParent().getName() + "." + inner.getName(), inner);
    }

    @Override
    public IAcmeReference getOuterReference() {
        return m_outer;
    }

    @Override
    public IAcmeReference getInnerReference() {
        return m_inner;
    }
}
