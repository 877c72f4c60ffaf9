/*
 * Turns model events into calls on a SimpleModelTypeChecker, which must be set through
 * setTypeChecker before any event reaches a handler that calls it. Three private helpers carry
 * nearly all the work: created and deleted register or drop an element and then mark its holder as
 * changed, changed marks one element if it is an IAcmeElement, and modelChanged marks every system
 * of the model an element belongs to. Each public handler only picks the element and holder out of
 * its event and calls one of these, or calls the checker directly for systems.
 */
package org.valrilor.acme.type;

import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.model.event.AcmeAttachmentEvent;
import org.valrilor.acme.model.event.AcmeComponentEvent;
import org.valrilor.acme.model.event.AcmeComponentTypeEvent;
import org.valrilor.acme.model.event.AcmeConnectorEvent;
import org.valrilor.acme.model.event.AcmeConnectorTypeEvent;
import org.valrilor.acme.model.event.AcmeDesignAnalysisEvent;
import org.valrilor.acme.model.event.AcmeDesignRuleEvent;
import org.valrilor.acme.model.event.AcmeElementRenamedEvent;
import org.valrilor.acme.model.event.AcmeEventListenerAdapter;
import org.valrilor.acme.model.event.AcmeFamilyEvent;
import org.valrilor.acme.model.event.AcmeGenericElementTypeEvent;
import org.valrilor.acme.model.event.AcmePortEvent;
import org.valrilor.acme.model.event.AcmePortTypeEvent;
import org.valrilor.acme.model.event.AcmePropertyEvent;
import org.valrilor.acme.model.event.AcmePropertyTypeEvent;
import org.valrilor.acme.model.event.AcmeRepresentationEvent;
import org.valrilor.acme.model.event.AcmeRoleEvent;
import org.valrilor.acme.model.event.AcmeRoleTypeEvent;
import org.valrilor.acme.model.event.AcmeStructureEvent;
import org.valrilor.acme.model.event.AcmeSystemEvent;
import org.valrilor.acme.model.event.TypeVisibilityEvent;

/**
 * Listens to a model for its type checker: an element that appears is to be checked, one that
 * disappears is dropped, and a change has the changed element (for a child, also the element
 * that holds it) checked again. A change to a family, a type or a name may change any rule, so it
 * has every system of the model checked again. Families and their types are not checked
 * themselves: the instances that use them are.
 */
public class TypeCheckingEventAdapter extends AcmeEventListenerAdapter {

    /**
     * Null until setTypeChecker is called; it is not checked for null, so an event that reaches
     * the checker before then fails with a NullPointerException.
     */
    private SimpleModelTypeChecker m_checker;

    /**
     * Sets the checker that is told about the changes.
     */
    public void setTypeChecker(SimpleModelTypeChecker checker) {
        m_checker = checker;
    }

    /**
     * The new element is registered before its holder is marked, so both are known to the checker
     * when the holder's state is next asked for; a null holder is passed through and ignored by
     * changed.
     */
    private void created(IAcmeElement element, IAcmeElement holder) {
        m_checker.elementCreated(element);
        changed(holder);
    }

    /**
     * The element is dropped first, then its holder is marked, since removing a child can change
     * whether the holder satisfies its types and rules.
     */
    private void deleted(IAcmeElement element, IAcmeElement holder) {
        m_checker.elementDestroyed(element);
        changed(holder);
    }

    /**
     * Takes Object rather than IAcmeElement because structureChanged passes an object that may not
     * be a model element; null and non-elements fail the instanceof test and are ignored.
     */
    private void changed(Object element) {
        if (element instanceof IAcmeElement) {
            m_checker.elementStateChanged((IAcmeElement) element);
        }
    }

    /**
     * A null element ends the call here, before its context is read. Otherwise the model is
     * reached through the element's context, and each of its systems is marked; nothing smaller
     * than a system is marked directly.
     */
    private void modelChanged(IAcmeElement element) {
        if (element == null) {
            return;
        }
        for (IAcmeSystem system : element.getContext().getModel().getSystems()) {
            m_checker.elementStateChanged(system);
        }
    }

    /**
     * A system has no holder here, so unlike components and connectors only the system itself is
     * registered.
     */
    @Override
    public void systemCreated(AcmeSystemEvent event) {
        m_checker.elementCreated(event.getSystem());
    }

    @Override
    public void systemDeleted(AcmeSystemEvent event) {
        m_checker.elementDestroyed(event.getSystem());
    }

