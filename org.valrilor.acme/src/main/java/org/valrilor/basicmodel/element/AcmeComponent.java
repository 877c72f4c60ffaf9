/*
 * Holds a component's ports next to whatever the superclass keeps. When the generic addChild and
 * removeChild calls are given a port, they route it to the port set; any other child goes to the
 * superclass. The ports sit in a ChildSet, so a port that is removed and added again returns to
 * its former index. The ports are also put by name into the map that collectChildren fills.
 */
package org.valrilor.basicmodel.element;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.valrilor.acme.core.exception.AcmeIllegalNameException;
import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeComponentType;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.basicmodel.core.AcmeObject;
import org.valrilor.basicmodel.core.ChildSet;
import org.valrilor.basicmodel.model.AcmeModel;

/**
 * A component and its ports.
 */
public class AcmeComponent extends AcmeElementInstance<IAcmeFamily, IAcmeComponentType>
        implements IAcmeComponent {

    /**
     * The ChildSet keeps ports in the order they were added and remembers where a removed one
     * stood.
     */
    private final Set<AcmePort> m_ports = new ChildSet<AcmePort>();

    public AcmeComponent(AcmeModel model, String name) {
        super(model, name);
    }

    @Override
    public AcmeCategory getCategory() {
        return AcmeCategory.ACME_COMPONENT;
    }

    @Override
    public Set<AcmePort> getPorts() {
        // A read-only view: callers see later changes but can make them only through this class's
        // methods.
        return Collections.unmodifiableSet(m_ports);
    }

    /**
     * Returns the port of the given name, or null.
     */
    public AcmePort getPort(String name) {
        return find(m_ports, name);
    }

    /**
     * Creates a port without types.
     * @throws AcmeIllegalNameException if the name is illegal or taken
     */
    public AcmePort createPort(String name) throws AcmeIllegalNameException {
        // The name is checked before the port is built, so a rejected name leaves no new port
        // behind.
        checkNewName(name, null);
        AcmePort port = new AcmePort(getModel(), name);
        addPort(port);
        return port;
    }

    /**
     * Attaches a port.
     */
    public void addPort(AcmePort port) {
        adopt(m_ports, port);
    }

    /**
     * Detaches the port of the given name, if any.
     */
    public void removePort(String name) {
        drop(m_ports, getPort(name));
    }

    @Override
    protected void collectChildren(Map<String, Object> children) {
        // Ports are put after the superclass entries, so a port whose name matches one of those
        // entries replaces it in the map.
        super.collectChildren(children);
        for (AcmePort port : m_ports) {
            children.put(port.getName(), port);
        }
    }

    @Override
    public void addChild(AcmeObject child) {
        if (child instanceof AcmePort) {
            addPort((AcmePort) child);
        } else {
            super.addChild(child);
        }
    }

    @Override
    public void removeChild(AcmeObject child) {
        if (child instanceof AcmePort) {
            // Drops the given object itself rather than looking a port up by name as removePort
            // does.
            drop(m_ports, (AcmePort) child);
        } else {
            super.removeChild(child);
        }
    }
}
