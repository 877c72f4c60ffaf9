/*
 * Binds a name on the represented element to a name inside the representation's system. Each end
 * is kept as an AcmeReference scoped to the representation, with its own resolve rule: the outer
 * end is looked up from the representation's parent, the inner end from the representation's
 * system.
 */
package org.valrilor.basicmodel.element.representation;

import org.valrilor.acme.element.representation.IAcmeRepresentationBinding;
import org.valrilor.basicmodel.core.AcmeObject;
import org.valrilor.basicmodel.core.AcmeReference;
import org.valrilor.basicmodel.element.AcmeElement;

/**
 * A binding of a representation: its outer end is named from the represented element, its inner
 * end from the representation's system.
 */
public class AcmeRepresentationBinding extends AcmeObject implements IAcmeRepresentationBinding {

    private final AcmeReference m_outer;
    private final AcmeReference m_inner;

    public AcmeRepresentationBinding(AcmeRepresentation representation, String outerName,
            String innerName) {
        super(representation.getModel());
        m_outer = new AcmeReference(representation, outerName) {
            @Override
            protected Object resolve(AcmeElement scope, String name) {
                // While the representation has no parent, the outer end resolves to null.
                AcmeElement represented = scope.getParent();
                return represented == null ? null : represented.lookupName(name);
            }
        };
        m_inner = new AcmeReference(representation, innerName) {
            @Override
            protected Object resolve(AcmeElement scope, String name) {
                // The cast relies on the scope being the representation given to the constructor;
                // for example, "server.send" is looked up in that representation's system.
                return ((AcmeRepresentation) scope).getSystem().lookupName(name);
            }
        };
    }

    @Override
    public AcmeReference getOuterReference() {
        return m_outer;
    }

    @Override
    public AcmeReference getInnerReference() {
        return m_inner;
    }

    @Override
    public String toString() {
        return "Binding " + m_outer.getReferencedName() + " to " + m_inner.getReferencedName();
    }
}
