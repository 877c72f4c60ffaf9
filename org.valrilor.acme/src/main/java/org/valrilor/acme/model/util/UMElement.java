package org.valrilor.acme.model.util;

import java.util.HashMap;
import java.util.Map;

import org.valrilor.acme.core.extension.IAcmeElementExtension;
import org.valrilor.acme.element.IAcmeElement;

/**
 * Base of elements that live outside any model, e.g. the sample elements of a preview. They have
 * no command factory to go through, so their user data is set directly.
 */
public abstract class UMElement implements IAcmeElement {

    /**
     * Null is never stored, so a null from getUserData always means no data under the key.
     */
    private final Map<String, IAcmeElementExtension> m_userData = new HashMap<String, IAcmeElementExtension>();

    @Override
    public IAcmeElementExtension getUserData(String key) {
        return m_userData.get(key);
    }

    /**
     * Stores user data under the key; null removes it.
     */
    public void setUserData(String key, IAcmeElementExtension data) {
        if (data == null) {
            m_userData.remove(key);
        } else {
            m_userData.put(key, data);
        }
    }
}