    @Override
    public void systemDeclaredTypeAdded(AcmeSystemEvent event) {
        changed(event.getSystem());
    }

    @Override
    public void systemDeclaredTypeRemoved(AcmeSystemEvent event) {
        changed(event.getSystem());
    }

    @Override
    public void systemInstantiatedTypeAdded(AcmeSystemEvent event) {
        changed(event.getSystem());
    }

    @Override
    public void systemInstantiatedTypeRemoved(AcmeSystemEvent event) {
        changed(event.getSystem());
    }

    /**
     * Families are not registered themselves; their creation or deletion only marks every system,
     * since any of them may use the family.
     */
    @Override
    public void familyCreated(AcmeFamilyEvent event) {
        modelChanged(event.getFamily());
    }

    @Override
    public void familyDeleted(AcmeFamilyEvent event) {
        modelChanged(event.getFamily());
    }

    /**
     * The component is registered and its system, as the holder, is marked.
     */
    @Override
    public void componentCreated(AcmeComponentEvent event) {
        created(event.getComponent(), event.getSystem());
    }

    @Override
    public void componentDeleted(AcmeComponentEvent event) {
        deleted(event.getComponent(), event.getSystem());
    }

    @Override
    public void connectorCreated(AcmeConnectorEvent event) {
        created(event.getConnector(), event.getSystem());
    }

    @Override
    public void connectorDeleted(AcmeConnectorEvent event) {
        deleted(event.getConnector(), event.getSystem());
    }

    /**
     * For a port the holder is its component, and for a role it is its connector, so a change to
     * either is seen by the element that holds it.
     */
    @Override
    public void portCreated(AcmePortEvent event) {
        created(event.getPort(), event.getComponent());
    }

    @Override
    public void portDeleted(AcmePortEvent event) {
        deleted(event.getPort(), event.getComponent());
    }

    @Override
    public void roleCreated(AcmeRoleEvent event) {
        created(event.getRole(), event.getConnector());
    }

    @Override
    public void roleDeleted(AcmeRoleEvent event) {
        deleted(event.getRole(), event.getConnector());
    }

    @Override
    public void componentDeclaredTypeAdded(AcmeComponentEvent event) {
        changed(event.getComponent());
    }

    @Override
    public void componentDeclaredTypeRemoved(AcmeComponentEvent event) {
        changed(event.getComponent());
    }

    @Override
    public void componentInstantiatedTypeAdded(AcmeComponentEvent event) {
        changed(event.getComponent());
    }

    @Override
    public void componentInstantiatedTypeRemoved(AcmeComponentEvent event) {
        changed(event.getComponent());
    }

    @Override
    public void connectorDeclaredTypeAdded(AcmeConnectorEvent event) {
        changed(event.getConnector());
    }

    @Override
    public void connectorDeclaredTypeRemoved(AcmeConnectorEvent event) {
        changed(event.getConnector());
    }

    @Override
    public void connectorInstantiatedTypeAdded(AcmeConnectorEvent event) {
        changed(event.getConnector());
    }

    @Override
    public void connectorInstantiatedTypeRemoved(AcmeConnectorEvent event) {
        changed(event.getConnector());
    }

    @Override
    public void portDeclaredTypeAdded(AcmePortEvent event) {
        changed(event.getPort());
    }

    @Override
    public void portDeclaredTypeRemoved(AcmePortEvent event) {
        changed(event.getPort());
    }

    @Override
    public void portInstantiatedTypeAdded(AcmePortEvent event) {
        changed(event.getPort());
    }

    @Override
    public void portInstantiatedTypeRemoved(AcmePortEvent event) {
        changed(event.getPort());
    }

    @Override
    public void roleDeclaredTypeAdded(AcmeRoleEvent event) {
        changed(event.getRole());
    }

    @Override
    public void roleDeclaredTypeRemoved(AcmeRoleEvent event) {
        changed(event.getRole());
    }

    @Override
    public void roleInstantiatedTypeAdded(AcmeRoleEvent event) {
        changed(event.getRole());
    }

    @Override
    public void roleInstantiatedTypeRemoved(AcmeRoleEvent event) {
        changed(event.getRole());
    }

    /**
     * An attachment is not an element of its own; creating or deleting one marks only the system
     * that holds it.
     */
    @Override
    public void attachmentCreated(AcmeAttachmentEvent event) {
        changed(event.getSystem());
    }

