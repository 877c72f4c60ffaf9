/*
 * Keeps SystemEditPart's ordered child lists in step with the model as ports and roles are created
 * or deleted. Each of the four event handlers runs its work at once on the SWT display thread, or
 * queues it there with asyncExec when the event arrives on another thread. This class therefore
 * changes the lists and refreshes only from that thread. addSubElement and removeSubElement find
 * the list whose first entry is the owning component or connector, change it, and refresh the
 * system part.
 */
package org.valrilor.ui.editor.diagram.part;

import java.util.List;

import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.model.event.AcmeEventListenerAdapter;
import org.valrilor.acme.model.event.AcmePortEvent;
import org.valrilor.acme.model.event.AcmeRoleEvent;
import org.eclipse.swt.widgets.Display;

/**
 * This event listener responds to the creation and deletion of ports and roles, and adds or removes the
 * corresponding element in the ordered child list of its parent element in the system edit part.
 * 
 * This is so that we can maintain the desired ordering of edit parts.
 */
class OrderChangerOnElementEvents extends AcmeEventListenerAdapter {
    /**
     * System part whose m_orderedChildren this listener edits and then refreshes.
     */
    private final SystemEditPart m_part;

    OrderChangerOnElementEvents(SystemEditPart part) {
        this.m_part = part;
    }

    @Override
    public void portCreated(final AcmePortEvent event) {
        // Events on the display thread run at once; any other event is queued and runs after this
        // call has returned.
        if (Thread.currentThread() == Display.getDefault().getThread()) {
            this.addSubElement(
                    (IAcmeElementInstance) event.getComponent(),
                    (IAcmeElementInstance) event.getPort());
        }
        else {
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    OrderChangerOnElementEvents.this.addSubElement((IAcmeElementInstance) event.getComponent(),
                            (IAcmeElementInstance) event.getPort());
                }
            });
        }
    }

    /**
     * Each ordered list holds a parent at index 0 followed by its children, so every list must be
     * non-empty, and the first list whose head equals parent is used. New children go right after
     * the parent: with [C, p1], a new port p2 gives [C, p2, p1]. A parent with no list, or a child
     * already listed, changes nothing and triggers no refresh.
     */
    void addSubElement(IAcmeElementInstance parent, IAcmeElementInstance child) {
        List<IAcmeElementInstance> targetList = null;

        for (List<IAcmeElementInstance> elementList : this.m_part.m_orderedChildren) {
            if (elementList.get(0).equals(parent)) {
                targetList = elementList;
                break;
            }
        }

        if (targetList != null) {
            if (!targetList.contains(child)) {
                targetList.add(1, child);
                this.m_part.refresh();
            }
        }
    }

    @Override
    public void portDeleted(final AcmePortEvent event) {
        if (Thread.currentThread() == Display.getDefault().getThread()) {
            this.removeSubElement((IAcmeElementInstance) event.getComponent(),
                    (IAcmeElementInstance) event.getPort());
        }
        else {
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    OrderChangerOnElementEvents.this.removeSubElement((IAcmeElementInstance) event.getComponent(),
                            (IAcmeElementInstance) event.getPort());
                }
            });
        }
    }

    void removeSubElement(IAcmeElementInstance parent, IAcmeElementInstance child) {
        List<IAcmeElementInstance> targetList = null;

        for (List<IAcmeElementInstance> elementList : this.m_part.m_orderedChildren) {
            if (elementList.get(0).equals(parent)) {
                targetList = elementList;
                break;
            }
        }

        // Unlike adding, this refreshes whenever the parent's list is found, even if the child was
        // not in it.
        if (targetList != null) {
            targetList.remove(child);
            this.m_part.refresh();
        }
    }

    @Override
    public void roleCreated(final AcmeRoleEvent event) {
        // Roles use the same helpers as ports, with the connector as the parent.
        if (Thread.currentThread() == Display.getDefault().getThread()) {
            this.addSubElement(
                    (IAcmeElementInstance) event.getConnector(),
                    (IAcmeElementInstance) event.getRole());
        }
        else {
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    OrderChangerOnElementEvents.this.addSubElement((IAcmeElementInstance) event.getConnector(),
                            (IAcmeElementInstance) event.getRole());
                }
            });
        }
    }

    @Override
    public void roleDeleted(final AcmeRoleEvent event) {
        if (Thread.currentThread() == Display.getDefault().getThread()) {
            this.removeSubElement((IAcmeElementInstance) event.getConnector(),
                    (IAcmeElementInstance) event.getRole());
        }
        else {
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    OrderChangerOnElementEvents.this.removeSubElement((IAcmeElementInstance) event.getConnector(),
                            (IAcmeElementInstance) event.getRole());
                }
            });
        }
    }
}
