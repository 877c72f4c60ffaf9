package org.valrilor.acme.model.event;

import org.valrilor.acme.element.IAcmeElement;

/**
 * An element was renamed.
 */
public class AcmeElementRenamedEvent extends AcmeEvent {

    private final IAcmeElement m_element;
    private final String m_oldName;
    private final String m_newName;

    /**
     * The type is always SET_NAME, so listeners tell this event apart by its class and its
     * elementRenamed callback.
     */
    public AcmeElementRenamedEvent(IAcmeElement element, String oldName, String newName) {
        super(AcmeModelEventType.SET_NAME);
        m_element = element;
        // Both names are kept as given; nothing checks that they differ.
        m_oldName = oldName;
        m_newName = newName;
    }

    /**
     * Returns the element.
     */
    public IAcmeElement getElement() {
        return m_element;
    }

    /**
     * Returns the name before the change.
     */
    public String getOldName() {
        return m_oldName;
    }

    /**
     * Returns the name after the change.
     */
    public String getNewName() {
        return m_newName;
    }
}
