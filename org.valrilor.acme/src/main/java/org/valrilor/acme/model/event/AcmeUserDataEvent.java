package org.valrilor.acme.model.event;

import org.valrilor.acme.core.extension.IAcmeElementExtension;
import org.valrilor.acme.element.IAcmeElement;

/**
 * User data was set on an element.
 */
public class AcmeUserDataEvent extends AcmeEvent {

    private final IAcmeElement m_element;
    private final String m_key;
    private final IAcmeElementExtension m_userData;

    public AcmeUserDataEvent(AcmeModelEventType type, IAcmeElement element, String key,
            IAcmeElementExtension userData) {
        super(type);
        m_element = element;
        m_key = key;
        // A null userData means the data was removed; the key is still given so listeners know
        // which entry went.
        m_userData = userData;
    }

    /**
     * Returns the element.
     */
    public IAcmeElement getElement() {
        return m_element;
    }

    /**
     * Returns the user-data key.
     */
    public String getKey() {
        return m_key;
    }

    /**
     * Returns the data set, or null if it was removed.
     */
    public IAcmeElementExtension getUserData() {
        return m_userData;
    }
}
