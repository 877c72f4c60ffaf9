package org.valrilor.acme.element;

import java.util.Set;
import org.valrilor.acme.element.representation.IAcmeRepresentation;

/**
 * An Acme system: components and connectors joined by attachments.
 */
public interface IAcmeSystem extends IAcmeElementInstance<IAcmeFamily, IAcmeSystemType> {

    /**
     * Whether the system declares the given family.
     */
    boolean declaresType(IAcmeFamily family);

    /**
     * Returns the components.
     */
    Set<? extends IAcmeComponent> getComponents();

    /**
     * Returns the component of the given name, or null.
     */
    IAcmeComponent getComponent(String name);

    /**
     * Returns the connectors.
     */
    Set<? extends IAcmeConnector> getConnectors();

    /**
     * Returns the connector of the given name, or null.
     */
    IAcmeConnector getConnector(String name);

    /**
     * Returns the attachments.
     */
    Set<? extends IAcmeAttachment> getAttachments();

    /**
     * Returns the views of the system.
     */
    Set<? extends IAcmeView> getViews();

    /**
     * Returns the attachments of the given role (none or one).
     */
    Set<? extends IAcmeAttachment> getAttachments(IAcmeRole role);

    /**
     * Returns the representation whose system this is, or null for a system that is not inside a
     * representation.
     */
    IAcmeRepresentation getParentRepresentation();
}