    @Override
    public void attachmentDeleted(AcmeAttachmentEvent event) {
        changed(event.getSystem());
    }

    @Override
    public void propertyCreated(AcmePropertyEvent event) {
        // A property's bearer may be something other than an IAcmeElement; it is then passed as a
        // null holder, and only the property itself is registered.
        created(event.getProperty(), event.getBearer() instanceof IAcmeElement
                ? (IAcmeElement) event.getBearer() : null);
    }

    @Override
    public void propertyDeleted(AcmePropertyEvent event) {
        deleted(event.getProperty(), event.getBearer() instanceof IAcmeElement
                ? (IAcmeElement) event.getBearer() : null);
    }

    @Override
    public void representationCreated(AcmeRepresentationEvent event) {
        created(event.getRepresentation(), event.getElement());
    }

    @Override
    public void representationDeleted(AcmeRepresentationEvent event) {
        deleted(event.getRepresentation(), event.getElement());
    }

    @Override
    public void designRuleCreated(AcmeDesignRuleEvent event) {
        created(event.getDesignRule(), event.getElement());
    }

    @Override
    public void designRuleDeleted(AcmeDesignRuleEvent event) {
        deleted(event.getDesignRule(), event.getElement());
    }

    /**
     * Only the rule is marked here; the element that holds it is not.
     */
    @Override
    public void designRuleUpdated(AcmeDesignRuleEvent event) {
        changed(event.getDesignRule());
    }

    /**
     * getChangedObject may be any object; changed marks it only if it is an IAcmeElement.
     */
    @Override
    public void structureChanged(AcmeStructureEvent event) {
        changed(event.getChangedObject());
    }

    /**
     * A name may be used by a rule anywhere in the model, so a rename marks every system instead
     * of only the renamed element.
     */
    @Override
    public void elementRenamed(AcmeElementRenamedEvent event) {
        modelChanged(event.getElement());
    }

    /**
     * The event's scope stands in for the element: its context leads to the model whose systems
     * are marked.
     */
    @Override
    public void typeVisibilityChanged(TypeVisibilityEvent event) {
        modelChanged(event.getScope());
    }

    /**
     * Analyses are declared in families, so a change to one marks every system, as a family change
     * does.
     */
    @Override
    public void designAnalysisCreated(AcmeDesignAnalysisEvent event) {
        modelChanged(event.getFamily());
    }

    @Override
    public void designAnalysisDeleted(AcmeDesignAnalysisEvent event) {
        modelChanged(event.getFamily());
    }

    @Override
    public void designAnalysisUpdated(AcmeDesignAnalysisEvent event) {
        modelChanged(event.getFamily());
    }

    /**
     * A type is not checked itself; creating or deleting one, of any kind below, marks every
     * system of the model its family is in.
     */
    @Override
    public void componentTypeCreated(AcmeComponentTypeEvent event) {
        modelChanged(event.getFamily());
    }

    @Override
    public void componentTypeDeleted(AcmeComponentTypeEvent event) {
        modelChanged(event.getFamily());
    }

    @Override
    public void connectorTypeCreated(AcmeConnectorTypeEvent event) {
        modelChanged(event.getFamily());
    }

    @Override
    public void connectorTypeDeleted(AcmeConnectorTypeEvent event) {
        modelChanged(event.getFamily());
    }

    @Override
    public void portTypeCreated(AcmePortTypeEvent event) {
        modelChanged(event.getFamily());
    }

    @Override
    public void portTypeDeleted(AcmePortTypeEvent event) {
        modelChanged(event.getFamily());
    }

    @Override
    public void roleTypeCreated(AcmeRoleTypeEvent event) {
        modelChanged(event.getFamily());
    }

    @Override
    public void roleTypeDeleted(AcmeRoleTypeEvent event) {
        modelChanged(event.getFamily());
    }

    @Override
    public void propertyTypeCreated(AcmePropertyTypeEvent event) {
        modelChanged(event.getFamily());
    }

    @Override
    public void propertyTypeDeleted(AcmePropertyTypeEvent event) {
        modelChanged(event.getFamily());
    }

    @Override
    public void genericElementTypeCreated(AcmeGenericElementTypeEvent event) {
        modelChanged(event.getFamily());
    }

    @Override
    public void genericElementTypeDeleted(AcmeGenericElementTypeEvent event) {
        modelChanged(event.getFamily());
    }
}
