package org.valrilor.basicmodel.element;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.core.exception.AcmeIllegalNameException;
import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeAttachment;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.IAcmeSystemType;
import org.valrilor.acme.model.DefaultAcmeModel;
import org.valrilor.basicmodel.core.AcmeObject;
import org.valrilor.basicmodel.element.representation.AcmeRepresentation;
import org.valrilor.basicmodel.core.ChildSet;
import org.valrilor.basicmodel.model.AcmeModel;

/**
 * A system: components, connectors, the attachments between their ports and roles, and views. Its
 * declared and instantiated types are families, whose types are visible inside it.
 */
public class AcmeSystem extends AcmeElementInstance<IAcmeFamily, IAcmeSystemType> implements IAcmeSystem {

    private final Set<AcmeComponent> m_components = new ChildSet<AcmeComponent>();
    private final Set<AcmeConnector> m_connectors = new ChildSet<AcmeConnector>();
    private final Set<AcmeAttachment> m_attachments = new ChildSet<AcmeAttachment>();
    private final Set<AcmeView> m_views = new ChildSet<AcmeView>();

    public AcmeSystem(AcmeModel model, String name) {
        super(model, name);
    }

    @Override
    public AcmeCategory getCategory() {
        return AcmeCategory.ACME_SYSTEM;
    }

    @Override
    public boolean declaresType(IAcmeFamily family) {
        // Compares by family name only, so a different family object with the same name counts as
        // declared. The family must not be null.
        return declaresType(family.getName());
    }

    @Override
    public Set<AcmeComponent> getComponents() {
        return Collections.unmodifiableSet(m_components);
    }

    @Override
    public AcmeComponent getComponent(String name) {
        return find(m_components, name);
    }

    /**
     * Creates a component without types.
     * @throws AcmeIllegalNameException if the name is illegal or taken
     */
    public AcmeComponent createComponent(String name) throws AcmeIllegalNameException {
        checkNewName(name, null);
        AcmeComponent component = new AcmeComponent(getModel(), name);
        addComponent(component);
        return component;
    }

    /**
     * Attaches a component.
     */
    public void addComponent(AcmeComponent component) {
        adopt(m_components, component);
    }

    /**
     * Detaches the component of the given name, if any; its attachments stay.
     */
    public void removeComponent(String name) {
        drop(m_components, getComponent(name));
    }

    @Override
    public Set<AcmeConnector> getConnectors() {
        return Collections.unmodifiableSet(m_connectors);
    }

    @Override
    public AcmeConnector getConnector(String name) {
        return find(m_connectors, name);
    }

    /**
     * Creates a connector without types.
     * @throws AcmeIllegalNameException if the name is illegal or taken
     */
    public AcmeConnector createConnector(String name) throws AcmeIllegalNameException {
        checkNewName(name, null);
        AcmeConnector connector = new AcmeConnector(getModel(), name);
        addConnector(connector);
        return connector;
    }

    /**
     * Attaches a connector.
     */
    public void addConnector(AcmeConnector connector) {
        adopt(m_connectors, connector);
    }

    /**
     * Detaches the connector of the given name, if any; its attachments stay.
     */
    public void removeConnector(String name) {
        drop(m_connectors, getConnector(name));
    }

    @Override
    public Set<AcmeAttachment> getAttachments() {
        return Collections.unmodifiableSet(m_attachments);
    }

    @Override
    public Set<AcmeAttachment> getAttachments(IAcmeRole role) {
        // Matches the role by identity, so a distinct but equal role finds nothing. A new set is
        // built on each call.
        Set<AcmeAttachment> result = new ChildSet<AcmeAttachment>();
        for (AcmeAttachment attachment : m_attachments) {
            if (attachment.getRole() == role) {
                result.add(attachment);
            }
        }
        return result;
    }

    /**
     * Returns the attachment of the port to the role, or null.
     */
    public IAcmeAttachment getAttachment(IAcmePort port, IAcmeRole role) {
        // Both ends are matched by identity, and the first match is returned.
        for (AcmeAttachment attachment : m_attachments) {
            if (attachment.getPort() == port && attachment.getRole() == role) {
                return attachment;
            }
        }
        return null;
    }

    /**
     * Returns the attachments of the element: of a port or role, or of the ports of a component
     * or the roles of a connector.
     */
    public Set<AcmeAttachment> getAttachmentsOf(AcmeElement element) {
        Set<AcmeAttachment> result = new ChildSet<AcmeAttachment>();
        for (AcmeAttachment attachment : m_attachments) {
            // Checks both ends. An end matches when it is the element or when the element is its
            // direct parent, so passing component "client" finds the attachment whose port is
            // client.send. Ends that are null are skipped. The result set keeps an attachment once
            // even if both ends match.
            for (AcmeElement end : new AcmeElement[] { attachment.getPort(), attachment.getRole() }) {
                if (end != null && (end == element || end.getParent() == element)) {
                    result.add(attachment);
                }
            }
        }
        return result;
    }

