package org.valrilor.acme.model.event;

import org.valrilor.acme.element.IAcmeDesignRule;
import org.valrilor.acme.element.IAcmeElementInstance;

/**
 * A design rule was added, removed or changed.
 */
public class AcmeDesignRuleEvent extends AcmeEvent {

    private final IAcmeElementInstance<?, ?> m_element;
    private final IAcmeDesignRule m_designRule;

    /**
     * The owner may be any element instance, not only a family, and it comes before the rule.
     * Serves created, deleted and updated events.
     */
    public AcmeDesignRuleEvent(AcmeModelEventType type, IAcmeElementInstance<?, ?> element,
            IAcmeDesignRule designRule) {
        super(type);
        m_element = element;
        m_designRule = designRule;
    }

    /**
     * Returns the element the rule belongs to.
     */
    public IAcmeElementInstance<?, ?> getElement() {
        return m_element;
    }

    /**
     * Returns the design rule.
     */
    public IAcmeDesignRule getDesignRule() {
        return m_designRule;
    }
}
