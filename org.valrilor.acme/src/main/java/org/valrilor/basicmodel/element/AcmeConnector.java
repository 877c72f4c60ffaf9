/*
 * Holds a connector's roles next to whatever the superclass keeps. When the generic addChild and
 * removeChild calls are given a role, they route it to the role set; any other child goes to the
 * superclass. The roles sit in a ChildSet, so a role that is removed and added again returns to
 * its former index. The roles are also put by name into the map that collectChildren fills.
 */
package org.valrilor.basicmodel.element;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.valrilor.acme.core.exception.AcmeIllegalNameException;
import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeConnectorType;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.basicmodel.core.AcmeObject;
import org.valrilor.basicmodel.core.ChildSet;
import org.valrilor.basicmodel.model.AcmeModel;

/**
 * A connector and its roles.
 */
public class AcmeConnector extends AcmeElementInstance<IAcmeFamily, IAcmeConnectorType>
        implements IAcmeConnector {

    /**
     * The ChildSet keeps roles in the order they were added and remembers where a removed one
     * stood.
     */
    private final Set<AcmeRole> m_roles = new ChildSet<AcmeRole>();

    public AcmeConnector(AcmeModel model, String name) {
        super(model, name);
    }

    @Override
    public AcmeCategory getCategory() {
        return AcmeCategory.ACME_CONNECTOR;
    }

    @Override
    public Set<AcmeRole> getRoles() {
        // A read-only view: callers see later changes but can make them only through this class's
        // methods.
        return Collections.unmodifiableSet(m_roles);
    }

    /**
     * Returns the role of the given name, or null.
     */
    public AcmeRole getRole(String name) {
        return find(m_roles, name);
    }

    /**
     * Creates a role without types.
     * @throws AcmeIllegalNameException if the name is illegal or taken
     */
    public AcmeRole createRole(String name) throws AcmeIllegalNameException {
        // The name is checked before the role is built, so a rejected name leaves no new role
        // behind.
        checkNewName(name, null);
        AcmeRole role = new AcmeRole(getModel(), name);
        addRole(role);
        return role;
    }

    /**
     * Attaches a role.
     */
    public void addRole(AcmeRole role) {
        adopt(m_roles, role);
    }

    /**
     * Detaches the role of the given name, if any.
     */
    public void removeRole(String name) {
        drop(m_roles, getRole(name));
    }

    @Override
    protected void collectChildren(Map<String, Object> children) {
        // Roles are put after the superclass entries, so a role whose name matches one of those
        // entries replaces it in the map.
        super.collectChildren(children);
        for (AcmeRole role : m_roles) {
            children.put(role.getName(), role);
        }
    }

    @Override
    public void addChild(AcmeObject child) {
        if (child instanceof AcmeRole) {
            addRole((AcmeRole) child);
        } else {
            super.addChild(child);
        }
    }

    @Override
    public void removeChild(AcmeObject child) {
        if (child instanceof AcmeRole) {
            // Drops the given object itself rather than looking a role up by name as removeRole
            // does.
            drop(m_roles, (AcmeRole) child);
        } else {
            super.removeChild(child);
        }
    }
}
