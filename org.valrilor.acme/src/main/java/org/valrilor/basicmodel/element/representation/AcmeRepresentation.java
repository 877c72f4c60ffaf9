package org.valrilor.basicmodel.element.representation;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.representation.IAcmeRepresentation;
import org.valrilor.basicmodel.core.AcmeObject;
import org.valrilor.basicmodel.element.AcmeElement;
import org.valrilor.basicmodel.element.AcmeSystem;
import org.valrilor.basicmodel.core.ChildSet;
import org.valrilor.basicmodel.model.AcmeModel;

/**
 * A representation of an element: a system, named as the representation until renamed, and
 * bindings from ports or roles of the element to ports or roles in the system.
 */
public class AcmeRepresentation extends AcmeElement implements IAcmeRepresentation {

    private final AcmeSystem m_system;
    private final Set<AcmeRepresentationBinding> m_bindings =
            new ChildSet<AcmeRepresentationBinding>();

    public AcmeRepresentation(AcmeModel model, String name) {
        super(model, name);
        // The system takes the name only here, so renaming the representation later leaves the
        // system's name as it was.
        m_system = new AcmeSystem(model, name);
        // Setting the parent puts the system below this representation, so walks up the parent
        // chain from inside the system pass through it.
        m_system.setParent(this);
    }

    @Override
    public AcmeCategory getCategory() {
        return AcmeCategory.ACME_REPRESENTATION;
    }

    @Override
    public AcmeSystem getSystem() {
        return m_system;
    }

    @Override
    public Set<AcmeRepresentationBinding> getBindings() {
        return Collections.unmodifiableSet(m_bindings);
    }

    /**
     * Creates a binding.
     * @param outerName the port or role of the represented element, e.g. "send"
     * @param innerName the port or role in the system, e.g. "server.send"
     */
    public AcmeRepresentationBinding createBinding(String outerName, String innerName) {
        // The binding's references are scoped to this representation, so it must be added here and
        // not to another representation.
        AcmeRepresentationBinding binding = new AcmeRepresentationBinding(this, outerName, innerName);
        addBinding(binding);
        return binding;
    }

    /**
     * Attaches a binding made for this representation.
     */
    public void addBinding(AcmeRepresentationBinding binding) {
        m_bindings.add(binding);
        // The change is counted whether or not the set actually changed, e.g. for a binding added
        // twice or removed when it was never here.
        markChanged();
    }

    /**
     * Removes a binding.
     */
    public void removeBinding(AcmeRepresentationBinding binding) {
        m_bindings.remove(binding);
        markChanged();
    }

    @Override
    public void revalidateReferences() {
        // Only the two ends of each binding are revalidated here; no super call is made.
        for (AcmeRepresentationBinding binding : m_bindings) {
            binding.getOuterReference().revalidate();
            binding.getInnerReference().revalidate();
        }
    }

    @Override
    protected void collectChildren(Map<String, Object> children) {
        super.collectChildren(children);
        // The system is listed under its current name; Map.put replaces any child that super
        // collected under the same name.
        children.put(m_system.getName(), m_system);
    }

    @Override
    public void addChild(AcmeObject child) {
        // Bindings are routed to addBinding so they land in the binding set and count as a change;
        // every other child goes to the element's own handling.
        if (child instanceof AcmeRepresentationBinding) {
            addBinding((AcmeRepresentationBinding) child);
        } else {
            super.addChild(child);
        }
    }

    @Override
    public void removeChild(AcmeObject child) {
        if (child instanceof AcmeRepresentationBinding) {
            removeBinding((AcmeRepresentationBinding) child);
        } else {
            super.removeChild(child);
        }
    }
}
