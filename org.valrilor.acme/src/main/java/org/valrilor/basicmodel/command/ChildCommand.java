package org.valrilor.basicmodel.command;

import java.util.ArrayList;
import java.util.List;

import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.element.IAcmeElementTypeRef;
import org.valrilor.basicmodel.core.AcmeObject;
import org.valrilor.basicmodel.element.AcmeAttachment;
import org.valrilor.basicmodel.element.AcmeElement;
import org.valrilor.basicmodel.element.AcmeElementInstance;
import org.valrilor.basicmodel.element.AcmeSystem;

/**
 * Adds a child to an element or removes it. A creation makes the child when first executed; a
 * removal of a component, connector, port or role removes its attachments first and puts them
 * back after it, in reverse order, on undo. Each change is announced by the factory.
 *
 * @param <T> the kind of child, as returned
 */
class ChildCommand<T> extends AcmeModelCommand<T> {

    /**
     * Makes the new child, checking its name.
     */
    interface Maker {
        AcmeObject make() throws AcmeException;
    }

    private final AcmeElement m_parent;
    private final Maker m_maker;
    /**
     * For a creation, null until the first perform, then kept so that redo adds the very same
     * object.
     */
    private AcmeObject m_child;
    /**
     * Null until the first detach; from then on the same list is restored and removed on every
     * later undo and redo.
     */
    private List<AcmeAttachment> m_attachments;

    /**
     * A command that creates a child.
     */
    ChildCommand(AcmeCommandFactory factory, String label, AcmeElement parent, Maker maker) {
        super(factory, label);
        m_parent = parent;
        m_maker = maker;
    }

    /**
     * A command that removes a child.
     */
    ChildCommand(AcmeCommandFactory factory, String label, AcmeElement parent, AcmeObject child) {
        super(factory, label);
        m_parent = parent;
        m_maker = null;
        m_child = child;
    }

    @Override
    protected T perform() throws AcmeException {
        if (m_maker != null) {
            attach();
        } else {
            detach();
        }
        return result();
    }

    @Override
    protected void revert() throws AcmeException {
        if (m_maker != null) {
            detach();
        } else {
            attach();
        }
    }

    @SuppressWarnings("unchecked")
    private T result() {
        return (T) m_child;
    }

    private void attach() throws AcmeException {
        // Only the first time; a redo reuses the child, which already has its structure, so
        // instantiation is not repeated.
        boolean made = m_child == null;
        if (made) {
            m_child = m_maker.make();
        }
        m_parent.addChild(m_child);
        if (made && m_child instanceof AcmeElementInstance) {
            // A new instance gets the structure of the types it is instantiated from ("new T"),
            // which resolve once it has its parent.
            AcmeElementInstance<?, ?> instance = (AcmeElementInstance<?, ?>) m_child;
            for (IAcmeElementTypeRef<?> ref : instance.getInstantiatedTypes()) {
                if (ref.getElementType() != null) {
                    AcmeCopier.instantiate(ref.getElementType(), instance);
                }
            }
        }
        // Announced after instantiation, so listeners see the complete child, and before its
        // attachments come back.
        getFactory().announce(m_child, m_parent, true);
        if (m_attachments != null) {
            AcmeSystem system = enclosingSystem();
            // Put back in the reverse of the order detach removed them, which undoes each removal
            // in turn.
            for (int i = m_attachments.size() - 1; i >= 0; i--) {
                system.addAttachment(m_attachments.get(i));
                getFactory().announce(m_attachments.get(i), system, true);
            }
        }
    }

    private void detach() {
        // Null when no system encloses the parent; then attachments are never collected.
        AcmeSystem system = enclosingSystem();
        if (m_attachments == null && system != null && m_child instanceof AcmeElement) {
            // Collected only once and copied, so later changes to the system's attachments do not
            // alter what is restored.
            m_attachments = new ArrayList<AcmeAttachment>(system.getAttachmentsOf((AcmeElement) m_child));
        }
        if (m_attachments != null) {
            for (AcmeAttachment attachment : m_attachments) {
                system.removeAttachment(attachment);
                getFactory().announce(attachment, system, false);
            }
        }
        // Attachments go first, so none is left pointing at a removed element.
        m_parent.removeChild(m_child);
        getFactory().announce(m_child, m_parent, false);
    }

    private AcmeSystem enclosingSystem() {
        // Starts at the parent itself, so a system parent is its own enclosing system.
        for (AcmeElement element = m_parent; element != null; element = element.getParent()) {
            if (element instanceof AcmeSystem) {
                return (AcmeSystem) element;
            }
        }
        return null;
    }
}