    /**
     * Creates an attachment of a port to a role, both named from this system, e.g. "client.send"
     * and "rpc.caller"; the names need not resolve yet.
     */
    public AcmeAttachment createAttachment(String portName, String roleName) {
        // The attachment keeps the names and this system as the scope they resolve from.
        AcmeAttachment attachment = new AcmeAttachment(this, portName, roleName);
        addAttachment(attachment);
        return attachment;
    }

    /**
     * Attaches an attachment made for this system.
     */
    public void addAttachment(AcmeAttachment attachment) {
        m_attachments.add(attachment);
        markChanged();
    }

    /**
     * Removes an attachment.
     */
    public void removeAttachment(AcmeAttachment attachment) {
        drop(m_attachments, attachment);
    }

    /**
     * Returns the views of the system.
     */
    @Override
    public Set<AcmeView> getViews() {
        return Collections.unmodifiableSet(m_views);
    }

    @Override
    public AcmeRepresentation getParentRepresentation() {
        // Null for any other parent. This includes a view, which makes itself the parent of its
        // own system.
        return getParent() instanceof AcmeRepresentation ? (AcmeRepresentation) getParent() : null;
    }

    @Override
    public void revalidateReferences() {
        // The values are discarded; the calls matter only for their effect on each attachment's
        // port and role references. They run after the inherited references.
        super.revalidateReferences();
        for (AcmeAttachment attachment : m_attachments) {
            attachment.getPort();
            attachment.getRole();
        }
    }

    /**
     * The types of the families the system declares or is instantiated from, and of their super
     * families.
     */
    @Override
    protected IAcmeType ownVisibleType(String name) {
        // Declared families come before instantiated ones, and a name listed in both is searched
        // once. The first family that yields the type wins.
        Set<String> families = new LinkedHashSet<String>();
        for (AcmeElementTypeRef<IAcmeSystemType> ref : getDeclaredTypes()) {
            families.add(ref.getReferencedName());
        }
        for (AcmeElementTypeRef<IAcmeSystemType> ref : getInstantiatedTypes()) {
            families.add(ref.getReferencedName());
        }
        for (String familyName : families) {
            IAcmeFamily family = getModel().getFamily(familyName);
            // A name the model does not hold, but which equals the default family's name, falls
            // back to the default family.
            if (family == null && familyName.equals(DefaultAcmeModel.defaultFamily().getName())) {
                family = DefaultAcmeModel.defaultFamily();
            }
            // Only AcmeFamily instances are searched, including their super families. Any other
            // IAcmeFamily adds no types.
            if (family instanceof AcmeFamily) {
                IAcmeType type = ((AcmeFamily) family).ownVisibleType(name);
                if (type != null) {
                    return type;
                }
            }
        }
        return null;
    }

    @Override
    protected void collectChildren(Map<String, Object> children) {
        super.collectChildren(children);
        // Attachments are not listed here. Children are keyed by name, so on a clash a view
        // replaces a connector, and a connector replaces a component.
        for (AcmeComponent component : m_components) {
            children.put(component.getName(), component);
        }
        for (AcmeConnector connector : m_connectors) {
            children.put(connector.getName(), connector);
        }
        for (AcmeView view : m_views) {
            children.put(view.getName(), view);
        }
    }

    @Override
    public void addChild(AcmeObject child) {
        if (child instanceof AcmeComponent) {
            addComponent((AcmeComponent) child);
        } else if (child instanceof AcmeConnector) {
            addConnector((AcmeConnector) child);
        } else if (child instanceof AcmeView) {
            adopt(m_views, (AcmeView) child);
        } else if (child instanceof AcmeAttachment) {
            addAttachment((AcmeAttachment) child);
        } else {
            super.addChild(child);
        }
    }

    @Override
    public void removeChild(AcmeObject child) {
        if (child instanceof AcmeComponent) {
            // Drops the given object directly rather than by name, so exactly this instance is
            // removed.
            drop(m_components, (AcmeComponent) child);
        } else if (child instanceof AcmeConnector) {
            drop(m_connectors, (AcmeConnector) child);
        } else if (child instanceof AcmeView) {
            drop(m_views, (AcmeView) child);
        } else if (child instanceof AcmeAttachment) {
            removeAttachment((AcmeAttachment) child);
        } else {
            super.removeChild(child);
        }
    }
}
