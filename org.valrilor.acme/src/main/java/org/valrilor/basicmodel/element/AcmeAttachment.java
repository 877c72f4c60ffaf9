package org.valrilor.basicmodel.element;

import org.valrilor.acme.element.IAcmeAttachment;
import org.valrilor.basicmodel.core.AcmeObject;

/**
 * An attachment of a port to a role in a system. The ends are written as dotted names from the
 * system ("client.send", "rpc.caller"); once an end resolves, the attachment keeps to that port or
 * role, so that it survives the renaming of the port, role, component or connector.
 */
public class AcmeAttachment extends AcmeObject implements IAcmeAttachment {

    private final AcmeSystem m_system;
    private String m_portName;
    private String m_roleName;
    private AcmePort m_port;
    private AcmeRole m_role;
    private boolean m_sameAsInherited;

    /**
     * @param system the system that holds the attachment
     * @param portName the port, named from the system
     * @param roleName the role, named from the system
     */
    public AcmeAttachment(AcmeSystem system, String portName, String roleName) {
        super(system.getModel());
        m_system = system;
        m_portName = portName;
        m_roleName = roleName;
    }

    /**
     * Returns the system that holds the attachment.
     */
    public AcmeSystem getSystem() {
        return m_system;
    }

    /**
     * Resolves the port and then rewrites the stored name to its current "component.port", so
     * renames are followed: renaming component client to server turns "client.send" into
     * "server.send". Returns null while the name finds no port.
     */
    @Override
    public AcmePort getPort() {
        m_port = resolve(m_port, m_portName, AcmePort.class);
        if (m_port != null) {
            m_portName = endName(m_port);
        }
        return m_port;
    }

    /**
     * Returns the attached role, or null if its name does not resolve.
     */
    public AcmeRole getRole() {
        m_role = resolve(m_role, m_roleName, AcmeRole.class);
        if (m_role != null) {
            m_roleName = endName(m_role);
        }
        return m_role;
    }

    @Override
    public String getReferencedPortName() {
        // Resolves first, so the name returned is the current one.
        getPort();
        return m_portName;
    }

    @Override
    public String getReferencedRoleName() {
        getRole();
        return m_roleName;
    }

    /**
     * Marks the attachment as one that a unified system has the same as the system it inherits it
     * from, or not.
     */
    public void setIsSameAsInherited(boolean sameAsInherited) {
        m_sameAsInherited = sameAsInherited;
    }

    /**
     * Whether the attachment is the same as an inherited one.
     */
    public boolean isSameAsInherited() {
        return m_sameAsInherited;
    }

    /**
     * The pinned end is kept only while its own current dotted name still finds that same object.
     * Otherwise the stored name is looked up again, and a result of another kind counts as
     * unresolved.
     */
    private <E extends AcmeElement> E resolve(E pinned, String name, Class<E> kind) {
        if (pinned != null && m_system.lookupName(endName(pinned)) == pinned) {
            return pinned;
        }
        Object found = m_system.lookupName(name);
        return kind.isInstance(found) ? kind.cast(found) : null;
    }

    /**
     * The end must have a parent. Port send of component client gives "client.send".
     */
    private static String endName(AcmeElement end) {
        return end.getParent().getName() + "." + end.getName();
    }

    @Override
    public String toString() {
        // Reading the names resolves both ends, which may rewrite the stored names.
        return "Attachment " + getReferencedPortName() + " to " + getReferencedRoleName();
    }
}
