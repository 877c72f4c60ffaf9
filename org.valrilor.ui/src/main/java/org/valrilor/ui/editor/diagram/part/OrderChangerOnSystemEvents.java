package org.valrilor.ui.editor.diagram.part;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.model.event.AcmeComponentEvent;
import org.valrilor.acme.model.event.AcmeConnectorEvent;
import org.valrilor.acme.model.event.AcmeEventListenerAdapter;
import org.eclipse.swt.widgets.Display;

/**
 * This event listener responds to the creation and deletion of components and connectors in the
 * system of a system edit part: a new element (with its ports or roles) is put in front of the
 * others in the part's ordered children, and a deleted one is taken out.
 */
class OrderChangerOnSystemEvents extends AcmeEventListenerAdapter
{
    private final SystemEditPart m_part;

    OrderChangerOnSystemEvents(SystemEditPart part)
    {
        m_part = part;
    }

    @Override
    public void componentCreated(AcmeComponentEvent event)
    {
        // The events of elements nested in a representation reach the systems around it too.
        if (event.getSystem() != m_part.getModel()) {
            return;
        }
        IAcmeComponent component = event.getComponent();
        // The component goes first because addGroup and removeGroup identify a group only by its
        // first element.
        List<IAcmeElementInstance> group = new LinkedList<IAcmeElementInstance>();
        group.add(component);
        group.addAll(component.getPorts());
        // The group is built on the thread that delivered the event and is only read later, on the
        // UI thread.
        onDisplay(() -> addGroup(group));
    }

    @Override
    public void connectorCreated(AcmeConnectorEvent event)
    {
        if (event.getSystem() != m_part.getModel()) {
            return;
        }
        IAcmeConnector connector = event.getConnector();
        List<IAcmeElementInstance> group = new LinkedList<IAcmeElementInstance>();
        group.add(connector);
        group.addAll(connector.getRoles());
        onDisplay(() -> addGroup(group));
    }

    @Override
    public void componentDeleted(AcmeComponentEvent event)
    {
        // Deletions are not filtered by system. removeGroup changes nothing unless a group starts
        // with this element.
        IAcmeComponent component = event.getComponent();
        onDisplay(() -> removeGroup(component));
    }

    @Override
    public void connectorDeleted(AcmeConnectorEvent event)
    {
        IAcmeConnector connector = event.getConnector();
        onDisplay(() -> removeGroup(connector));
    }

    /**
     * Runs the change on the SWT UI thread: at once when the event arrives there, later otherwise.
     */
    private void onDisplay(Runnable change)
    {
        if (Thread.currentThread() == Display.getDefault().getThread()) {
            change.run();
        } else {
            Display.getDefault().asyncExec(change);
        }
    }

    private void addGroup(List<IAcmeElementInstance> group)
    {
        // A part taken off the diagram (after the diagram showed another system) keeps no order.
        if (!m_part.isActive() || m_part.m_orderedChildren == null) {
            return;
        }
        // A group whose first element is already listed is not added again, so a repeated creation
        // event leaves the order as it was.
        for (List<IAcmeElementInstance> existing : m_part.m_orderedChildren) {
            if (existing.get(0).equals(group.get(0))) {
                return;
            }
        }
        m_part.m_orderedChildren.addLast(group);
        // The part refreshes only after the list has changed.
        m_part.refresh();
    }

    private void removeGroup(IAcmeElementInstance element)
    {
        if (!m_part.isActive() || m_part.m_orderedChildren == null) {
            return;
        }
        // Only the first group that starts with the element is removed. When nothing matches, no
        // refresh happens.
        for (Iterator<List<IAcmeElementInstance>> it = m_part.m_orderedChildren.iterator(); it.hasNext();) {
            if (it.next().get(0).equals(element)) {
                it.remove();
                m_part.refresh();
                return;
            }
        }
    }
}
