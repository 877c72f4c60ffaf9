package org.valrilor.acme.model.event;

import org.valrilor.acme.element.IAcmeAttachment;
import org.valrilor.acme.element.IAcmeSystem;

/**
 * An attachment was added or removed.
 */
public class AcmeAttachmentEvent extends AcmeEvent {

    private final IAcmeAttachment m_attachment;
    private final IAcmeSystem m_system;

    /**
     * One class carries both attachment created and deleted events, so the type passed to the
     * superclass is what tells them apart.
     */
    public AcmeAttachmentEvent(AcmeModelEventType type, IAcmeAttachment attachment,
            IAcmeSystem system) {
        super(type);
        m_attachment = attachment;
        m_system = system;
    }

    /**
     * Returns the attachment.
     */
    public IAcmeAttachment getAttachment() {
        return m_attachment;
    }

    /**
     * Returns the system of the attachment.
     */
    public IAcmeSystem getSystem() {
        return m_system;
    }
}
