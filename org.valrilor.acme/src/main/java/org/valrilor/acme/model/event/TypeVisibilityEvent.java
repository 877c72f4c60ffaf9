package org.valrilor.acme.model.event;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.element.IAcmeElement;

/**
 * The set of types visible in a scope changed, e.g. a type was added to a family or a system
 * declared another family.
 */
public class TypeVisibilityEvent extends AcmeEvent {

    private final IAcmeElement m_scope;
    private final IAcmeType m_changedType;

    public TypeVisibilityEvent(IAcmeElement scope, IAcmeType changedType) {
        super(AcmeModelEventType.TYPE_VISIBILITY_CHANGED);
        m_scope = scope;
        // A null changedType means many types may have changed at once, as when a system declares
        // another family, so listeners must recompute the scope's visible types.
        m_changedType = changedType;
    }

    /**
     * Returns the element whose visible types changed.
     */
    public IAcmeElement getScope() {
        return m_scope;
    }

    /**
     * Returns the type that appeared or disappeared, or null if many may have.
     */
    public IAcmeType getChangedType() {
        return m_changedType;
    }
}
