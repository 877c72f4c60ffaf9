package org.valrilor.acme.model.event;

import org.valrilor.acme.element.IAcmeView;

/**
 * A view was added, removed or renamed.
 */
public class AcmeViewEvent extends AcmeEvent {

    private final IAcmeView m_view;

    /**
     * The type tells creation, deletion or renaming apart.
     */
    public AcmeViewEvent(AcmeModelEventType type, IAcmeView view) {
        super(type);
        m_view = view;
    }

    /**
     * Returns the view.
     */
    public IAcmeView getView() {
        return m_view;
    }
}
