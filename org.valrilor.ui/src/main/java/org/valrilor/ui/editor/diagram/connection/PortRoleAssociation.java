package org.valrilor.ui.editor.diagram.connection;

import java.util.Objects;

import org.valrilor.acme.element.IAcmeComponentType;
import org.valrilor.acme.element.IAcmePortType;
import org.valrilor.acme.element.IAcmeRoleType;

/**
 * One end of a connection pattern: a role of the given type (and name) of the connector is
 * attached to a port of the given type (and name) on a component of the given type. A null type
 * stands for any type.
 */
public class PortRoleAssociation
{
    /**
     * Package-visible: code in this package may set these, and changing one alters equals and
     * hashCode.
     */
    IAcmePortType m_portType;

    IAcmeRoleType m_roleType;

    String m_roleName;

    String m_portName;

    IAcmeComponentType m_componentType;

    /**
     * Any argument may be null; the default pattern passes null role and port names.
     */
    public PortRoleAssociation(IAcmePortType portType, IAcmeRoleType roleType, String roleName, String portName,
            IAcmeComponentType componentType)
    {
        m_portType = portType;
        m_roleType = roleType;
        m_roleName = roleName;
        m_portName = portName;
        m_componentType = componentType;
    }

    public IAcmePortType getPortType()
    {
        return m_portType;
    }

    public IAcmeRoleType getRoleType()
    {
        return m_roleType;
    }

    public String getRoleName()
    {
        return m_roleName;
    }

    public String getPortName()
    {
        return m_portName;
    }

    public IAcmeComponentType getComponentType()
    {
        return m_componentType;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof PortRoleAssociation)) {
            return false;
        }
        PortRoleAssociation other = (PortRoleAssociation) obj;
        // Objects.equals counts two nulls as equal, so two ends left open in the same fields
        // match.
        return Objects.equals(m_portType, other.m_portType) && Objects.equals(m_roleType, other.m_roleType)
                && Objects.equals(m_roleName, other.m_roleName) && Objects.equals(m_portName, other.m_portName)
                && Objects.equals(m_componentType, other.m_componentType);
    }

    @Override
    public int hashCode()
    {
        // Uses the same five fields as equals, so equal ends hash alike; nulls are allowed.
        return Objects.hash(m_portType, m_roleType, m_roleName, m_portName, m_componentType);
    }
}
