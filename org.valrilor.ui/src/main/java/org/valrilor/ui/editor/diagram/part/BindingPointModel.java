package org.valrilor.ui.editor.diagram.part;

import java.util.List;
import java.util.Objects;

import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.representation.IAcmeRepresentation;
import org.valrilor.acme.element.representation.IAcmeRepresentationBinding;

/**
 * A binding point on a representation border: the outer port or role of the representation's
 * owner that bindings lead to, with those bindings. Two models of the same representation and
 * outer element are equal, whatever bindings they hold.
 */
public class BindingPointModel {

    private IAcmeRepresentation m_parentRep;

    private IAcmeElement m_outer;

    /**
     * The setter keeps the caller's list reference.
     */
    private List<IAcmeRepresentationBinding> m_associatedBindings;

    public void setParentRep(IAcmeRepresentation rep) {
        m_parentRep = rep;
    }

    public IAcmeElement getOuter() {
        return m_outer;
    }

    public void setOuter(IAcmeElement outer) {
        m_outer = outer;
    }

    public List<IAcmeRepresentationBinding> getAssociatedBindings() {
        return m_associatedBindings;
    }

    public void setAssociatedBindings(List<IAcmeRepresentationBinding> bindings) {
        m_associatedBindings = bindings;
    }

    @Override
    public boolean equals(Object obj) {
        // Compared by identity of representation and outer element only, so a model rebuilt with
        // other bindings still equals the earlier one.
        return obj instanceof BindingPointModel && ((BindingPointModel) obj).m_parentRep == m_parentRep
                && ((BindingPointModel) obj).m_outer == m_outer;
    }

    @Override
    public int hashCode() {
        // Identity hash codes match the == tests in equals, which keeps equal models' hash codes
        // equal.
        return Objects.hash(System.identityHashCode(m_parentRep), System.identityHashCode(m_outer));
    }
}
